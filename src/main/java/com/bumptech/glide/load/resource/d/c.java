package com.bumptech.glide.load.resource.d;

import android.graphics.Bitmap;

import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.model.ImageVideoWrapper;
import com.bumptech.glide.load.resource.bitmap.ImageHeaderParser;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.load.resource.gifbitmap.GifBitmapWrapper;
import com.bumptech.glide.load.resource.gifbitmap.GifBitmapWrapperResource;
import com.bumptech.glide.util.ByteArrayPool;

import java.io.IOException;
import java.io.InputStream;

public class c implements ResourceDecoder<ImageVideoWrapper, GifBitmapWrapper> {
    private static final b a_4 = new b();
    private static final a b = new a();
    private final BitmapPool e;
    private final ResourceDecoder<ImageVideoWrapper, Bitmap> c;
    private String h;
    private final b f;
    private final ResourceDecoder<InputStream, GifDrawable> d;
    private final a g;

    static class b {
        b() {
        }

        public ImageHeaderParser.ImageType a(InputStream is) throws IOException {
            return new ImageHeaderParser(is).getType();
        }
    }

    static class a {
        a() {
        }

        public InputStream a(InputStream is, byte[] buffer) {
            return new RecyclableBufferedInputStream(is, buffer);
        }
    }

    public c(ResourceDecoder<ImageVideoWrapper, Bitmap> bitmapDecoder, ResourceDecoder<InputStream, GifDrawable> streamDecoder, BitmapPool bitmapPool) {
        this(bitmapDecoder, streamDecoder, bitmapPool, a_4, b);
    }

    c(ResourceDecoder<ImageVideoWrapper, Bitmap> bitmapDecoder, ResourceDecoder<InputStream, GifDrawable> streamDecoder, BitmapPool bitmapPool, b parser, a streamFactory) {
        this.c = bitmapDecoder;
        this.d = streamDecoder;
        this.e = bitmapPool;
        this.f = parser;
        this.g = streamFactory;
    }

    @Override
    public Resource<GifBitmapWrapper> decode(ImageVideoWrapper source, int width, int height) throws IOException {
        ByteArrayPool bytePool = ByteArrayPool.get();
        byte[] tempBytes = bytePool.getBytes();
        GifBitmapWrapper wrapper = null;
        try {
            wrapper = a(source, width, height, tempBytes);
        } finally {
            bytePool.releaseBytes(tempBytes);
        }
        return wrapper != null ? new GifBitmapWrapperResource(wrapper) : null;
    }

    private GifBitmapWrapper a(ImageVideoWrapper source, int width, int height, byte[] tempBytes) throws IOException {
        if (source.getStream() != null) {
            return b(source, width, height, tempBytes);
        }
        return b(source, width, height);
    }

    private GifBitmapWrapper b(ImageVideoWrapper source, int width, int height, byte[] tempBytes) throws IOException {
        GifBitmapWrapper result;
        InputStream bis = this.g.a(source.getStream(), tempBytes);
        // Mark so the stream can be rewound after the header has been read
        bis.mark(2048);
        ImageHeaderParser.ImageType type = this.f.a(bis);
        bis.reset();
        if (type == ImageHeaderParser.ImageType.GIF) {
            result = a(bis, width, height);
        } else {
            result = null;
        }
        if (result != null) {
            return result;
        }
        return b(new ImageVideoWrapper(bis, source.getFileDescriptor()), width, height);
    }

    private GifBitmapWrapper a(InputStream is, int width, int height) throws IOException {
        GifBitmapWrapper result;
        Resource<GifDrawable> resource = this.d.decode(is, width, height);
        if (resource != null) {
            GifDrawable gifDrawable = resource.get();
            // A single-frame GIF is handed on as a plain bitmap
            if (gifDrawable.getFrameCount() > 1) {
                result = new GifBitmapWrapper(null, resource);
            } else {
                result = new GifBitmapWrapper(new BitmapResource(gifDrawable.getFirstFrame(), this.e), null);
            }
        } else {
            result = null;
        }
        return result;
    }

    private GifBitmapWrapper b(ImageVideoWrapper source, int width, int height) throws IOException {
        Resource<Bitmap> bitmapResource = this.c.decode(source, width, height);
        if (bitmapResource != null) {
            return new GifBitmapWrapper(bitmapResource, null);
        }
        return null;
    }

    @Override
    public String getId() {
        if (this.h == null) {
            this.h = this.d.getId() + this.c.getId();
        }
        return this.h;
    }
}
