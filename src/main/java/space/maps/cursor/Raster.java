/*
 * Software renderer that draws a textured triangle mesh into a square ARGB image. Vertices are
 * rotated about the x axis by a pitch angle, projected orthographically and fitted into a buffer
 * twice the output size. Each triangle is then filled with a depth test and a bilinearly filtered
 * texture, and the buffer is averaged down over 2x2 blocks. snippet and view differ only in pitch
 * and margin.
 */
package space.maps.cursor;

import java.util.Arrays;

final class Raster {
    private Raster() {
    }

    static Images.Argb snippet(float[] verts, float[] uvs, int[] tris, Images.Argb tex, int outSize, boolean keepModelBack) {
        return render(verts, uvs, tris, tex, outSize, 60.0d, keepModelBack, 0.06f);
    }

    static Images.Argb view(float[] verts, float[] uvs, int[] tris, Images.Argb tex, int outSize, boolean keepModelBack) {
        return render(verts, uvs, tris, tex, outSize, 42.0d, keepModelBack, 0.08f);
    }

    static Images.Argb render(float[] verts, float[] uvs, int[] tris, Images.Argb tex, int outSize, double pitchDeg, boolean keepModelBack, float margin) {
        // The buffer is supersampled: each output pixel later averages a 2x2 block of w by w
        // samples.
        int w = outSize * 2;
        double pitch = Math.toRadians(pitchDeg);
        float sin = (float) Math.sin(pitch);
        float cos = (float) Math.cos(pitch);
        int vn = verts.length / 3;
        float[] sx = new float[vn];
        float[] sy = new float[vn];
        float[] dep = new float[vn];
        float x0 = Float.MAX_VALUE;
        float x1 = -Float.MAX_VALUE;
        float y0 = Float.MAX_VALUE;
        float y1 = -Float.MAX_VALUE;
        for (int i = 0; i < vn; i++) {
            float x = verts[i * 3];
            float y = verts[(i * 3) + 1];
            float z = verts[(i * 3) + 2];
            sx[i] = x;
            // Rotating about x gives the screen height, and the negated rotated z becomes depth; a
            // smaller depth counts as nearer in the test below.
            sy[i] = (y * cos) - (z * sin);
            dep[i] = ((-y) * sin) - (z * cos);
            x0 = Math.min(x0, sx[i]);
            x1 = Math.max(x1, sx[i]);
            y0 = Math.min(y0, sy[i]);
            y1 = Math.max(y1, sy[i]);
        }
        float span = Math.max(x1 - x0, y1 - y0);
        // The longer projected extent fills w minus a margin on each side: with outSize 256 and
        // margin 0.06 it spans 450.56 of 512 samples. A zero span falls back to 1 to avoid
        // dividing by zero.
        float s = (w * (1.0f - (margin * 2.0f))) / (span <= 0.0f ? 1.0f : span);
        float tx = (w / 2.0f) - (((x0 + x1) / 2.0f) * s);
        // The sign here pairs with the flip below, so larger model y appears higher in the image,
        // and the mesh ends up centred.
        float ty = (w / 2.0f) + (((y0 + y1) / 2.0f) * s);
        for (int i = 0; i < vn; i++) {
            sx[i] = (sx[i] * s) + tx;
            sy[i] = ty - (sy[i] * s);
        }
        int ss = w * w;
        float[] depth = new float[ss];
        Arrays.fill(depth, Float.MAX_VALUE);
        int[] acc = new int[ss];
        int t = 0;
        // Indices are read in triples, and a trailing one or two leftover entries are ignored.
        while (t + 2 < tris.length) {
            int a = tris[t];
            int b = tris[t + 1];
            int c = tris[t + 2];
            float ax = sx[a];
            float ay = sy[a];
            float bx = sx[b];
            float by = sy[b];
            float cx = sx[c];
            float cy = sy[c];
            // den is twice the signed screen area; near-zero triangles are skipped, while either
            // winding works because the weights divide by den.
            float den = ((bx - ax) * (cy - ay)) - ((by - ay) * (cx - ax));
            if (!(Math.abs(den) < 1.0E-9f)) {
                // The bounding box is clipped to the buffer, so vertices off screen never index
                // outside it.
                int minPx = Math.max(0, (int) Math.floor(Math.min(ax, Math.min(bx, cx))));
                int maxPx = Math.min(w - 1, (int) Math.ceil(Math.max(ax, Math.max(bx, cx))));
                int minPy = Math.max(0, (int) Math.floor(Math.min(ay, Math.min(by, cy))));
                int maxPy = Math.min(w - 1, (int) Math.ceil(Math.max(ay, Math.max(by, cy))));
                for (int py = minPy; py <= maxPy; py++) {
                    int px = minPx;
                    while (px <= maxPx) {
                        float cxp = px + 0.5f;
                        float cyp = py + 0.5f;
                        // Barycentric weights at the sample centre: u belongs to a, v to b and k
                        // to c, and the three sum to 1.
                        float u = (((bx - cxp) * (cy - cyp)) - ((by - cyp) * (cx - cxp))) / den;
                        float v = (((cx - cxp) * (ay - cyp)) - ((cy - cyp) * (ax - cxp))) / den;
                        float k = (1.0f - u) - v;
                        // The small negative tolerance keeps samples lying exactly on a shared
                        // edge from being dropped by both triangles.
                        if (!(u < -1.0E-5f) && !(v < -1.0E-5f) && !(k < -1.0E-5f)) {
                            float d = (dep[a] * u) + (dep[b] * v) + (dep[c] * k);
                            int idx = (py * w) + px;
                            // The nearer sample wins, and on equal depth the earlier triangle
                            // keeps the sample.
                            if (!(d >= depth[idx])) {
                                float su = (uvs[a * 2] * u) + (uvs[b * 2] * v) + (uvs[c * 2] * k);
                                float sv = (u * uvs[(a * 2) + 1]) + (v * uvs[(b * 2) + 1]) + (k * uvs[(c * 2) + 1]);
                                // Subtracting 0.5 aligns texel centres with whole coordinates
                                // before bilinear sampling.
                                int col = bilinear(tex, (su * tex.width) - 0.5f, (sv * tex.height) - 0.5f);
                                // Optionally skip mostly transparent texels
                                if (!keepModelBack || (col >>> 24) >= 128) {
                                    depth[idx] = d;
                                    // A written sample is stored fully opaque, while uncovered
                                    // samples stay 0 and count as transparent in the averaging.
                                    acc[idx] = 0xFF000000 | col;
                                }
                            }
                        }
                        px++;
                    }
                }
            }
            t += 3;
        }
        // Downsample the 2x supersampled buffer with alpha-weighted averaging
        Images.Argb out = new Images.Argb(outSize, outSize);
        for (int y = 0; y < outSize; y++) {
            for (int x = 0; x < outSize; x++) {
                int alphaSum = 0;
                int r = 0;
                int g = 0;
                int bl = 0;
                for (int dy = 0; dy < 2; dy++) {
                    int dx = 0;
                    while (dx < 2) {
                        int p = acc[((y * 2) + dy) * w + (x * 2) + dx];
                        int pa = p >>> 24;
                        alphaSum += pa;
                        r += ((p >> 16) & 255) * pa;
                        g += ((p >> 8) & 255) * pa;
                        bl += (p & 255) * pa;
                        dx++;
                    }
                }
                if (alphaSum != 0) {
                    // Alpha becomes the mean of the four samples, so two covered samples give
                    // 510/4 = 127. Colour is weighted by alpha, so empty samples soften edges
                    // without darkening them.
                    out.px[(y * outSize) + x] = (alphaSum / 4 << 24) | ((r / alphaSum) << 16) | ((g / alphaSum) << 8) | (bl / alphaSum);
                }
            }
        }
        return out;
    }

