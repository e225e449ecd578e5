package com.belsadex.sujithaparna;

import static org.junit.Assert.*;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.bumptech.glide.load.model.ImageVideoWrapper;
import com.bumptech.glide.load.resource.bitmap.FileDescriptorBitmapDecoder;
import com.bumptech.glide.load.resource.bitmap.ImageVideoBitmapDecoder;
import com.bumptech.glide.load.resource.bitmap.StreamBitmapDecoder;
import com.bumptech.glide.load.resource.gif.GifResourceDecoder;
import com.bumptech.glide.load.resource.gifbitmap.GifBitmapWrapper;
import com.bumptech.glide.load.resource.gifbitmap.GifBitmapWrapperResourceDecoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The GIF-or-bitmap decoder: only an animated GIF stays a GIF. */
@RunWith(RobolectricTestRunner.class)
public class GifBitmapDecoderTest {
    @Test public void animatedGifStaysGifOneFrameGifAndPngBecomeBitmaps() throws Exception {
        BitmapPool pool = new BitmapPoolAdapter();
        GifBitmapWrapperResourceDecoder decoder = new GifBitmapWrapperResourceDecoder(new ImageVideoBitmapDecoder(new StreamBitmapDecoder(pool), new FileDescriptorBitmapDecoder(pool, DecodeFormat.DEFAULT)),
                new GifResourceDecoder(RuntimeEnvironment.getApplication(), pool), pool);
        for (String name : new String[]{"animated.gif", "still.gif", "still.png"}) {
            GifBitmapWrapper wrapper = decoder.decode(new ImageVideoWrapper(getClass().getResourceAsStream("/" + name), null), 8, 8).get();
            boolean animated = name.equals("animated.gif");
            assertEquals(name, animated, wrapper.getGifResource() != null);
            assertEquals(name, !animated, wrapper.getBitmapResource() != null);
            if (animated) assertEquals(2, wrapper.getGifResource().get().getFrameCount());
            else assertEquals(8, wrapper.getBitmapResource().get().getWidth());
        }
    }
}
