/*
 * Decodes an image source into a GifBitmapWrapper that holds either an animated GIF resource or a
 * bitmap resource. decode borrows a byte buffer from the shared ByteArrayPool and returns it
 * whatever happens. A source with a stream is buffered, its header type is sniffed, and the stream
 * is rewound. GIF data goes to the GIF decoder, while anything else, or a GIF that decodes to
 * null, goes to the bitmap decoder. A source without a stream goes straight to the bitmap decoder,
 * and the caller gets null when no decoder produced a result.
 */
package com.bumptech.glide.load.resource.gifbitmap;

import android.graphics.Bitmap;

import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.model.ImageVideoWrapper;
import com.bumptech.glide.load.resource.bitmap.ImageHeaderParser;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.util.ByteArrayPool;

import java.io.IOException;
import java.io.InputStream;

public class GifBitmapWrapperResourceDecoder implements ResourceDecoder<ImageVideoWrapper, GifBitmapWrapper> {
    /**
     * Shared, stateless defaults used by the public constructor.
     */
    private static final ImageTypeParser DEFAULT_PARSER = new ImageTypeParser();
    private static final BufferedStreamFactory DEFAULT_STREAM_FACTORY = new BufferedStreamFactory();
    private final BitmapPool bitmapPool;
    private final ResourceDecoder<ImageVideoWrapper, Bitmap> bitmapDecoder;
    /**
     * Built lazily by getId and cached.
     */
    private String id;
    private final ImageTypeParser parser;
    private final ResourceDecoder<InputStream, GifDrawable> gifDecoder;
    private final BufferedStreamFactory streamFactory;

    static class ImageTypeParser {
        public ImageHeaderParser.ImageType parse(InputStream is) throws IOException {
            return new ImageHeaderParser(is).getType();
        }
    }

    static class BufferedStreamFactory {
        public InputStream build(InputStream is, byte[] buffer) {
            return new RecyclableBufferedInputStream(is, buffer);
        }
    }

    public GifBitmapWrapperResourceDecoder(ResourceDecoder<ImageVideoWrapper, Bitmap> bitmapDecoder, ResourceDecoder<InputStream, GifDrawable> gifDecoder, BitmapPool bitmapPool) {
        this(bitmapDecoder, gifDecoder, bitmapPool, DEFAULT_PARSER, DEFAULT_STREAM_FACTORY);
    }

    /**
     * Lets the header parser and the stream factory be replaced.
     */
    GifBitmapWrapperResourceDecoder(ResourceDecoder<ImageVideoWrapper, Bitmap> bitmapDecoder, ResourceDecoder<InputStream, GifDrawable> gifDecoder, BitmapPool bitmapPool, ImageTypeParser parser, BufferedStreamFactory streamFactory) {
        this.bitmapDecoder = bitmapDecoder;
        this.gifDecoder = gifDecoder;
        this.bitmapPool = bitmapPool;
        this.parser = parser;
        this.streamFactory = streamFactory;
    }

    @Override
    public Resource<GifBitmapWrapper> decode(ImageVideoWrapper source, int width, int height) throws IOException {
        ByteArrayPool bytePool = ByteArrayPool.get();
        byte[] tempBytes = bytePool.getBytes();
        GifBitmapWrapper wrapper = null;
        try {
            wrapper = decode(source, width, height, tempBytes);
        } finally {
            // The buffer goes back to the pool even when decoding throws.
            bytePool.releaseBytes(tempBytes);
        }
        // Null when neither decoder produced anything.
        return wrapper != null ? new GifBitmapWrapperResource(wrapper) : null;
    }

    private GifBitmapWrapper decode(ImageVideoWrapper source, int width, int height, byte[] tempBytes) throws IOException {
        // Without a stream there is no header to sniff, so the bitmap decoder gets the source as
        // it came.
        if (source.getStream() != null) {
            return decodeStream(source, width, height, tempBytes);
        }
        return decodeBitmapWrapper(source, width, height);
    }

    private GifBitmapWrapper decodeStream(ImageVideoWrapper source, int width, int height, byte[] tempBytes) throws IOException {
        GifBitmapWrapper result;
        InputStream bis = this.streamFactory.build(source.getStream(), tempBytes);
        // Mark so the stream can be rewound after the header has been read
        bis.mark(2048);
        ImageHeaderParser.ImageType type = this.parser.parse(bis);
        // Rewinding lets the chosen decoder read the image from its first byte.
        bis.reset();
        if (type == ImageHeaderParser.ImageType.GIF) {
            result = decodeGifWrapper(bis, width, height);
        } else {
            result = null;
        }
        if (result != null) {
            return result;
        }
        // The original stream has already been read through the buffer, so the bitmap decoder gets
        // the buffered stream with the same file descriptor instead.
        return decodeBitmapWrapper(new ImageVideoWrapper(bis, source.getFileDescriptor()), width, height);
    }

    private GifBitmapWrapper decodeGifWrapper(InputStream is, int width, int height) throws IOException {
        GifBitmapWrapper result;
        Resource<GifDrawable> resource = this.gifDecoder.decode(is, width, height);
        if (resource != null) {
            GifDrawable gifDrawable = resource.get();
            // A single-frame GIF is handed on as a plain bitmap
            if (gifDrawable.getFrameCount() > 1) {
                result = new GifBitmapWrapper(null, resource);
            } else {
                // The first frame is wrapped with the bitmap pool, and the GIF resource is not
                // kept.
                result = new GifBitmapWrapper(new BitmapResource(gifDrawable.getFirstFrame(), this.bitmapPool), null);
            }
        } else {
            result = null;
        }
        return result;
    }

    private GifBitmapWrapper decodeBitmapWrapper(ImageVideoWrapper source, int width, int height) throws IOException {
        Resource<Bitmap> bitmapResource = this.bitmapDecoder.decode(source, width, height);
        if (bitmapResource != null) {
            return new GifBitmapWrapper(bitmapResource, null);
        }
        return null;
    }

    @Override
    public String getId() {
        if (this.id == null) {
            // The two decoder ids are joined once and cached: ids "A" and "B" give "AB".
            this.id = this.gifDecoder.getId() + this.bitmapDecoder.getId();
        }
        return this.id;
    }
}
