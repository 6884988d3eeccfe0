/*
 * Turns an uploaded file into a cursor asset: GLB bytes, a square snippet raster, a model-view
 * raster and size figures. `build` normalizes scale and rotation, then sends pictures to `image`
 * and GLB data to `model`. A picture becomes one textured quad. A model is rotated, rescaled to a
 * fixed horizontal length, lit per corner and baked into one texture atlas, so a single unlit
 * material covers it. Both paths end in `write`, which lays out buffer views and accessors per
 * chunk and hands the JSON and binary data to `pack`. Player-facing failures are thrown as `Bad`;
 * JSON failures inside `write` become `IllegalStateException`.
 */
package space.maps.cursor;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Сборка курсора: картинка или GLB-модель → GLB, кадр и вид модели.
 */
public final class CursorBuild {

    /**
     * Only static members are used, so instances are never needed and the private constructor
     * blocks them.
     */
    private CursorBuild() {
    }

    /** Размер растра вида модели */
    public static final int VIEW = 320;
    /** Размер растра кадра */
    public static final int SNIPPET = 256;

    // //////////////////////////////////////////////////////////////
    // размеры и освещение
    // //////////////////////////////////////////////////////////////

    /** Половина стороны картинки в мире */
    public static final float IMAGE_HALF = 50f;
    /** 3D-модель: самый протяжённый её горизонтальный размер, в нодах */
    public static final float MODEL_LENGTH = 70f;

    /** Пределы освещения */
    static final float LMIN = 0.40f, LMAX = 1.05f;
    /** Уровней освещения в атласе */
    static final int LEVELS = 7;
    /** Столбцов в строке палитры */
    static final int ROW_W = 64;
    /** Строк атласа на один цвет палитры */
    static final int ROW = 4;
    /** Зазор вокруг текстуры в ряду атласа */
    static final int PAD = 2;
    /** Наибольший размер текстуры материала */
    static final int TEX_MAX = 252;

    /** Направление света */
    static final float[] LIGHT = norm(-0.35f, 1f, 0.5f);

    /** Это GLB-файл? */
    public static boolean isGlb(byte[] data) {
        // `build` uses this test to choose the model path over the picture path.
        return GlbReader.isGlb(data);
    }

    /**
     * Разложить то, что прислал игрок, на модель и кадр.
     *
     * @param file файл
     * @param scale масштаб, 1 — как есть (зажимается в 0,5..3)
     * @param turn поворот, округляется до кратного 90
     * @param jar  декодер растров
     */
    public static Result build(byte[] file, float scale, int turn, Images jar) throws Bad {
        // NaN has to be caught before clamping, because `Math.min` and `Math.max` pass NaN
        // through; zero or negative scale also falls back to 1.
        if (Float.isNaN(scale) || scale <= 0) scale = 1f;
        scale = Math.max(0.5f, Math.min(3f, scale));
        // Rounds to the nearest quarter turn and folds it into 0..270. For example, 100 gives
        // 1.11, which rounds to 1 and becomes 90; -90 gives -1, then -90 % 360 = -90, +360 = 270,
        // % 360 = 270.
        int r = Math.round(turn / 90f);
        r = ((r * 90) % 360 + 360) % 360;       // 0, 90, 180, 270

        if (isGlb(file))
            return model(file, scale, r, jar);
        return image(file, scale, r, jar);
    }

    // //////////////////////////////////////////////////////////////
    // изображение: один плоский квад
    // //////////////////////////////////////////////////////////////
    static Result image(byte[] file, float scale, int r, Images jar) throws Bad {
        // A null result or a side under 8 pixels is rejected with a single message that covers
        // both "not a picture" and "not a model".
        Images.Argb src = jar.decode(file, 1024);
        if (src == null || src.width < 8 || src.height < 8) {
            throw new Bad("Это не картинка PNG, JPG или WebP и не 3D-модель GLB");
        }

        // The texture side is 256 when both sides are at most 256, otherwise 512. The margin is
        // size/64 but at least 2, so 512 gives 8 and 256 gives 4.
        int size = Math.max(src.width, src.height) <= 256 ? 256 : 512;
        int pad = Math.max(2, size / 64);
        // The quad texture is the rotated picture scaled into the square with its margin.
        Images.Argb tex = fit(rotate(src, r), size, pad);

        // The quad spans ±50·scale on X and Z at height 1, so scale 2 gives a quad 200 wide.
        float h = IMAGE_HALF * scale;
        float x1 = -h, x2 = h, y = 1f;
        // The corners run (-h,-h), (h,-h), (h,h), (-h,h) in X/Z, matching the UV order, so u
        // follows X and v follows Z.
        float[] pos = {x1, y, x1,  x2, y, x1,  x2, y, x2,  x1, y, x2};
        float[] uv  = {0, 0,  1, 0,  1, 1,  0, 1};
        // Two triangles, 0-3-2 and 0-2-1, share the diagonal from corner 0 to corner 2.
        int[]   idx = {0, 3, 2,  0, 2, 1};

        // One chunk; alpha is always on and `keepNormals` is true, so the quad gets up-facing
        // normals.
        byte[] glb = write(new float[][]{pos}, new float[][]{uv}, new int[][]{idx},
                jar.png(tex), true, true);

        // The snippet is built from the rotated source again, with an 8-pixel margin, independent
        // of the quad texture.
        Images.Argb snip = fit(rotate(src, r), SNIPPET, 8);
        Images.Argb view = Raster.view(pos, uv, idx, tex, VIEW, true);
        // Reports 2 triangles and 4 vertices; width and length are both the full quad side, and
        // height is 0.
        return new Result(glb, snip, view, false, 2, 4, h * 2, h * 2, 0);
    }

