/*
 * Parses a binary glTF 2.0 container into flat, unwelded triangle arrays for the cursor builder.
 * read checks the header, takes the JSON and BIN chunks, and refuses compressed geometry or
 * unlisted required extensions. run then parses materials and images and walks the scene's node
 * tree, multiplying each node's local transform into its parent's. For each mesh primitive it
 * decodes accessors through bufferViews and buffers, expands strips and fans into triangle lists,
 * and appends transformed vertices through add. Growing scratch arrays and the running vertexBase
 * are shared across all primitives, and run finally trims them into the Model.
 */
package space.maps.cursor;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Read a .glb (binary glTF 2.0) into flat triangle arrays. Node transforms
 * are baked in, and per-vertex attributes (position, normal, UV, color) are
 * kept together with the materials and the embedded images.
 *
 * Supported: mesh data (POSITION/NORMAL/TEXCOORD_n/COLOR_0; TRIANGLES/
 * TRIANGLE_STRIP/TRIANGLE_FAN modes), base color factor and texture
 * (baseColorTexture, optionally via EXT_texture_webp), emissive color and
 * alpha mode.
 */
final class GlbReader {
  /**
   * Little-endian value of the four header bytes that isGlb compares one by one; JSON and BIN are
   * the chunk-type tags that read compares against each chunk header.
   */
  static final int MAGIC = 0x46546C67; // 'glTF'
  static final int JSON = 0x4E4F534A;   // JSON chunk type
  static final int BIN = 0x004E4942;    // BIN chunk type
  /**
   * add checks this before each append; checkUnbacked also uses it to bound zero-filled accessors
   * to three times this count.
   */
  static final int MAX_TRIANGLES = 200_000;

  /** Required extensions that are accepted. Any other required extension
   *  is refused with an explanation instead of being decoded as-is. */
  private static final Set<String> KNOWN = new HashSet<>(Arrays.asList(
      "KHR_materials_unlit",
      "KHR_mesh_quantization",
      "KHR_texture_transform",
      "KHR_materials_emissive_strength",   // read: emissive boost
      "KHR_materials_specular",
      "KHR_materials_ior",
      "KHR_materials_clearcoat",
      "KHR_materials_sheen",
      "KHR_materials_transmission",
      "KHR_materials_volume",
      "KHR_materials_variants",
      "KHR_lights_punctual",
      "EXT_texture_webp"));                // read: WebP image source

  /**
   * Defaults are white opaque base, no emission and no texture; a fresh instance is also the
   * fallback material appended last to Model.materials.
   */
  final static class Material {
    /**
     * RGBA from baseColorFactor; material() forces alpha back to 1 when alphaMode is OPAQUE.
     */
    float[] base = {1f, 1f, 1f, 1f};
    float[] emissive = {0f, 0f, 0f};
    int image = -1; // index into Model.images, -1 = untextured
    int texCoord = 0; // UV set used to sample that image
    /**
     * True for any alphaMode other than OPAQUE, so MASK counts as well as BLEND.
     */
    boolean transparent;
    String name = "";
  }

  /** Flat triangle model: 9 position floats (= 3 vertices) and 3 vertex ids
   *  per triangle. Vertices are not welded. */
  final static class Model {
    /**
     * Positions match glTF material indices, followed by one trailing default; every value in m
     * indexes into this list.
     */
    final List<Material> materials = new ArrayList<>();
    /**
     * One entry per glTF image, in order; an entry is null when its source cannot be read, so
     * Material.image indices stay aligned.
     */
    final List<byte[]> images = new ArrayList<>();
    /**
     * p and n hold 9 floats per triangle (xyz of each corner, already in world space) and t holds
     * 6 (UV per corner); missing normals and UVs are stored as NaN.
     */
    float[] p, n, t;
    /**
     * RGBA per corner, 12 floats per triangle, all 1 when the primitive has no COLOR_0.
     */
    float[] c;
    /**
     * m holds one material index per triangle; v holds three source vertex ids per triangle,
     * offset past the vertices of earlier primitives.
     */
    int[] m, v;
    /**
     * Set once any primitive has NORMAL, even when other primitives lack it and carry NaN normals.
     */
    boolean normals;
    /**
     * vertices is the largest vertexBase plus the primitive's vertex count seen by add, so it
     * bounds the ids stored in v.
     */
    int tris, vertices;
  }

