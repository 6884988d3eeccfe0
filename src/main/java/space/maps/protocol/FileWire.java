/*
 * Frames a file-transfer stream with AES-GCM. sessionKey derives a 16-byte key from a shared
 * secret and a context. write and read each move one frame: a 4-byte length, a fresh 12-byte
 * nonce, then ciphertext with a 16-byte tag. The context, frame kind and sequence number are bound
 * in as associated data, so a frame opens only if both sides agree on them. writeJson and readJson
 * carry control objects over the same frames, while safeName and Digest serve the file side with a
 * bare display name and a running SHA-256 plus byte count.
 */
package space.maps.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/** Зашифрованный канал передачи файлов: служебный JSON и данные в кадрах AES-GCM. */
public final class FileWire {
    private FileWire() {}

    public static final UUID UUID_FILES = UUID.fromString("6d1f0b5e-3c2a-4e8f-9b7d-5a4c3e2f1d0b");
    public static final int MAGIC = 0x53504631;
    public static final int VERSION = 1;

    public static final int HEADER = 0x14, DATA = 0x15, RESULT = 0x16;
    public static final int OK = 0, NOT_PAIRED = 2, BUSY = 3;
    public static final int CHUNK = 32 * 1024;
    /** Жёсткий лимит размера одного файла. */
    public static final long MAX_ITEM = 160L * 1024 * 1024;

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Hashes a fixed NUL-terminated label, the secret and the context with SHA-256, then keeps the
     * first 16 bytes as an AES-128 key.
     */
    public static byte[] sessionKey(byte[] sharedSecret, byte[] context) {
        try {
            MessageDigest d = MessageDigest.getInstance("SHA-256");
            d.update("SpaceMaps-files-v1\0".getBytes(StandardCharsets.US_ASCII));
            d.update(sharedSecret);
            d.update(context);
            return Arrays.copyOf(d.digest(), 16);
        } catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    /** AAD кадра: контекст, тип кадра и номер кадра (big-endian). */
    private static byte[] aad(byte[] context, int kind, long seq) {
        // For a 16-byte context the result is 25 bytes: the context, one kind byte, then seq in
        // eight bytes most significant first, so seq 1 ends in 0x01.
        byte[] a = new byte[context.length + 9];
        System.arraycopy(context, 0, a, 0, context.length);
        a[context.length] = (byte)kind;
        for (int i = 0; i < 8; i++) a[context.length + 1 + i] = (byte)(seq >>> (56 - 8 * i));
        return a;
    }

    public static void write(DataOutputStream out, byte[] key, byte[] context, int kind,
                             long seq, byte[] buf, int off, int len) throws IOException {
        try {
            byte[] nonce = new byte[12];
            // Each frame draws a new random nonce, since GCM must not reuse a nonce under the same
            // key.
            RANDOM.nextBytes(nonce);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(128, nonce));
            cipher.updateAAD(aad(context, kind, seq));
            byte[] sealed = cipher.doFinal(buf, off, len);
            // The length prefix counts the nonce plus ciphertext and tag, so an empty payload
            // gives 28.
            out.writeInt(12 + sealed.length);
            out.write(nonce); out.write(sealed);
        } catch (GeneralSecurityException e) { throw new IOException("шифрование: " + e.getMessage()); }
    }

    public static byte[] read(DataInputStream in, byte[] key, byte[] context, int kind,
                              long seq, int maxContent) throws IOException {
        int total = in.readInt();
        // The smallest valid frame is a 12-byte nonce plus a 16-byte tag. The upper bound stops a
        // bad length prefix from allocating more than maxContent plus 28 bytes.
        if (total < 12 + 16 || total > maxContent + 12 + 16)
            throw new IOException("Размер кадра");
        byte[] sealed = new byte[total];
        in.readFully(sealed);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(128, sealed, 0, 12));
            cipher.updateAAD(aad(context, kind, seq));
            // A wrong key, context, kind or seq, or any altered byte, makes doFinal throw, and
            // that surfaces as an IOException.
            return cipher.doFinal(sealed, 12, total - 12);
        } catch (GeneralSecurityException e) {
            throw new IOException("Кадр не прошёл проверку подлинности");
        }
    }

    public static void writeJson(DataOutputStream out, byte[] key, byte[] context, int kind,
                                 long seq, JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        write(out, key, context, kind, seq, bytes, 0, bytes.length);
        // Flushed so the peer can read the control object before further data follows.
        out.flush();
    }

    public static JSONObject readJson(DataInputStream in, byte[] key, byte[] context, int kind,
                                      long seq) throws IOException {
        try {
            // Control objects are limited to 16 KiB of plaintext.
            return new JSONObject(new String(read(in, key, context, kind, seq, 16 * 1024),
                    StandardCharsets.UTF_8));
        } catch (JSONException e) { throw new IOException("Заголовок пакета"); }
    }

    public static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) s.append(String.format("%02x", b & 0xff));
        return s.toString();
    }

    /** Имя для каталога: никаких путей, управляющих символов или скрытых суффиксов. */
    public static String safeName(String name) {
        if (name == null) return "";
        // Backslashes are treated as separators, so only the last path component of either style
        // survives; for example a\b/c.txt becomes c.txt.
        String base = name.replace('\\', '/');
        int slash = base.lastIndexOf('/');
        if (slash >= 0) base = base.substring(slash + 1);
        base = base.replaceAll("[\\x00-\\x1f]", "").trim();
        // Overlong names keep their last 80 characters, which preserves the extension.
        return base.length() > 80 ? base.substring(base.length() - 80) : base;
    }

    public static final class Digest {
        final MessageDigest md;
        public long size;
        public Digest() {
            try { md = MessageDigest.getInstance("SHA-256"); }
            catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
        }
        public void update(byte[] b, int off, int len) { md.update(b, off, len); size += len; }
        /**
         * MessageDigest.digest resets the hash, so call this once, after the last update.
         */
        public String hex() { return FileWire.hex(md.digest()); }
    }
}
