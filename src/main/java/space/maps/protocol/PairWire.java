/*
 * Pairs the phone with the head unit by the 4-digit code the head unit shows. Each side sends a
 * fresh EC P-256 public key; the key is SHA-256 over the code, both public keys (the phone's
 * first) and the ECDH secret, so both sides get the same key only when both used the same code.
 * Each side then proves the key with an HMAC, and a wrong code ends both sides with IOException.
 */
package space.maps.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.KeyAgreement;

/** Сопряжение по коду с экрана ГУ. */
public final class PairWire {
    private PairWire() {}

    /** Начало канала координат; ГУ повторяет его, подтверждая сеанс. */
    public static final int MAGIC = 0x53505033;
    private static final String UNIT = "SpaceMaps-pair-unit", PHONE = "SpaceMaps-pair-phone";

    public static byte[] exchange(DataInputStream in, DataOutputStream out, String code, boolean server)
            throws IOException {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair own = generator.generateKeyPair();
            byte[] mine = own.getPublic().getEncoded();
            out.writeShort(mine.length);
            out.write(mine);
            out.flush();
            byte[] theirs = new byte[in.readUnsignedShort()];
            in.readFully(theirs);
            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(own.getPrivate());
            agreement.doPhase(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(theirs)), true);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update("SpaceMaps-pair-v3\0".getBytes(StandardCharsets.US_ASCII));
            digest.update(code.getBytes(StandardCharsets.UTF_8));
            digest.update(server ? theirs : mine);
            digest.update(server ? mine : theirs);
            digest.update(agreement.generateSecret());
            byte[] key = digest.digest();
            out.write(LocationWire.proof(key, server ? UNIT : PHONE, mine));
            out.flush();
            byte[] claimed = new byte[32];
            in.readFully(claimed);
            if (!MessageDigest.isEqual(claimed, LocationWire.proof(key, server ? PHONE : UNIT, theirs)))
                throw new IOException("Код не подошёл");
            return key;
        } catch (GeneralSecurityException e) {
            throw new IOException("Сопряжение: " + e.getMessage(), e);
        }
    }

    /** Строка для хранения ключа (paired_key_v3); LocationWire.key читает её обратно. */
    public static String encode(byte[] key) {
        return Base64.getEncoder().encodeToString(key);
    }
}
