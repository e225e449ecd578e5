package com.bumptech.glide.load.resource.d;

import android.graphics.Bitmap;

import com.bumptech.glide.load.b.l;
import com.bumptech.glide.load.resource.bitmap.ImageHeaderParser;
import com.bumptech.glide.load.resource.bitmap.n;

import java.io.IOException;
import java.io.InputStream;

public class c implements com.bumptech.glide.load.e<com.bumptech.glide.load.c.g, com.bumptech.glide.load.resource.d.a> {
    private static final b a_4 = new b();
    private static final a b = new a();
    private final com.bumptech.glide.load.b.a.c e;
    private final com.bumptech.glide.load.e<com.bumptech.glide.load.c.g, Bitmap> c;
    private String h;
    private final b f;
    private final com.bumptech.glide.load.e<InputStream, com.bumptech.glide.load.resource.c.b> d;
    private final a g;

    static class b {
        b() {
        }

        public ImageHeaderParser.ImageType a(InputStream is) throws IOException {
            return new ImageHeaderParser(is).b();
        }
    }

    static class a {
        a() {
        }

        public InputStream a(InputStream is, byte[] buffer) {
            return new n(is, buffer);
        }
    }

    public c(com.bumptech.glide.load.e<com.bumptech.glide.load.c.g, Bitmap> bitmapDecoder, com.bumptech.glide.load.e<InputStream, com.bumptech.glide.load.resource.c.b> streamDecoder, com.bumptech.glide.load.b.a.c bitmapPool) {
        this(bitmapDecoder, streamDecoder, bitmapPool, a_4, b);
    }

    c(com.bumptech.glide.load.e<com.bumptech.glide.load.c.g, Bitmap> bitmapDecoder, com.bumptech.glide.load.e<InputStream, com.bumptech.glide.load.resource.c.b> streamDecoder, com.bumptech.glide.load.b.a.c bitmapPool, b parser, a streamFactory) {
        this.c = bitmapDecoder;
        this.d = streamDecoder;
        this.e = bitmapPool;
        this.f = parser;
        this.g = streamFactory;
    }

    @Override
    public l<com.bumptech.glide.load.resource.d.a> a(com.bumptech.glide.load.c.g source, int width, int height) throws IOException {
        com.bumptech.glide.i.a bytePool = com.bumptech.glide.i.a.a();
        byte[] tempBytes = bytePool.b();
        com.bumptech.glide.load.resource.d.a wrapper = null;
        try {
            wrapper = a(source, width, height, tempBytes);
        } finally {
            bytePool.a(tempBytes);
        }
        return wrapper != null ? new com.bumptech.glide.load.resource.d.b(wrapper) : null;
    }

    private com.bumptech.glide.load.resource.d.a a(com.bumptech.glide.load.c.g source, int width, int height, byte[] tempBytes) throws IOException {
        if (source.a() != null) {
            return b(source, width, height, tempBytes);
        }
        return b(source, width, height);
    }

    private com.bumptech.glide.load.resource.d.a b(com.bumptech.glide.load.c.g source, int width, int height, byte[] tempBytes) throws IOException {
        com.bumptech.glide.load.resource.d.a result;
        InputStream bis = this.g.a(source.a(), tempBytes);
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
        return b(new com.bumptech.glide.load.c.g(bis, source.b()), width, height);
    }

    private com.bumptech.glide.load.resource.d.a a(InputStream is, int width, int height) throws IOException {
        com.bumptech.glide.load.resource.d.a result;
        l<com.bumptech.glide.load.resource.c.b> resource = this.d.a(is, width, height);
        if (resource != null) {
            com.bumptech.glide.load.resource.c.b gifDrawable = resource.b();
            // A single-frame GIF is handed on as a plain bitmap
            if (gifDrawable.d() > 1) {
                result = new com.bumptech.glide.load.resource.d.a(null, resource);
            } else {
                result = new com.bumptech.glide.load.resource.d.a(new com.bumptech.glide.load.resource.bitmap.c(gifDrawable.a(), this.e), null);
            }
        } else {
            result = null;
        }
        return result;
    }

    private com.bumptech.glide.load.resource.d.a b(com.bumptech.glide.load.c.g source, int width, int height) throws IOException {
        l<Bitmap> bitmapResource = this.c.a(source, width, height);
        if (bitmapResource != null) {
            return new com.bumptech.glide.load.resource.d.a(bitmapResource, null);
        }
        return null;
    }

    @Override
    public String a() {
        if (this.h == null) {
            this.h = this.d.a() + this.c.a();
        }
        return this.h;
    }
}
