/*
 * Decodes compressed image bytes into ARGB pixel arrays whose longer side is at most maxDim, and
 * encodes ARGB arrays back to PNG, both through Android Bitmap. Decoding first reads only the
 * bounds, then picks a power-of-two sample size so the decoder shrinks large images cheaply. If
 * the result is still larger than maxDim, it scales it down exactly. Every Bitmap is recycled
 * before returning, and short or undecodable input yields null.
 */
package space.maps.cursor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

public final class AndroidImages implements Images {
    public static final AndroidImages INSTANCE = new AndroidImages();

    private AndroidImages() {
    }

    @Override
    public Images.Argb decode(byte[] bytes, int maxDim) {
        if (bytes == null || bytes.length < 8) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        // A non-positive bound means the bytes were not a recognisable image.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        int factor = 1;
        // Keep doubling while one more halving would still leave the longer side at least maxDim:
        // a 4000 px side with maxDim 1000 gives factor 4, which decodes at about 1000 px.
        while (Math.max(bounds.outWidth, bounds.outHeight) / (factor * 2) >= maxDim) {
            factor *= 2;
        }
        BitmapFactory.Options dec = new BitmapFactory.Options();
        dec.inSampleSize = factor;
        dec.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, dec);
        if (bmp == null) {
            return null;
        }
        try {
            if (Math.max(bmp.getWidth(), bmp.getHeight()) > maxDim) {
                float s = (float) maxDim / Math.max(bmp.getWidth(), bmp.getHeight());
                // This keeps the aspect ratio, with each side at least 1: a 1500x600 image with
                // maxDim 1000 gives s of about 0.667 and an output of 1000x400.
                Bitmap scaled = Bitmap.createScaledBitmap(bmp, Math.max(1, Math.round(bmp.getWidth() * s)), Math.max(1, Math.round(bmp.getHeight() * s)), true);
                // createScaledBitmap can return the same object, so the old bitmap is recycled
                // only when it differs; the finally block recycles whichever bitmap is current.
                if (scaled != bmp) {
                    bmp.recycle();
                    bmp = scaled;
                }
            }
            Images.Argb out = new Images.Argb(bmp.getWidth(), bmp.getHeight());
            bmp.getPixels(out.px, 0, out.width, 0, 0, out.width, out.height);
            return out;
        } finally {
            bmp.recycle();
        }
    }

    @Override
    public byte[] png(Images.Argb img) {
        Bitmap bmp = Bitmap.createBitmap(img.width, img.height, Bitmap.Config.ARGB_8888);
        try {
            bmp.setPixels(img.px, 0, img.width, 0, 0, img.width, img.height);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument has no effect here.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
            return bos.toByteArray();
        } finally {
            bmp.recycle();
        }
    }
}