  private final JSONObject root;
  /**
   * Payload of the first BIN chunk as its own zero-based little-endian buffer, or null when the
   * file has none.
   */
  private final ByteBuffer bin;
  /**
   * Cache indexed by glTF buffer index and filled lazily by buffer(); a null entry has not been
   * resolved yet.
   */
  private final List<ByteBuffer> buffers = new ArrayList<>();
  private final Model out = new Model();
  /**
   * Scratch arrays start with room for 1024 triangles, using per-triangle strides 9, 9, 6, 12, 1
   * and 3. grow and run's copyOf calls rely on those same strides, so all three must change
   * together.
   */
  private float[] positions = new float[9 * 1024];
  private float[] normals = new float[9 * 1024];
  private float[] texCoords = new float[6 * 1024];
  private float[] colors = new float[12 * 1024];
  private int[] triangleMaterials = new int[1024];
  private int[] vertexIndices = new int[3 * 1024];
  /**
   * Source vertices in primitives already handled by mesh; added to each local id so ids from
   * different primitives do not collide.
   */
  private int vertexBase;
  /**
   * Node indices walked during this read. A node reached again from a second parent is skipped, so
   * it is drawn only once, under its first transform.
   */
  private final Set<Integer> visited = new HashSet<>();

  private GlbReader(JSONObject root, ByteBuffer bin) {
    this.root = root;
    this.bin = bin;
  }

  static boolean isGlb(byte[] bytes) {
    // Twenty bytes is the 12-byte file header plus one 8-byte chunk header.
    return bytes != null && bytes.length >= 20
        && bytes[0] == 0x67 && bytes[1] == 0x6C
        && bytes[2] == 0x54 && bytes[3] == 0x46;
  }

  static Model read(byte[] bytes) throws CursorBuild.Bad {
    if (!isGlb(bytes)) throw new CursorBuild.Bad("Это не модель GLB");
    // glTF binary fields are little-endian; the absolute getInt calls below leave the buffer
    // position untouched.
    ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    int version = b.getInt(4);
    if (version != 2) throw new CursorBuild.Bad(
        "Модель GLB не версии 2.0 — пересохраните её как glTF 2.0 (.glb)");
    // Clamping keeps chunk reads inside the array: a header claiming 5000 bytes on a 4000-byte
    // array stops the walk at 4000.
    int total = Math.min(b.getInt(8), bytes.length);
    JSONObject json = null;
    ByteBuffer bin = null;
    int p = 12;
    // Each chunk is a 4-byte length, a 4-byte type and a payload. Only the first JSON and the
    // first BIN chunk are kept; later duplicates and unknown types are stepped over.
    while (p + 8 <= total) {
      int len = b.getInt(p), type = b.getInt(p + 4);
      // The long cast stops p + 8 + len from wrapping negative when len is huge; a negative len is
      // rejected on its own.
      if (len < 0 || (long) p + 8 + len > total)
        throw new CursorBuild.Bad("Файл GLB повреждён (обрезан)");
      if (type == JSON && json == null) {
        try {
          // trim drops the trailing spaces that pad the JSON chunk to a 4-byte boundary.
          json = new JSONObject(new String(bytes, p + 8, len, StandardCharsets.UTF_8).trim());
        } catch (JSONException e) {
          throw new CursorBuild.Bad("Файл GLB повреждён: " + e.getMessage());
        }
      } else if (type == BIN && bin == null) {
        // slice makes the BIN payload start at index 0, so bufferView byteOffsets are relative to
        // the chunk; slice resets the byte order, so it is set again.
        bin = ByteBuffer.wrap(bytes, p + 8, len).slice().order(ByteOrder.LITTLE_ENDIAN);
      }
      p += 8 + len;
    }
    // A BIN chunk may be missing when every buffer is a data URI, but the JSON chunk is mandatory.
    if (json == null) throw new CursorBuild.Bad("В файле GLB нет описания сцены");

    // Compressed geometry (Draco/meshopt) and unknown required extensions
    // are refused with an explanation.
    JSONArray req = json.optJSONArray("extensionsRequired");
    // Only extensionsRequired is checked, so optional extensions pass. A name containing draco or
    // meshopt gets its own message before the general KNOWN test.
    if (req != null) for (int i = 0; i < req.length(); i++) {
      String e = req.optString(i);
      if (e.contains("draco") || e.contains("meshopt"))
        throw new CursorBuild.Bad("Модель сжата (" + e + ") — экспортируйте GLB без сжатия Draco/meshopt");
      if (!KNOWN.contains(e))
        throw new CursorBuild.Bad("Модель требует расширение " + e + ", которое курсор не поддерживает");
    }
    // Each call gets a fresh reader, because the reader holds per-file scratch arrays and visited
    // state.
    GlbReader r = new GlbReader(json, bin);
    try {
      r.run();
    } catch (JSONException | RuntimeException e) {
      if (e instanceof IndexOutOfBoundsException || e instanceof BufferUnderflowException)
        throw new CursorBuild.Bad("Файл GLB повреждён: данные сетки выходят за пределы файла");
      throw new CursorBuild.Bad("Не удалось прочитать модель: " + e.getMessage());
    }
    // Also reached when meshes exist but nothing drawable survives: only point or line modes, no
    // POSITION, or only out-of-range indices.
    if (r.out.tris == 0) throw new CursorBuild.Bad("В модели нет треугольников");
    return r.out;
  }

