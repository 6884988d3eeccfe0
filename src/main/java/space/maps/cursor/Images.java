/*
 * Decodes images into Argb and encodes them as PNG. Argb holds one packed 32-bit ARGB int per
 * pixel, in row-major order.
 */
package space.maps.cursor;

public interface Images {
    Argb decode(byte[] bytes, int maxSize);

    byte[] png(Argb argb);

    final class Argb {
        public final int height;
        public final int[] px;
        public final int width;

        public Argb(int width, int height, int[] px) {
            this.width = width;
            this.height = height;
            this.px = px;
        }

        public Argb(int width, int height) {
            this(width, height, new int[width * height]);
        }

        public int get(int x, int y) {
            // Pixel (x, y) sits at index y*width+x, with no bounds check beyond the array's own.
            return this.px[(y * this.width) + x];
        }
    }
}
