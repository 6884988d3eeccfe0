/*
 * Exercises CursorBuild.build under Robolectric on pictures and on binary glTF models. The PNGs
 * come from the app's own encoder, and the GLB is a hand-packed single triangle. A picture must
 * become a two-triangle flat model whose preview turns with the angle. A model must be scaled and
 * turned with its measured sizes, and a node cycle must count its mesh once. Text, compressed,
 * truncated and oversized inputs must be refused with a Bad whose message names the reason.
 */
package space.maps.cursor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CursorBuildTest {
    /** A PNG of {@code width}×{@code height} opaque red pixels, made by the app's own encoder. */
    static byte[] png(int width, int height) {
        Images.Argb image = new Images.Argb(width, height);
        Arrays.fill(image.px, 0xFFFF0000);
        return AndroidImages.INSTANCE.png(image);
    }

    /** One triangle, 1 wide (x) and 2 long (z), with {@code required} as its required extensions
     *  and {@code nodes} as its node list, the scene starting at node 0. */
    static byte[] glb(String required, String nodes) {
        ByteBuffer bin = ByteBuffer.allocate(36).order(ByteOrder.LITTLE_ENDIAN);
        // Nine floats make three XYZ vertices: (0,0,0), (1,0,0) and (0,0.5,2). The extents are
        // therefore 1 in x, 0.5 in y and 2 in z, and together they fill the 36 bytes.
        bin.putFloat(0).putFloat(0).putFloat(0).putFloat(1).putFloat(0).putFloat(0).putFloat(0).putFloat(0.5f).putFloat(2);
        String json = "{\"asset\":{\"version\":\"2.0\"},\"extensionsRequired\":[" + required + "],"
                + "\"buffers\":[{\"byteLength\":36}],\"bufferViews\":[{\"buffer\":0,\"byteLength\":36}],"
                + "\"accessors\":[{\"bufferView\":0,\"componentType\":5126,\"count\":3,\"type\":\"VEC3\"}],"
                + "\"meshes\":[{\"primitives\":[{\"attributes\":{\"POSITION\":0}}]}],"
                + "\"nodes\":" + nodes + ",\"scenes\":[{\"nodes\":[0]}]}";
        return CursorBuild.pack(json.getBytes(StandardCharsets.UTF_8), bin.array());
    }

    static final String MESH = "[{\"mesh\":0}]";

    @Test public void pictureBecomesAFlatQuadTurnedByQuarters() throws CursorBuild.Bad {
        CursorBuild.Result flat = CursorBuild.build(png(64, 32), 1f, 0, AndroidImages.INSTANCE);
        assertFalse(flat.model);
        assertEquals(2, flat.triangles);
        assertTrue(CursorBuild.isGlb(flat.glb));
        // On the unturned 64×32 picture the probe at (10,128) is opaque.
        assertEquals(0xFF, flat.snippet.get(10, 128) >>> 24);
        CursorBuild.Result turned = CursorBuild.build(png(64, 32), 1f, 90, AndroidImages.INSTANCE);
        // After a 90-degree turn that probe is transparent and the mirrored probe at (128,10) is
        // opaque, so the picture's footprint has rotated.
        assertEquals(0, turned.snippet.get(10, 128) >>> 24);
        assertEquals(0xFF, turned.snippet.get(128, 10) >>> 24);
    }

    @Test public void glbModelIsScaledToItsLengthAndTurned() throws CursorBuild.Bad {
        CursorBuild.Result model = CursorBuild.build(glb("", MESH), 1f, 0, AndroidImages.INSTANCE);
        assertTrue(model.model);
        assertEquals(1, model.triangles);
        // The 1 × 0.5 × 2 mesh comes out as 35 × 17.5 × 70. That keeps the 1 : 0.5 : 2
        // proportions, with z taken as length.
        assertEquals(35f, model.width, 0.01f);
        assertEquals(70f, model.length, 0.01f);
        assertEquals(17.5f, model.height, 0.01f);
        CursorBuild.Result turned = CursorBuild.build(glb("", MESH), 1f, 90, AndroidImages.INSTANCE);
        // A 90-degree turn swaps width and length.
        assertEquals(70f, turned.width, 0.01f);
        assertEquals(35f, turned.length, 0.01f);
        assertTrue(CursorBuild.isGlb(turned.glb));
        // A node listed again among its own children is walked once.
        String cycle = "[{\"children\":[0,0,1]},{\"mesh\":0}]";
        assertEquals(1, CursorBuild.build(glb("", cycle), 1f, 0, AndroidImages.INSTANCE).triangles);
    }

    @Test public void refusesWhatItCannotBuild() {
        byte[] cut = glb("", MESH);
        // Offset 12 holds the first chunk's length in the GLB layout. Setting it to 100000 claims
        // more bytes than the file holds.
        ByteBuffer.wrap(cut).order(ByteOrder.LITTLE_ENDIAN).putInt(12, 100_000);
        byte[] huge = glb("", MESH);
        // A length near Integer.MAX_VALUE would overflow an int when added to an offset. It must
        // still be reported as damaged.
        ByteBuffer.wrap(huge).order(ByteOrder.LITTLE_ENDIAN).putInt(12, Integer.MAX_VALUE - 7);
        Object[][] cases = {{"text", "speedcam;1;2".getBytes(StandardCharsets.UTF_8), "Это не картинка"},
                {"draco", glb("\"KHR_draco_mesh_compression\"", MESH), "Модель сжата"},
                {"cut", cut, "повреждён"}, {"huge", huge, "повреждён"}};
        // Every case must throw Bad, and fail names the case that did not. The message must
        // contain the expected fragment.
        for (Object[] c : cases) {
            try {
                CursorBuild.build((byte[]) c[1], 1f, 0, AndroidImages.INSTANCE);
                fail((String) c[0]);
            } catch (CursorBuild.Bad bad) {
                assertTrue(bad.getMessage(), bad.getMessage().contains((String) c[2]));
            }
        }
    }
}