  private void run() throws JSONException, CursorBuild.Bad {
    // Materials are parsed before any mesh, because mesh reads material.texCoord and uses size() -
    // 1 as the default index.
    JSONArray materials = root.optJSONArray("materials");
    for (int i = 0; materials != null && i < materials.length(); i++)
      out.materials.add(material(materials.getJSONObject(i)));
    // Default material for primitives without one — appended last so the
    // material indices parsed above stay valid.
    out.materials.add(new Material());
    // Images are decoded eagerly, by index, whether or not a material refers to them.
    JSONArray images = root.optJSONArray("images");
    for (int i = 0; images != null && i < images.length(); i++)
      out.images.add(image(images.getJSONObject(i)));
    JSONArray nodes = root.optJSONArray("nodes");
    JSONArray scenes = root.optJSONArray("scenes");
    JSONArray roots = null;
    if (scenes != null && scenes.length() > 0) {
      // The scene index is clamped into range: scene 7 with 2 scenes uses scene 1, and -1 uses
      // scene 0.
      int index = root.optInt("scene", 0);
      roots = scenes.getJSONObject(Math.min(Math.max(0, index), scenes.length() - 1)).optJSONArray("nodes");
    }
    double[] identity = identity();
    // A chosen scene without a nodes list leaves roots null and falls through to the root-finding
    // branch.
    if (roots != null) {
      for (int i = 0; i < roots.length(); i++) node(nodes, roots.getInt(i), identity, 0);
    } else if (nodes != null) {
      // No scene list: start from every node that is not somebody's child,
      // so we never emit the same subtree twice (from its root and inside it).
      boolean[] child = new boolean[nodes.length()];
      for (int i = 0; i < nodes.length(); i++) {
        JSONArray kids = nodes.getJSONObject(i).optJSONArray("children");
        for (int k = 0; kids != null && k < kids.length(); k++) {
          int c = kids.getInt(k);
          // Out-of-range child indices are ignored here, as node() ignores them.
          if (c >= 0 && c < child.length) child[c] = true;
        }
      }
      // If every node is listed as a child, as in a pure cycle, no node is treated as a root and
      // nothing is drawn.
      for (int i = 0; i < nodes.length(); i++) if (!child[i]) node(nodes, i, identity, 0);
    } else {
      JSONArray meshes = root.optJSONArray("meshes");
      // Without nodes, each mesh is drawn once with the identity transform.
      for (int i = 0; meshes != null && i < meshes.length(); i++) mesh(i, identity);
    }
    // Trims each array to exactly tris entries; for example, 1500 triangles give p a length of
    // 13500.
    out.p = Arrays.copyOf(positions, out.tris * 9);
    out.n = Arrays.copyOf(normals, out.tris * 9);
    out.t = Arrays.copyOf(texCoords, out.tris * 6);
    out.c = Arrays.copyOf(colors, out.tris * 12);
    out.m = Arrays.copyOf(triangleMaterials, out.tris);
    out.v = Arrays.copyOf(vertexIndices, out.tris * 3);
  }

  private Material material(JSONObject m) {
    Material out = new Material();
    out.name = m.optString("name", "");
    JSONObject pbr = m.optJSONObject("pbrMetallicRoughness");
    if (pbr != null) {
      JSONArray base = pbr.optJSONArray("baseColorFactor");
      // At most four components are read; missing or non-numeric entries keep or take 1.
      for (int i = 0; base != null && i < 4 && i < base.length(); i++) out.base[i] = (float) base.optDouble(i, 1);
      JSONObject tex = pbr.optJSONObject("baseColorTexture");
      if (tex != null) {
        // textureImage turns the texture index into an image index, or -1 when there is none or it
        // is invalid.
        out.image = textureImage(tex.optInt("index", -1));
        out.texCoord = tex.optInt("texCoord", 0);
      }
    }
    JSONArray emissive = m.optJSONArray("emissiveFactor");
    JSONObject ext = m.optJSONObject("extensions");
    // Emissive strength scales emissiveFactor before clamping to 1: a factor of 0.5 with strength
    // 4 gives 1, while 0.2 with strength 4 gives 0.8.
    float boost = ext != null && ext.optJSONObject("KHR_materials_emissive_strength") != null
        ? (float) ext.optJSONObject("KHR_materials_emissive_strength").optDouble("emissiveStrength", 1) : 1;
    for (int i = 0; emissive != null && i < 3 && i < emissive.length(); i++)
      out.emissive[i] = (float) Math.min(1, emissive.optDouble(i, 0) * boost);
    out.transparent = !"OPAQUE".equals(m.optString("alphaMode", "OPAQUE"));
    if (!out.transparent) out.base[3] = 1; // opaque geometry ignores alpha
    return out;
  }