    /** Повернуть картинку на кратное 90 */
    static Images.Argb rotate(Images.Argb s, int r) {
        // For 0 the source object itself is returned, not a copy. Any `r` other than 0, 90 or 180
        // takes the last branch as 270.
        if (r == 0) return s;
        int sw = s.width, sh = s.height;
        // Quarter turns swap width and height; a half turn keeps them.
        int dw = r == 180 ? sw : sh, dh = r == 180 ? sh : sw;
        Images.Argb d = new Images.Argb(dw, dh);
        for (int y = 0; y < sh; y++) {
            for (int x = 0; x < sw; x++) {
                int v = s.px[y * sw + x];
                // With y pointing down, 90 turns clockwise: for a 2×1 strip the left pixel lands
                // in row 0 and the right pixel in row 1. The last branch turns the other way.
                if (r == 90) d.px[x * sh + (sh - 1 - y)] = v;
                else if (r == 180) d.px[(sh - 1 - y) * sw + (sw - 1 - x)] = v;
                else d.px[(sw - 1 - x) * sh + y] = v;
            }
        }
        return d;
    }

    /**
     * Вписать в квадрат с отступом по большей стороне, остальное остаётся прозрачным.
     */
    static Images.Argb fit(Images.Argb s, int size, int pad) {
        // The destination is always a square `size` pixels on each side, whatever the source
        // aspect.
        Images.Argb d = new Images.Argb(size, size);
        float avail = size - pad * 2f;
        // `k` is the one scale that fits the larger side into size − 2·pad. For a 300×150 source
        // into 256 with pad 4: avail 248, k ≈ 0.827, result 248×124, centered with oy = 66.
        float k = Math.min(avail / s.width, avail / s.height);
        float dw = s.width * k, dh = s.height * k;
        float ox = (size - dw) / 2f, oy = (size - dh) / 2f;
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++) {
                // Each destination pixel center is mapped back into source space, where source
                // pixel centers sit at integer positions. Points more than half a pixel outside
                // the source are skipped, so those pixels keep their initial value.
                float sx = (x + 0.5f - ox) / k - 0.5f, sy = (y + 0.5f - oy) / k - 0.5f;
                if (sx < -0.5f || sy < -0.5f || sx > s.width - 0.5f || sy > s.height - 0.5f) continue;
                d.px[y * size + x] = Raster.bilinear(s, sx, sy);
            }
        return d;
    }

    // //////////////////////////////////////////////////////////////
    // 3D-модель
    // //////////////////////////////////////////////////////////////
    static Result model(byte[] data, float scale, int r, Images jar) throws Bad {
        // The reader's arrays are flat per triangle corner: P and N hold 3 floats per corner, v
        // holds a source vertex index, m a material per triangle, t 6 UV floats per triangle and c
        // 4 color floats per corner. A NaN normal or UV marks a missing value.
        GlbReader.Model m = GlbReader.read(data);
        int T = m.tris;

        // поворот вокруг вертикали
        double a = Math.toRadians(180 - r);
        double ca = Math.cos(a), sa = Math.sin(a);

        // Positions and normals are cloned so rotation and scaling leave the reader's model
        // unchanged.
        float[] P = m.p.clone();
        float[] N = m.n.clone();
        for (int v = 0; v < T * 3; v++) {
            float x = P[v * 3], z = P[v * 3 + 2];
            // Rotation happens in the X/Z plane only; Y is untouched. Normals are turned only
            // where the file supplied them.
            P[v * 3] = (float) (x * ca + z * sa);
            P[v * 3 + 2] = (float) (-x * sa + z * ca);
            float nx = N[v * 3], nz = N[v * 3 + 2];
            if (!Float.isNaN(nx)) {
                N[v * 3] = (float) (nx * ca + nz * sa);
                N[v * 3 + 2] = (float) (-nx * sa + nz * ca);
            }
        }

        // габариты после поворота
        float[] mn = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
        // Bounds are taken after rotation, so the width and length match the final orientation.
        float[] mx = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (int v = 0; v < T * 3; v++) {
            for (int a2 = 0; a2 < 3; a2++) {
                float c = P[v * 3 + a2];
                // NaN or infinite coordinates from the file are caught here, before any scaling.
                if (Float.isNaN(c) || Float.isInfinite(c)) throw new Bad("В модели есть неверные координаты");
                mn[a2] = Math.min(mn[a2], c);
                mx[a2] = Math.max(mx[a2], c);
            }
        }
        float dx = mx[0] - mn[0], dz = mx[2] - mn[2];
        float horiz = Math.max(dx, dz);
        // The negated comparison also rejects NaN. A model that is a point or a vertical line from
        // above has no horizontal extent.
        if (!(horiz > 1e-9f)) throw new Bad("Модель не имеет размеров сверху (вся в одной точке или линии)");

        // масштаб под сторону в нодах, стоит на земле
        float k = MODEL_LENGTH * scale / horiz;
        // X and Z are centered on the origin, and the lowest Y is moved to 0 so the model stands
        // on the ground.
        float ncx = (mn[0] + mx[0]) / 2, ncz = (mn[2] + mx[2]) / 2;
        for (int v = 0; v < T * 3; v++) {
            P[v * 3] = (P[v * 3] - ncx) * k;
            P[v * 3 + 1] = (P[v * 3 + 1] - mn[1]) * k;
            P[v * 3 + 2] = (P[v * 3 + 2] - ncz) * k;
        }

        // нормали: есть в файле — берём, нет — считаем и усредняем по позиции
        Map<Integer, float[]> pos2normal = new HashMap<>();
        boolean missingNormals = false;
        // One missing normal is enough to switch on averaging for the whole model; face normals in
        // `fn` are computed in every case.
        for (int v = 0; v < T * 3; v++) if (Float.isNaN(N[v * 3])) { missingNormals = true; break; }

        float[] fn = new float[T * 3];
        for (int t = 0; t < T; t++) {
            int b = t * 9;
            // The face normal is (B−A)×(C−A), so triangle winding decides which way it points.
            float ax = P[b + 3] - P[b], ay = P[b + 4] - P[b + 1], az = P[b + 5] - P[b + 2];
            float bx = P[b + 6] - P[b], by = P[b + 7] - P[b + 1], bz = P[b + 8] - P[b + 2];
            float nx = ay * bz - az * by, ny = az * bx - ax * bz, nz = ax * by - ay * bx;
            fn[t * 3] = nx; fn[t * 3 + 1] = ny; fn[t * 3 + 2] = nz;
            if (!missingNormals) continue;
            for (int j = 0; j < 3; j++) {
                int vi = m.v[t * 3 + j];
                float[] nn = pos2normal.get(vi);
                if (nn == null) pos2normal.put(vi, nn = new float[3]);
                nn[0] += nx; nn[1] += ny; nn[2] += nz;
            }
        }

        // `str` holds one brightness per corner, from `light` applied to the file normal or the
        // averaged normal.
        float[] str = new float[T * 3];   // яркость по световой формуле
        for (int t = 0; t < T; t++) {
            for (int j = 0; j < 3; j++) {
                int slot = t * 3 + j;
                float nx, ny, nz;
                // File normals are used as given, without renormalizing.
                if (!Float.isNaN(N[slot * 3])) {
                    nx = N[slot * 3]; ny = N[slot * 3 + 1]; nz = N[slot * 3 + 2];
                } else {
                    float[] nn = pos2normal.get(m.v[slot]);
                    // Without a collected sum the face normal is used; a near-zero length falls
                    // back to straight up.
                    if (nn == null) { nn = new float[]{fn[t * 3], fn[t * 3 + 1], fn[t * 3 + 2]}; }
                    float len = (float) Math.sqrt(nn[0] * nn[0] + nn[1] * nn[1] + nn[2] * nn[2]);
                    if (len < 1e-20f) { nx = 0; ny = 1; nz = 0; } else { nx = nn[0] / len; ny = nn[1] / len; nz = nn[2] / len; }
                }
                str[slot] = light(nx, ny, nz);
            }
        }

        // текстуры материалов
        Images.Argb[] tex = new Images.Argb[m.materials.size()];
        for (int i = 0; i < m.materials.size(); i++) {
            GlbReader.Material mat = m.materials.get(i);
            if (mat.image >= 0 && mat.image < m.images.size() && m.images.get(mat.image) != null)
                tex[i] = jar.decode(m.images.get(mat.image), TEX_MAX);
        }

        // A face counts as textured only if its material has a decoded texture and its first UV
        // component is not NaN.
        boolean[] texOf = new boolean[T];
        for (int t = 0; t < T; t++) {
            texOf[t] = tex[m.m[t]] != null && !Float.isNaN(m.t[t * 6]);
        }

        // палитра нетекстурированных граней: квантование от 5 бит на канал,
        // пока цветов больше 512
        int[] palIndex = new int[T];
        List<float[]> pal = new ArrayList<>();
        for (int bits = 5; ; bits--) {
            Map<Integer, Integer> quant = new HashMap<>();
            pal.clear();
            for (int t = 0; t < T; t++) {
                if (texOf[t]) { palIndex[t] = -1; continue; }
                GlbReader.Material mat = m.materials.get(m.m[t]);
                float[] c = new float[4];     // r g b a
                for (int ch = 0; ch < 4; ch++) {
                    float s = 0;
                    // The channel is averaged over the three corner colors and multiplied by the
                    // material base factor. Color goes to sRGB; alpha stays linear.
                    for (int q = 0; q < 3; q++) s += m.c[t * 12 + q * 4 + ch];
                    c[ch] = mat.base[ch] * s / 3f;
                    if (ch < 3) c[ch] = srgb(c[ch]);
                }
                // A textured material on a face without UVs is tinted by the texture's average
                // color instead of being sampled.
                if (tex[m.m[t]] != null) {
                    // текстура без UV: берём её средний цвет
                    int avg = average(tex[m.m[t]]);
                    c[0] *= red(avg) / 255f;
                    c[1] *= green(avg) / 255f;
                    c[2] *= blue(avg) / 255f;
                }
                float[] em = {srgb(mat.emissive[0]), srgb(mat.emissive[1]), srgb(mat.emissive[2])};
                int mask = (1 << bits) - 1;
                // Key layout: r, g, b each take 8 bits with up to `bits` used, alpha takes 4 bits
                // (0..15), and the low 4 bits hold the clamped emissive sum. For example, at 5
                // bits a channel of 0.5 quantizes to 16.
                int key = quantize(c[0], mask) << 24 | quantize(c[1], mask) << 16
                        | quantize(c[2], mask) << 8 | quantize(c[3], 15) << 4
                        | quantize(em[0] + em[1] + em[2], 15);
                Integer slot = quant.get(key);
                if (slot == null) {
                    slot = pal.size();
                    quant.put(key, slot);
                    // Each palette entry keeps the exact color of the first face with that key,
                    // not the quantized value.
                    pal.add(new float[]{c[0], c[1], c[2], c[3], em[0], em[1], em[2]});
                }
                palIndex[t] = slot;
            }
            // At 2 bits the loop stops even if more than 512 entries remain.
            if (pal.size() <= 512 || bits <= 2) break;
        }

        // в атлас идут только материалы текстурированных граней
        boolean[] need = new boolean[m.materials.size()];
        // Only materials used by textured faces get atlas space.
        for (int t = 0; t < m.tris; t++) if (texOf[t]) need[m.m[t]] = true;

        // `fp` holds each needed material's first atlas row.
        int[] fp = new int[m.materials.size()];
        int levels = LEVELS, w, h, sIdx;
        // раскладка атласа: текстуры на каждом уровне освещения, под ними палитра;
        // уровней меньше, пока высота больше 4096
        for (;;) {
            w = ROW_W; h = 0;
            for (int i = 0; i < m.materials.size(); i++) {
                if (!need[i]) continue;
                // The width is at least ROW_W and at least the widest padded texture.
                w = Math.max(w, tex[i].width + PAD * 2);
                fp[i] = h; h += (tex[i].height + PAD * 2) * levels;
            }
            sIdx = h; h += pal.size() * ROW;
            if (h <= 4096 || levels <= 3) break;
            levels -= 2;
        }
        w = powerOfTwo(w);
        // Both sides round up to powers of two; for example, height 900 becomes 1024, and an empty
        // layout gives 1.
        h = powerOfTwo(Math.max(1, h));
        Images.Argb atlas = new Images.Argb(w, h);

        // Set when any atlas texel or palette alpha is below 0.98; `write` then uses alpha
        // masking.
        boolean alpha = false;
        for (int i = 0; i < m.materials.size(); i++) {
            if (!need[i]) continue;
            GlbReader.Material mat = m.materials.get(i);
            Images.Argb t = tex[i];
            float[] base = {srgb(mat.base[0]), srgb(mat.base[1]), srgb(mat.base[2])};
            float[] em = {srgb(mat.emissive[0]), srgb(mat.emissive[1]), srgb(mat.emissive[2])};
            for (int L = 0; L < levels; L++) {
                // With 7 levels, level L has brightness 0.40 + L·0.65/6, so L = 0 gives 0.40 and L
                // = 6 gives 1.05.
                float li = level(L, levels);
                int y0 = fp[i] + L * (t.height + PAD * 2);
                // поля по краю заполняются крайними пикселями источника
                for (int y = -PAD; y < t.height + PAD; y++)
                    for (int x = -PAD; x < t.width + PAD; x++) {
                        // Margin texels repeat the nearest edge pixel, so bilinear sampling at UV
                        // edges does not pick up neighboring bands.
                        int c = t.px[clamp(y, 0, t.height - 1) * t.width + clamp(x, 0, t.width - 1)];
                        // Texture alpha counts only for transparent materials, scaled by the base
                        // alpha; every other texel is opaque.
                        float opacity = mat.transparent ? (c >>> 24) / 255f * mat.base[3] : 1f;
                        if (opacity < 0.98f) alpha = true;
                        // Texel color = texture × sRGB base × level brightness + sRGB emissive,
                        // with each channel clamped in `argb`.
                        atlas.px[(y0 + PAD + y) * w + PAD + x] = argb(opacity,
                                red(c) / 255f * base[0] * li + em[0],
                                green(c) / 255f * base[1] * li + em[1],
                                blue(c) / 255f * base[2] * li + em[2]);
                    }
            }
        }
        for (int i = 0; i < pal.size(); i++) {
            float[] c = pal.get(i);
            if (c[3] < 0.98f) alpha = true;
            // строки цвета палитры: яркость растёт по столбцам
            for (int L = 0; L < ROW; L++)
                for (int u = 0; u < ROW_W; u++) {
                    // Column u runs linearly from LMIN to LMAX: u = 0 gives 0.40 and u = 63 gives
                    // 1.05. All ROW rows of one entry are identical.
                    float sh = u * (LMAX - LMIN) / (ROW_W - 1) + LMIN;
                    atlas.px[(sIdx + i * ROW + L) * w + u] = argb(c[3],
                            c[0] * sh + c[4], c[1] * sh + c[5], c[2] * sh + c[6]);
                }
        }

        // ////////////////////////////////////////////////////////////
        // разворачиваем треугольники в чанки до 65535 вершин,
        // одинаковые вершины внутри чанка переиспользуются
        // ////////////////////////////////////////////////////////////
        List<float[]> uPos = new ArrayList<>(), uUV = new ArrayList<>();
        // Each chunk contributes one position, UV and index array, which `write` turns into one
        // primitive.
        List<int[]> uIdx = new ArrayList<>();
        FloatList fp2 = new FloatList(), fu = new FloatList();
        IntList fi = new IntList();
        // Maps a vertex key to its index in the current chunk; it is cleared with each new chunk
        // because indices are chunk-local.
        Map<Long, Integer> seen = new HashMap<>();
        int totalVerts = 0;

        for (int t = 0; t < T; t++) {
            // Flushes when three new vertices could push the chunk past 65535, since `shorts`
            // writes indices as 16-bit values.
            if (fp2.size / 3 + 3 > 65535) {
                uPos.add(fp2.array()); uUV.add(fu.array()); uIdx.add(fi.array());
                totalVerts += fp2.size / 3;
                fp2 = new FloatList(); fu = new FloatList(); fi = new IntList();
                seen.clear();
            }
            int mat = m.m[t];
            int lv = 0;
            if (texOf[t]) {
                // уровень освещения атласа для текстурированной грани
                float avg = (str[t * 3] + str[t * 3 + 1] + str[t * 3 + 2]) / 3f * occlusion(m.c, t);
                lv = clamp(Math.round((avg - LMIN) / (LMAX - LMIN) * (levels - 1)), 0, levels - 1);
            }
            for (int j = 0; j < 3; j++) {
                int slot = t * 3 + j;
                int pi = m.v[slot];
                float u, v;
                if (texOf[t]) {
                    Images.Argb tt = tex[mat];
                    // UVs are mapped into the face's lighting band. For a material at row 0 with
                    // height 100, level 2 and v0 = 0.5, the row is 0 + 2·104 + 2 + 50 = 260,
                    // divided by h.
                    float u0 = wrapUV(m.t[t * 6 + j * 2]), v0 = wrapUV(m.t[t * 6 + j * 2 + 1]);
                    u = (u0 * tt.width + PAD) / w;
                    v = (fp[mat] + lv * (tt.height + PAD * 2) + PAD + v0 * tt.height) / h;
                } else {
                    // Untextured corners pick a palette column by brightness; the +0.5 hits the
                    // pixel center. Row offset 2 is the middle of the entry's 4 rows, so sampling
                    // stays inside that color.
                    float sh = clamp01((str[slot] - LMIN) / (LMAX - LMIN));
                    u = (sh * (ROW_W - 1) + 0.5f) / w;
                    v = (sIdx + palIndex[t] * ROW + 2f) / h;
                }
                // The key is only a hint built by mixing bits. `same` still compares the stored
                // position and UV, and on a mismatch a new vertex is added and replaces the map
                // entry.
                long key = texOf[t]
                        ? (long) pi << 20 ^ (long) mat << 4 ^ lv ^ 0x4000000000000000L
                        : (long) pi << 20 ^ (long) palIndex[t] << 1 ^ Float.floatToIntBits(u);
                Integer at = seen.get(key);
                if (at == null || !same(fp2, fu, at, P, slot * 3, u, v)) {
                    at = fp2.size / 3;
                    seen.put(key, at);
                    fp2.add(P[slot * 3]); fp2.add(P[slot * 3 + 1]); fp2.add(P[slot * 3 + 2]);
                    fu.add(u); fu.add(v);
                }
                fi.add(at);
            }
        }
        // The last partial chunk is flushed here; zero triangles produce no chunks.
        if (fi.size > 0) {
            uPos.add(fp2.array()); uUV.add(fu.array()); uIdx.add(fi.array());
            totalVerts += fp2.size / 3;
        }

        byte[] png = jar.png(atlas);
        // `keepNormals` is false, so model primitives carry no NORMAL attribute; lighting is
        // already baked into the atlas.
        byte[] glb = write(uPos.toArray(new float[0][]), uUV.toArray(new float[0][]),
                uIdx.toArray(new int[0][]), png, alpha, false);

        // The rasters get all chunks merged into one mesh, with indices shifted by earlier chunk
        // sizes.
        float[] oP = concat(uPos), oU = concat(uUV);
        int[] oI = concatIdx(uPos, uIdx);
        Images.Argb snip = Raster.snippet(oP, oU, oI, atlas, SNIPPET, alpha);
        Images.Argb view = Raster.view(oP, oU, oI, atlas, VIEW, alpha);

        // Width, length and height are the rotated X, Z and Y extents times k.
        return new Result(glb, snip, view, true, T, totalVerts,
                (mx[0] - mn[0]) * k, (mx[2] - mn[2]) * k, (mx[1] - mn[1]) * k);
    }

    // //////////////////////////////////////////////////////////////
    // вспомогательное
    // //////////////////////////////////////////////////////////////

    /** Яркость вершины: рассеянный свет по LIGHT, база и подсветка сверху */
    static float light(float nx, float ny, float nz) {
        // Diffuse term × 0.45, plus base LMIN, plus up to 0.2 for upward normals. Straight up:
        // about 0.854·0.45 + 0.40 + 0.2 ≈ 0.98. Straight down gives 0.40.
        return Math.max(0f, nx * LIGHT[0] + LIGHT[1] * ny + nz * LIGHT[2]) * 0.45f + LMIN
                + (ny * 0.5f + 0.5f) * 0.2f;
    }

    /**
     * Затенение грани по средней яркости цветов её вершин, в sRGB.
     */
    private static float occlusion(float[] c, int tri) {
        // Averages the corner luminance with Rec. 709 weights, then converts it to sRGB: white
        // corners give 1, black give 0.
        float s = 0;
        for (int q = 0; q < 3; q++) {
            int b = tri * 12 + q * 4;
            s += c[b] * 0.2126f + c[b + 1] * 0.7152f + c[b + 2] * 0.0722f;
        }
        return srgb(clamp01(s / 3f));
    }

    /** Линейное значение 0..1 в sRGB */
    static float srgb(float x) {
        x = clamp01(x);
        // The sRGB transfer curve applied after clamping; for example, 0.5 becomes about 0.735.
        return x <= 0.0031308f ? x * 12.92f : (float) (1.055 * Math.pow(x, 1 / 2.4) - 0.055);
    }

    /** Номер уровня → его освещённость */
    private static float level(int L, int levels) {
        // `Math.max(1, levels − 1)` avoids division by zero when there is one level.
        return L * (LMAX - LMIN) / Math.max(1f, levels - 1f) + LMIN;
    }

    /** Совпадает ли уже записанная вершина по позиции и UV */
    private static boolean same(FloatList pp, FloatList uu, int at, float[] srcP, int off,
                                 float u, float v) {
        // Uses exact float equality, so only bit-identical positions and UVs are shared.
        return pp.data[at * 3] == srcP[off] && pp.data[at * 3 + 1] == srcP[off + 1]
                && pp.data[at * 3 + 2] == srcP[off + 2]
                && uu.data[at * 2] == u && uu.data[at * 2 + 1] == v;
    }

    /** UV вне [0,1] заворачиваем обратно в [0,1] */
    private static float wrapUV(float x) {
        // Wraps to the fractional part: 1.25 gives 0.25, −0.25 gives 0.75, 1 stays 1 and 2 gives
        // 0. NaN gives 0.
        if (Float.isNaN(x)) return 0;
        return clamp01(x < 0 || x > 1 ? x - (float) Math.floor(x) : x);
    }

    private static int quantize(float v, int levels) {
        // `levels` is the highest code; for example, 0.5 with 31 is 15.5, which rounds to 16.
        return Math.round(clamp01(v) * levels);
    }

    static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    static int powerOfTwo(int v) {
        // Smallest power of two not below `v`: 65 gives 128, and 1 or less gives 1.
        int p = 1; while (p < v) p <<= 1; return p;
    }

    static float clamp01(float v) {
        return v < 0 ? 0 : v > 1 ? 1 : v;
    }

    static int red(int c) {
        // Masking after the shift removes sign-extended bits from the alpha byte.
        return c >> 16 & 0xFF;
    }

    static int green(int c) {
        return c >> 8 & 0xFF;
    }

    static int blue(int c) {
        return c & 0xFF;
    }

    /** argb (0..1) → пиксель */
    static int argb(float a, float r, float g, float b) {
        // Each channel is clamped, then rounded; for example, 0.5 gives 128 because 127.5 rounds
        // up.
        return Math.round(clamp01(a) * 255) << 24 | Math.round(clamp01(r) * 255) << 16
                | Math.round(clamp01(g) * 255) << 8 | Math.round(clamp01(b) * 255);
    }

    /**
     * Средний цвет по каждому седьмому пикселю; без пикселей — белый.
     */
    private static int average(Images.Argb t) {
        // Samples indices 0, 7, 14 and so on; the result is always opaque, and an empty raster
        // gives opaque white.
        long r = 0, g = 0, b = 0; int n = 0;
        for (int i = 0; i < t.px.length; i += 7) {
            int c = t.px[i]; r += red(c); g += green(c); b += blue(c); n++;
        }
        return n == 0 ? 0xFFFFFFFF : 0xFF000000 | (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
    }

    static float[] norm(float x, float y, float z) {
        // Scales the vector to unit length; used for LIGHT.
        float l = (float) Math.sqrt(x * x + y * y + z * z);
        return new float[]{x / l, y / l, z / l};
    }

    /**
     * Joins chunk arrays in list order; `model` relies on the same order in `concatIdx`.
     */
    private static float[] concat(List<float[]> l) {
        int n = 0;
        for (float[] a : l) n += a.length;
        float[] r = new float[n];
        int at = 0;
        for (float[] a : l) { System.arraycopy(a, 0, r, at, a.length); at += a.length; }
        return r;
    }

    /**
     * Each chunk's indices are shifted by the vertex count of the earlier chunks. For example,
     * after a 65000-vertex chunk, local index 5 becomes 65005.
     */
    private static int[] concatIdx(List<float[]> pos, List<int[]> idx) {
        int n = 0;
        for (int[] a : idx) n += a.length;
        int[] r = new int[n];
        int at = 0, base = 0;
        for (int k = 0; k < idx.size(); k++) {
            for (int i : idx.get(k)) r[at++] = i + base;
            base += pos.get(k).length / 3;
        }
        return r;
    }

    // //////////////////////////////////////////////////////////////
    // запись GLB: по примитиву на чанк, один материал с атласом
    // //////////////////////////////////////////////////////////////

    static byte[] write(float[][] pos, float[][] uv, int[][] idx, byte[] png,
                               boolean alpha, boolean keepNormals) {
        // Per chunk it writes a position view and accessor (with the min/max glTF requires for
        // POSITION), an optional normal view, a UV view and an index view, then one triangle
        // primitive that uses material 0.
        try {
            ByteArrayOutputStream bin = new ByteArrayOutputStream();
            JSONArray views = new JSONArray(), accessors = new JSONArray(), prims = new JSONArray();

            for (int c = 0; c < pos.length; c++) {
                int verts = pos[c].length / 3;
                float[] mn = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
                float[] mx = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
                for (int v = 0; v < verts * 3; v++) {
                    mn[v % 3] = Math.min(mn[v % 3], pos[c][v]);
                    mx[v % 3] = Math.max(mx[v % 3], pos[c][v]);
                }
                JSONObject attrs = new JSONObject();
                attrs.put("POSITION", accessor(accessors, view(views, bin, floats(pos[c]), 34962),
                        5126, verts, "VEC3").put("min", new JSONArray().put(mn[0]).put(mn[1]).put(mn[2]))
                        .put("max", new JSONArray().put(mx[0]).put(mx[1]).put(mx[2])).optInt("@index"));
                if (keepNormals)
                    attrs.put("NORMAL", accessor(accessors, view(views, bin, nUp(verts * 3), 34962),
                            5126, verts, "VEC3").optInt("@index"));
                attrs.put("TEXCOORD_0", accessor(accessors, view(views, bin, floats(uv[c]), 34962),
                        5126, verts, "VEC2").optInt("@index"));
                int ia = accessor(accessors, view(views, bin, shorts(idx[c]), 34963),
                        5123, idx[c].length, "SCALAR").optInt("@index");
                prims.put(new JSONObject().put("attributes", attrs).put("indices", ia).put("material", 0).put("mode", 4));
            }
            // "@index" is only a helper key for reading accessor positions, so it is stripped
            // before output.
            for (int k = 0; k < accessors.length(); k++) accessors.getJSONObject(k).remove("@index");

            // The PNG goes last in the same binary buffer, with no target.
            int imgView = view(views, bin, png, -1);

            JSONObject gltf = new JSONObject();
            gltf.put("asset", new JSONObject().put("version", "2.0").put("generator", "SpaceMaps cursor (V6R1)"));
            // Because the unlit extension is listed as required, loaders that lack it must refuse
            // the file rather than shade it.
            gltf.put("extensionsUsed", new JSONArray().put("KHR_materials_unlit"))
                    .put("extensionsRequired", new JSONArray().put("KHR_materials_unlit"));
            gltf.put("scene", 0).put("scenes", new JSONArray().put(new JSONObject().put("nodes", new JSONArray().put(0))));
            gltf.put("nodes", new JSONArray().put(new JSONObject().put("mesh", 0).put("name", "cursor")));
            gltf.put("meshes", new JSONArray().put(new JSONObject().put("name", "cursor").put("primitives", prims)));
            JSONObject mat = new JSONObject().put("name", "cursor")
                    .put("pbrMetallicRoughness", new JSONObject().put("baseColorTexture", new JSONObject().put("index", 0))
                            .put("metallicFactor", 0).put("roughnessFactor", 1))
                    .put("doubleSided", true)
                    .put("extensions", new JSONObject().put("KHR_materials_unlit", new JSONObject()));
            // Transparent atlases are cut at alpha 0.5 instead of blended.
            if (alpha) mat.put("alphaMode", "MASK").put("alphaCutoff", 0.5);
            else mat.put("alphaMode", "OPAQUE");
            gltf.put("materials", new JSONArray().put(mat));
            gltf.put("textures", new JSONArray().put(new JSONObject().put("source", 0).put("sampler", 0)));
            // LINEAR / LINEAR_MIPMAP_LINEAR, CLAMP_TO_EDGE
            gltf.put("samplers", new JSONArray().put(new JSONObject()
                    .put("magFilter", 9729).put("minFilter", 9987).put("wrapS", 33071).put("wrapT", 33071)));
            gltf.put("images", new JSONArray().put(new JSONObject().put("bufferView", imgView).put("mimeType", "image/png")));
            byte[] binary = bin.toByteArray();
            // A single buffer with no URI refers to the GLB binary chunk.
            gltf.put("buffers", new JSONArray().put(new JSONObject().put("byteLength", binary.length)));
            gltf.put("bufferViews", views).put("accessors", accessors);

            return pack(gltf.toString().getBytes(StandardCharsets.UTF_8), binary);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject accessor(JSONArray acs, int view, int type, int count, String kind) throws JSONException {
        JSONObject a = new JSONObject().put("bufferView", view).put("componentType", type)
                .put("count", count).put("type", kind).put("@index", acs.length());
        acs.put(a);
        return a;
    }

    /**
     * Pads the buffer to a 4-byte boundary before each view so float data stays aligned. The
     * target is left out when it is not positive.
     */
    private static int view(JSONArray views, ByteArrayOutputStream bin, byte[] data, int target) throws JSONException {
        while (bin.size() % 4 != 0) bin.write(0);
        JSONObject v = new JSONObject().put("buffer", 0).put("byteOffset", bin.size()).put("byteLength", data.length);
        if (target > 0) v.put("target", target);
        bin.write(data, 0, data.length);
        views.put(v);
        return views.length() - 1;
    }

    /** Нормали, смотрящие вверх (0, 1, 0), в байтах */
    private static byte[] nUp(int floats) {
        // `floats` should be a multiple of 3; the Y component of every triple is set to 1.
        float[] n = new float[floats];
        for (int q = 1; q < n.length; q += 3) n[q] = 1;
        return floats(n);
    }

    private static byte[] floats(float[] a) {
        // Little-endian, as GLB binary data requires.
        ByteBuffer b = ByteBuffer.allocate(a.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (float v : a) b.putFloat(v);
        return b.array();
    }

    private static byte[] shorts(int[] a) {
        ByteBuffer b = ByteBuffer.allocate(a.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        // Values 32768..65535 become negative shorts, but their bytes still read as unsigned
        // 16-bit indices.
        for (int v : a) b.putShort((short) v);
        return b.array();
    }

    /** Упаковать JSON-чанк и необязательный двоичный чанк в контейнер GLB */
    public static byte[] pack(byte[] json, byte[] bin) {
        // Chunk lengths round up to multiples of 4; for example, 10 becomes 12. JSON is padded
        // with spaces and binary data with zeros.
        int jl = json.length + 3 & ~3, bl = bin == null ? 0 : (bin.length + 3 & ~3);
        // A 12-byte header (magic, version 2, total length), then 8 bytes of length and type
        // before each chunk.
        int total = 12 + 8 + jl + (bin == null ? 0 : 8 + bl);
        ByteBuffer b = ByteBuffer.allocate(total).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(GlbReader.MAGIC).putInt(2).putInt(total);
        b.putInt(jl).putInt(GlbReader.JSON).put(json);
        for (int q = json.length; q < jl; q++) b.put((byte) 0x20);
        if (bin != null) {
            b.putInt(bl).putInt(GlbReader.BIN).put(bin);
            for (int q = bin.length; q < bl; q++) b.put((byte) 0);
        }
        return b.array();
    }

    /** Ошибка для игрока: одна фраза о том, что пошло не так */
    public static final class Bad extends Exception {
        /**
         * The message is meant to be shown to the player as is.
         */
        public Bad(String m) { super(m); }
    }

    /** Результат сборки: GLB, два растра и цифры */
    public static final class Result {
        public final byte[] glb;
        /** кадр */
        public final Images.Argb snippet;
        /** вид модели */
        public final Images.Argb view;
        /**
         * True for a GLB model, false for a flat picture.
         */
        public final boolean model;
        /**
         * A picture always reports 2 and 4; for a model, `vertices` counts the deduplicated
         * vertices across all chunks.
         */
        public final int triangles, vertices;
        /** габариты модели в нодах после масштабирования */
        public final float width, length, height;

        Result(byte[] glb, Images.Argb snippet, Images.Argb view, boolean model,
               int triangles, int vertices, float width, float length, float height) {
            this.glb = glb;
            this.snippet = snippet;
            this.view = view;
            this.model = model;
            this.triangles = triangles;
            this.vertices = vertices;
            this.width = width;
            this.length = length;
            this.height = height;
        }
    }

    /** Растущий float[] для раскладки по чанкам */
    static final class FloatList {
        /**
         * Starts at 3072 floats and doubles when full. `same` reads `data` directly, but only
         * below `size`.
         */
        float[] data = new float[1024 * 3];
        int size;

        void add(float v) {
            if (size == data.length) data = java.util.Arrays.copyOf(data, data.length * 2);
            data[size++] = v;
        }

        float[] array() {
            // Returns a copy trimmed to `size`, so later adds do not change it.
            return java.util.Arrays.copyOf(data, size);
        }
    }

    static final class IntList {
        /**
         * Same growth rule as `FloatList`, used for chunk-local triangle indices.
         */
        int[] data = new int[1024 * 3];
        int size;

        void add(int v) {
            if (size == data.length) data = java.util.Arrays.copyOf(data, data.length * 2);
            data[size++] = v;
        }

        int[] array() {
            return java.util.Arrays.copyOf(data, size);
        }
    }
}
