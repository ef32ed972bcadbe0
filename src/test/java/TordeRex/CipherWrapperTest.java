/*
 * Round-trip and tamper tests for CipherWrapper, using AES and RSA keys freshly generated for each
 * test. The first test encrypts and decrypts DATA twice, once under CBC with the flag true and no
 * IV, and once under GCM with the flag false and a caller-supplied 12-byte IV. The second test
 * signs with RSASSA-PSS and checks that verify accepts the signature, rejects changed data or a
 * changed signature, and throws when its last flag is true.
 */
package TordeRex;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;

import javax.crypto.KeyGenerator;

import org.junit.jupiter.api.Test;

class CipherWrapperTest {
    private static final byte[] DATA = "sheet 42, row 7".getBytes(StandardCharsets.UTF_8);

    private static CipherWrapper wrapper() throws Exception {
        CryptoSettings settings = new CryptoSettings();
        // Both keys are generated at run time, so no stored key material is involved.
        settings.key = KeyGenerator.getInstance("AES").generateKey();
        settings.keyPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        CipherWrapper wrapper = new CipherWrapper();
        wrapper.initialize(settings);
        return wrapper;
    }

    @Test
    void decryptGivesBackWhatEncryptProduced() throws Exception {
        CipherWrapper wrapper = wrapper();
        String cbc = "AES/CBC/PKCS5Padding";
        byte[] sealed = wrapper.encrypt(DATA, true, null, cbc, null);
        // Each decrypt call must repeat the flag, IV and transformation that its encrypt call
        // used.
        assertArrayEquals(DATA, wrapper.decrypt(sealed, true, null, cbc, null));

        byte[] iv = new byte[12];
        String gcm = "AES/GCM/NoPadding";
        byte[] bare = wrapper.encrypt(DATA, false, iv, gcm, null);
        assertArrayEquals(DATA, wrapper.decrypt(bare, false, iv, gcm, null));
    }

    @Test
    void alteredDataOrSignatureDoesNotVerify() throws Exception {
        CipherWrapper wrapper = wrapper();
        byte[] signature = wrapper.sign(DATA, "RSASSA-PSS", true, "SHA-256", 32);
        assertTrue(wrapper.verify(signature, DATA, "RSASSA-PSS", true, "SHA-256", 32, false));

        byte[] data = DATA.clone();
        // Flipping one bit of the first data byte must make verify return false rather than throw.
        data[0] ^= 1;
        assertFalse(wrapper.verify(signature, data, "RSASSA-PSS", true, "SHA-256", 32, false));
        byte[] altered = signature.clone();
        altered[5] ^= 1;
        assertFalse(wrapper.verify(altered, DATA, "RSASSA-PSS", true, "SHA-256", 32, false));
        // The same altered signature with the last argument set to true makes verify throw
        // CryptoException instead of returning false.
        assertThrows(CryptoException.class, () -> wrapper.verify(altered, DATA, "RSASSA-PSS", true, "SHA-256", 32, true));
    }
}