    private static int pixelAt(Images.Argb tex, int x, int y) {
        // Coordinates outside the texture are clamped to the nearest edge texel.
        if (x < 0) {
            x = 0;
        } else if (x >= tex.width) {
            x = tex.width - 1;
        }
        if (y < 0) {
            y = 0;
        } else if (y >= tex.height) {
            y = tex.height - 1;
        }
        return tex.px[(y * tex.width) + x];
    }

    static int bilinear(Images.Argb tex, float fx, float fy) {
        int x0 = (int) Math.floor(fx);
        int y0 = (int) Math.floor(fy);
        float tx = fx - x0;
        float ty = fy - y0;
        int p00 = pixelAt(tex, x0, y0);
        int p10 = pixelAt(tex, x0 + 1, y0);
        int p01 = pixelAt(tex, x0, y0 + 1);
        int p11 = pixelAt(tex, x0 + 1, y0 + 1);
        // Each corner weight is scaled by its alpha, so transparent neighbours add no colour to
        // the blend.
        float w00 = (p00 >>> 24) * ((1.0f - tx) * (1.0f - ty));
        float w10 = (p10 >>> 24) * ((1.0f - ty) * tx);
        float w01 = (p01 >>> 24) * ((1.0f - tx) * ty);
        float w11 = (p11 >>> 24) * (tx * ty);
        float tw = w00 + w10 + w01 + w11;
        // Samples that are almost fully transparent return 0.
        if (tw <= 0.001f) {
            return 0;
        }
        // The bilinear factors sum to 1, so tw stays at or below 255; the min only guards float
        // rounding.
        int a = Math.round(Math.min(255.0f, tw));
        int r = Math.round(((((p00 >> 16) & 255) * w00) + (((p10 >> 16) & 255) * w10) + (((p01 >> 16) & 255) * w01) + (((p11 >> 16) & 255) * w11)) / tw);
        int g = Math.round(((((p00 >> 8) & 255) * w00) + (((p10 >> 8) & 255) * w10) + (((p01 >> 8) & 255) * w01) + (((p11 >> 8) & 255) * w11)) / tw);
        int bl = Math.round((((p00 & 255) * w00) + ((p10 & 255) * w10) + ((p01 & 255) * w01) + ((p11 & 255) * w11)) / tw);
        return (a << 24) | (r << 16) | (g << 8) | bl;
    }
}