  /** Map a glTF texture index to its image index, honoring EXT_texture_webp. */
  private int textureImage(int tex) {
    // Gives -1 for a missing or out-of-range texture. The EXT_texture_webp source overrides the
    // core source, but the core source stays when the extension omits one; the result is not
    // checked against images here.
    JSONArray textures = root.optJSONArray("textures");
    if (textures == null || tex < 0 || tex >= textures.length()) return -1;
    JSONObject t = textures.optJSONObject(tex);
    if (t == null) return -1;
    int source = t.optInt("source", -1);
    JSONObject ext = t.optJSONObject("extensions");
    if (ext != null && ext.optJSONObject("EXT_texture_webp") != null)
      source = ext.optJSONObject("EXT_texture_webp").optInt("source", source);
    return source;
  }

  /** Image bytes from a bufferView or a (data-URI only) source. */
  private byte[] image(JSONObject i) {
    if (i.has("bufferView")) {
      ByteBuffer view = view(i.optInt("bufferView"));
      // view() slices to the view's byteLength, so remaining() is exactly the image size.
      byte[] bytes = new byte[view.remaining()];
      view.get(bytes);
      return bytes;
    }
    String uri = i.optString("uri", "");
    int comma = uri.indexOf(',');
    // Only base64 data URIs are decoded; a file URI or a non-base64 data URI gives null, leaving
    // the image slot empty.
    if (!uri.startsWith("data:") || !uri.contains(";base64") || comma <= 0) return null;
    try {
      return Base64.getDecoder().decode(uri.substring(comma + 1));
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  private ByteBuffer view(int index) {
    // Builds a zero-based window of byteLength bytes starting at byteOffset.
    JSONObject view = root.optJSONArray("bufferViews").optJSONObject(index);
    ByteBuffer source = buffer(view.optInt("buffer", 0));
    int offset = view.optInt("byteOffset", 0);
    int length = view.optInt("byteLength", 0);
    // duplicate keeps the cached buffer's position and limit unchanged. An offset or end beyond
    // capacity makes position or limit throw IllegalArgumentException, which read reports as Bad.
    ByteBuffer slice = source.duplicate().order(ByteOrder.LITTLE_ENDIAN);
    slice.position(offset);
    slice.limit(offset + length);
    // order is set again because slice() resets it to big-endian.
    return slice.slice().order(ByteOrder.LITTLE_ENDIAN);
  }

  private ByteBuffer buffer(int index) {
    while (buffers.size() <= index) buffers.add(null);
    ByteBuffer cached = buffers.get(index);
    if (cached != null) return cached;
    JSONObject desc = root.optJSONArray("buffers").optJSONObject(index);
    String uri = desc == null ? "" : desc.optString("uri", "");
    ByteBuffer out;
    // A buffer without a uri refers to the GLB's own BIN chunk.
    if (uri.isEmpty()) {
      if (bin == null) throw new IllegalStateException("в GLB нет двоичной части");
      out = bin;
    } else {
      // Only embedded data URIs are accepted; references to external files are refused.
      int comma = uri.indexOf(',');
      // Everything after the first comma is base64-decoded. A decoding failure throws
      // IllegalArgumentException, which read wraps.
      if (uri.startsWith("data:") && comma >= 0)
        out = ByteBuffer.wrap(Base64.getDecoder().decode(uri.substring(comma + 1))).order(ByteOrder.LITTLE_ENDIAN);
      else throw new IllegalStateException("модель ссылается на внешний файл " + uri + " — нужен единый файл .glb");
    }
    buffers.set(index, out);
    return out;
  }

  /**
   * Returns count * components floats, where components is the width the caller wants and source
   * is the accessor's own width. Extra components are dropped, so a VEC4 read as 3 keeps xyz, and
   * missing ones are padded.
   */
  private float[] floats(int accessorIndex, int components) throws CursorBuild.Bad {
    JSONObject accessor = root.optJSONArray("accessors").optJSONObject(accessorIndex);
    // Sparse accessors are not supported; refuse instead of reading only
    // their base data.
    if (accessor.has("sparse"))
      throw new CursorBuild.Bad("Модель использует разреженные данные (sparse) — пересохраните её без них");
    int count = accessor.optInt("count");
    int type = accessor.optInt("componentType");
    int source = components(accessor.optString("type"));
    boolean normalized = accessor.optBoolean("normalized", false);
    if (!accessor.has("bufferView")) { // spec: zero-filled
      // With no buffer to bound the count, checkUnbacked caps it before allocating.
      checkUnbacked(count);
      return new float[count * components];
    }
    JSONObject view = root.optJSONArray("bufferViews").optJSONObject(accessor.optInt("bufferView"));
    ByteBuffer data = view(accessor.optInt("bufferView"));
    int size = bytes(type), stride = view.optInt("byteStride", 0);
    // Stride 0 means tightly packed elements: a float VEC3 takes 12 bytes and an unsigned-short
    // VEC2 takes 4.
    if (stride == 0) stride = source * size;
    int base = accessor.optInt("byteOffset", 0);
    // Only the bytes actually read per element are checked. Example: count 100, stride 12, element
    // 12 and base 0 need 99 * 12 + 12 = 1200 bytes within the view.
    checkFits(count, base, stride, Math.min(components, source) * size, data);
    float[] out = new float[count * components];
    for (int i = 0; i < count; i++) {
      int at = base + i * stride;
      for (int c = 0; c < components; c++) {
        // Padding uses 1 for the fourth component and 0 otherwise, so a VEC3 COLOR_0 read as 4
        // gets alpha 1.
        if (c >= source) { out[i * components + c] = c == 3 ? 1 : 0; continue; }
        int o = at + c * size;
        out[i * components + c] = switch (type) {
          case 5126 -> data.getFloat(o);
          // KHR_mesh_quantization: normalized integers map to [-1,1]/[0,1];
          // unnormalized integers convert 1:1.
          case 5120 -> normalized ? Math.max(data.get(o) / 127f, -1f) : data.get(o);
          case 5121 -> (data.get(o) & 0xff) / (normalized ? 255f : 1f);
          case 5122 -> normalized ? Math.max(data.getShort(o) / 32767f, -1f) : data.getShort(o);
          case 5123 -> (data.getShort(o) & 0xffff) / (normalized ? 65535f : 1f);
          // The mask reads the 32 bits unsigned, so values above Integer.MAX_VALUE stay positive.
          case 5125 -> (float) (data.getInt(o) & 0xffffffffL); // unsigned 32-bit
          default -> throw new CursorBuild.Bad("Неизвестный тип данных в модели: " + type);
        };
      }
    }
    return out;
  }

  private int[] ints(int accessorIndex) throws CursorBuild.Bad {
    // Reads a scalar index accessor with the same sparse, unbacked and bounds rules as floats.
    JSONObject accessor = root.optJSONArray("accessors").optJSONObject(accessorIndex);
    if (accessor.has("sparse"))
      throw new CursorBuild.Bad("Модель использует разреженные данные (sparse) — пересохраните её без них");
    int count = accessor.optInt("count"), type = accessor.optInt("componentType");
    if (!accessor.has("bufferView")) {
      checkUnbacked(count);
      return new int[count];
    }
    JSONObject view = root.optJSONArray("bufferViews").optJSONObject(accessor.optInt("bufferView"));
    ByteBuffer data = view(accessor.optInt("bufferView"));
    int stride = view.optInt("byteStride", 0);
    if (stride == 0) stride = bytes(type);
    int base = accessor.optInt("byteOffset", 0);
    checkFits(count, base, stride, bytes(type), data);
    int[] out = new int[count];
    for (int i = 0; i < count; i++) {
      int o = base + i * stride;
      // Bytes and shorts are zero-extended. Any other type reads 4 bytes as a signed int, so an
      // index above Integer.MAX_VALUE turns negative and mesh drops that triangle.
      out[i] = type == 5121 ? data.get(o) & 0xff
          : type == 5123 ? data.getShort(o) & 0xffff : data.getInt(o);
    }
    return out;
  }

  /** Refuse an accessor whose elements would reach past the end of its view. */
  private static void checkFits(int count, int base, int stride, int element, ByteBuffer data) throws CursorBuild.Bad {
    // The long arithmetic on count - 1 avoids overflow; a count of 0 passes whatever base is.
    if (count < 0 || base < 0 || stride < 0
        || count > 0 && (long) base + (long) (count - 1) * stride + element > data.limit())
      throw new CursorBuild.Bad("Файл GLB повреждён: данные сетки выходят за пределы файла");
  }

  /** A zero-filled accessor can never feed more vertices than the triangle limit allows. */
  private static void checkUnbacked(int count) throws CursorBuild.Bad {
    // With MAX_TRIANGLES at 200000, counts up to 600000 are accepted.
    if (count < 0 || count > MAX_TRIANGLES * 3)
      throw new CursorBuild.Bad("Файл GLB повреждён: данные сетки выходят за пределы файла");
  }

  private static int components(String type) {
    // Any other type string, including MAT2 and MAT3, counts as 1 component.
    return switch (type) { case "SCALAR" -> 1; case "VEC2" -> 2; case "VEC3" -> 3; case "VEC4" -> 4; case "MAT4" -> 16; default -> 1; };
  }

  private static int bytes(int type) {
    // Everything except the byte and short types is read as 4 bytes, including 5126 float and 5125
    // unsigned int.
    return type == 5120 || type == 5121 ? 1 : type == 5122 || type == 5123 ? 2 : 4;
  }

  private void node(JSONArray nodes, int index, double[] parent, int depth) throws JSONException, CursorBuild.Bad {
    // Each node is walked once, so a cycle or a child listed twice in children lists ends there.
    // Out-of-range indices are ignored without an error.
    if (nodes == null || index < 0 || index >= nodes.length() || depth > 64 || !visited.add(index)) return;
    JSONObject node = nodes.getJSONObject(index);
    // parent times local, so the node's own transform applies to vertices before its ancestors'
    // transforms.
    double[] world = mul(parent, local(node));
    if (node.has("mesh")) mesh(node.getInt("mesh"), world);
    JSONArray children = node.optJSONArray("children");
    for (int i = 0; children != null && i < children.length(); i++)
      node(nodes, children.getInt(i), world, depth + 1);
  }

  private void mesh(int index, double[] matrix) throws JSONException, CursorBuild.Bad {
    JSONArray meshes = root.optJSONArray("meshes");
    if (meshes == null || index < 0 || index >= meshes.length()) return;
    JSONArray primitives = meshes.getJSONObject(index).optJSONArray("primitives");
    // The normal matrix and determinant depend only on the node transform, so they are computed
    // once per mesh.
    double[] normalMatrix = normalMatrix(matrix);
    // A negative determinant mirrors the geometry and reverses triangle order; swapping the second
    // and third corners restores it.
    boolean flip = det3(matrix) < 0; // mirrored node: flip winding back
    for (int p = 0; primitives != null && p < primitives.length(); p++) {
      JSONObject primitive = primitives.getJSONObject(p);
      int mode = primitive.optInt("mode", 4);
      if (mode != 4 && mode != 5 && mode != 6) continue; // line/point modes can't show as a triangle mesh
      JSONObject attr = primitive.optJSONObject("attributes");
      if (attr == null || !attr.has("POSITION")) continue;
      JSONObject ext = primitive.optJSONObject("extensions");
      if (ext != null && (ext.has("KHR_draco_mesh_compression") || ext.has("EXT_meshopt_compression")))
        throw new CursorBuild.Bad("Модель сжата Draco/meshopt — экспортируйте GLB без сжатия");
      // A primitive without a material, or with an out-of-range one, uses the default Material
      // appended last.
      int materialIndex = primitive.has("material")
          ? primitive.optInt("material") : out.materials.size() - 1;
      if (materialIndex < 0 || materialIndex >= out.materials.size()) materialIndex = out.materials.size() - 1;
      Material material = out.materials.get(materialIndex);
      float[] position = floats(attr.getInt("POSITION"), 3);
      float[] normal = attr.has("NORMAL") ? floats(attr.getInt("NORMAL"), 3) : null;
      // Only the UV set this material samples is read.
      String uvAttribute = "TEXCOORD_" + material.texCoord;
      float[] uv = attr.has(uvAttribute) ? floats(attr.getInt(uvAttribute), 2) : null;
      float[] color = attr.has("COLOR_0") ? floats(attr.getInt("COLOR_0"), 4) : null;
      // Other attributes are indexed by the same source id. A shorter NORMAL, UV or COLOR array
      // throws IndexOutOfBoundsException in add, which read reports as corrupt data.
      int vertexCount = position.length / 3;
      int[] indices;
      if (primitive.has("indices")) {
        indices = ints(primitive.getInt("indices"));
      } else {
        // Non-indexed primitive: vertices are used in order.
        indices = new int[vertexCount];
        for (int i = 0; i < vertexCount; i++) indices[i] = i;
      }
      // Converts the index list for the primitive's mode into a plain triangle list.
      int[] local = triangles(indices, mode);
      if (normal != null) out.normals = true;
      // Leftover indices beyond the last full triple are ignored.
      for (int i = 0; i + 2 < local.length; i += 3) {
        int a = local[i], b = flip ? local[i + 2] : local[i + 1], c = flip ? local[i + 1] : local[i + 2];
        // Indices outside POSITION's range skip only that triangle.
        if (a >= vertexCount || b >= vertexCount || c >= vertexCount || a < 0 || b < 0 || c < 0) continue;
        add(matrix, normalMatrix, position, normal, uv, color, materialIndex, a, b, c);
      }
      // Advanced by the primitive's full vertex count, even when none of its triangles were kept.
      vertexBase += vertexCount;
    }
  }

  private static int[] triangles(int[] indices, int mode) {
    // A strip or fan of n indices yields n - 2 triangles. The strip 0,1,2,3 gives (0,1,2) and
    // (1,3,2), while the fan 0,1,2,3 gives (0,1,2) and (0,2,3).
    if (mode == 4) return indices;
    int tris = Math.max(0, indices.length - 2);
    int[] out = new int[tris * 3];
    for (int i = 0; i < tris; i++) {
      if (mode == 5) { // triangle strip: winding alternates every odd triangle
        boolean odd = (i & 1) == 1;
        out[i * 3] = indices[i];
        out[i * 3 + 1] = odd ? indices[i + 2] : indices[i + 1];
        out[i * 3 + 2] = odd ? indices[i + 1] : indices[i + 2];
      } else { // fan around the first vertex
        out[i * 3] = indices[0];
        out[i * 3 + 1] = indices[i + 1];
        out[i * 3 + 2] = indices[i + 2];
      }
    }
    return out;
  }

  private void add(double[] matrix, double[] normalMatrix, float[] position, float[] normal,
      float[] uv, float[] color, int materialIndex, int... vertices) throws CursorBuild.Bad {
    // Writes one triangle at index out.tris, then increments it. vertices holds exactly three
    // source ids.
    int triangle = out.tris;
    // Checked before writing, so at most MAX_TRIANGLES triangles are stored.
    if (triangle >= MAX_TRIANGLES)
      throw new CursorBuild.Bad("Слишком сложная модель: больше 200000 треугольников. Упростите её (Decimate в Blender)");
    // A single grow suffices because each call adds only one triangle.
    if (triangle >= triangleMaterials.length) grow();
    for (int v = 0; v < 3; v++) {
      int source = vertices[v];
      int p = triangle * 9 + v * 3;
      double x = position[source * 3], y = position[source * 3 + 1], z = position[source * 3 + 2];
      // Column-major layout, with indices 12 to 14 holding the translation.
      positions[p] = (float) (matrix[0] * x + matrix[4] * y + matrix[8] * z + matrix[12]);
      positions[p + 1] = (float) (matrix[1] * x + matrix[5] * y + matrix[9] * z + matrix[13]);
      positions[p + 2] = (float) (matrix[2] * x + matrix[6] * y + matrix[10] * z + matrix[14]);
      if (normal != null) {
        // Inverse-transpose for non-uniform scale, then renormalize.
        double nx = normal[source * 3], ny = normal[source * 3 + 1], nz = normal[source * 3 + 2];
        double tx = normalMatrix[0] * nx + normalMatrix[3] * ny + normalMatrix[6] * nz;
        double ty = normalMatrix[1] * nx + normalMatrix[4] * ny + normalMatrix[7] * nz;
        double tz = normalMatrix[2] * nx + normalMatrix[5] * ny + normalMatrix[8] * nz;
        double len = Math.sqrt(tx * tx + ty * ty + tz * tz);
        // A zero-length normal stays the zero vector instead of becoming NaN.
        if (len < 1e-12) len = 1;
        normals[p] = (float) (tx / len); normals[p + 1] = (float) (ty / len); normals[p + 2] = (float) (tz / len);
      } else {
        normals[p] = Float.NaN; // NaN marks a missing normal
        normals[p + 1] = Float.NaN;
        normals[p + 2] = Float.NaN;
      }
      int t = triangle * 6 + v * 2;
      if (uv != null) {
        texCoords[t] = uv[source * 2];
        texCoords[t + 1] = uv[source * 2 + 1];
      } else texCoords[t] = texCoords[t + 1] = Float.NaN;
      int c = triangle * 12 + v * 4;
      if (color != null) {
        colors[c] = color[source * 4]; colors[c + 1] = color[source * 4 + 1];
        colors[c + 2] = color[source * 4 + 2]; colors[c + 3] = color[source * 4 + 3];
      } else {
        // Without COLOR_0 every corner is opaque white.
        colors[c] = colors[c + 1] = colors[c + 2] = colors[c + 3] = 1;
      }
      // Source vertex id, counted across all primitives read so far.
      vertexIndices[triangle * 3 + v] = vertexBase + source;
    }
    triangleMaterials[triangle] = materialIndex;
    out.tris++;
    // Only primitives that added at least one triangle update this count.
    out.vertices = Math.max(out.vertices, vertexBase + position.length / 3);
  }

  private void grow() {
    // Doubling keeps every array in step: 1024 triangles become 2048, so positions grows to 18432
    // floats.
    int capacity = triangleMaterials.length * 2;
    positions = Arrays.copyOf(positions, capacity * 9);
    normals = Arrays.copyOf(normals, capacity * 9);
    texCoords = Arrays.copyOf(texCoords, capacity * 6);
    colors = Arrays.copyOf(colors, capacity * 12);
    triangleMaterials = Arrays.copyOf(triangleMaterials, capacity);
    vertexIndices = Arrays.copyOf(vertexIndices, capacity * 3);
  }

  static double[] identity() { double[] m = new double[16]; m[0] = m[5] = m[10] = m[15] = 1; return m; }
  static double[] mul(double[] a, double[] b) {
    double[] r = new double[16];
    // Column-major product: r[row, c] is the sum of a[row, k] * b[k, c].
    for (int c = 0; c < 4; c++) for (int row = 0; row < 4; row++) {
      double sum = 0;
      for (int k = 0; k < 4; k++) sum += a[k * 4 + row] * b[c * 4 + k];
      r[c * 4 + row] = sum;
    }
    return r;
  }
  private static double[] local(JSONObject node) {
    JSONArray m = node.optJSONArray("matrix");
    // A 16-entry matrix is used as given; a non-numeric entry falls back to identity, since i % 5
    // == 0 picks out 0, 5, 10 and 15.
    if (m != null && m.length() == 16) { double[] r = new double[16]; for (int i = 0; i < 16; i++) r[i] = m.optDouble(i, i % 5 == 0 ? 1 : 0); return r; }
    JSONArray t = node.optJSONArray("translation"), q = node.optJSONArray("rotation"), s = node.optJSONArray("scale");
    double tx = t == null ? 0 : t.optDouble(0, 0), ty = t == null ? 0 : t.optDouble(1, 0), tz = t == null ? 0 : t.optDouble(2, 0);
    double x = q == null ? 0 : q.optDouble(0, 0), y = q == null ? 0 : q.optDouble(1, 0), z = q == null ? 0 : q.optDouble(2, 0), w = q == null ? 1 : q.optDouble(3, 1);
    double sx = s == null ? 1 : s.optDouble(0, 1), sy = s == null ? 1 : s.optDouble(1, 1), sz = s == null ? 1 : s.optDouble(2, 1);
    // Normalizing stops a non-unit quaternion from adding scale; an all-zero quaternion is left
    // alone, leaving only the scale on the diagonal.
    double n = Math.sqrt(x * x + y * y + z * z + w * w); if (n > 1e-12) { x /= n; y /= n; z /= n; w /= n; }
    double[] r = new double[16];
    // scale first, then rotate, then translate: M = T * R * S (column-major)
    r[0] = (1 - 2 * (y * y + z * z)) * sx; r[1] = (2 * (x * y + z * w)) * sx; r[2] = (2 * (x * z - y * w)) * sx;
    r[4] = (2 * (x * y - z * w)) * sy; r[5] = (1 - 2 * (x * x + z * z)) * sy; r[6] = (2 * (y * z + x * w)) * sy;
    r[8] = (2 * (x * z + y * w)) * sz; r[9] = (2 * (y * z - x * w)) * sz; r[10] = (1 - 2 * (x * x + y * y)) * sz;
    r[12] = tx; r[13] = ty; r[14] = tz; r[15] = 1;
    return r;
  }
  private static double det3(double[] m) {
    // Determinant of the upper 3x3 block; mesh uses only its sign.
    return m[0] * (m[5] * m[10] - m[9] * m[6])
        - m[4] * (m[1] * m[10] - m[9] * m[2])
        + m[8] * (m[1] * m[6] - m[5] * m[2]);
  }
  /** Inverse-transpose of the upper-3x3 (column-major). */
  private static double[] normalMatrix(double[] m) {
    // Letters a to i are the 3x3 block in row order, read out of column-major storage.
    double a = m[0], b = m[4], c = m[8], d = m[1], e = m[5], f = m[9], g = m[2], h = m[6], i = m[10];
    double c00 = e * i - f * h, c01 = -(d * i - f * g), c02 = d * h - e * g;
    double c10 = -(b * i - c * h), c11 = a * i - c * g, c12 = -(a * h - b * g);
    double c20 = b * f - c * e, c21 = -(a * f - c * d), c22 = a * e - b * d;
    double det = a * c00 + b * c01 + c * c02;
    // A singular block keeps the cofactors undivided instead of dividing by zero; add renormalizes
    // the results anyway.
    if (Math.abs(det) < 1e-30) det = 1;
    // Cofactors over det give the inverse-transpose. The layout lets add compute its x component
    // from entries 0, 3 and 6, which is c00, c01 and c02 over det.
    return new double[]{c00 / det, c10 / det, c20 / det, c01 / det, c11 / det, c21 / det, c02 / det, c12 / det, c22 / det};
  }
}
