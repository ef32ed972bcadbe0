/*
 * Runs cipher and signature operations against the keys of one CryptoSettings. initialize swaps in
 * the caller's settings and reset restores empty ones, so after reset every operation fails until
 * initialize runs again. encrypt and decrypt share cipher(), which chooses GCM or plain IV
 * parameters. sign and verify share signature(), which can add PSS parameters. JDK security
 * exceptions are wrapped as CryptoException, carrying the JDK message and the original exception
 * as cause.
 */
package TordeRex;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Does the work of CipherWrapper with the JDK's javax.crypto and java.security.
 */
class CryptoProvider {
    /**
     * Starts with empty settings whose keys are null, so every operation throws until initialize
     * is called.
     */
    private CryptoSettings settings = new CryptoSettings();

    void initialize(CryptoSettings settings) throws CryptoException {
        if (settings == null) {
            throw new CryptoException("No crypto settings given.", null);
        }
        // The object itself is kept, not copied, so later changes to its key fields are seen by
        // this provider.
        this.settings = settings;
    }

    void reset() {
        this.settings = new CryptoSettings();
    }

    /**
     * With prefixIv the output starts with the IV's length (one byte) and the IV. A null iv lets
     * the cipher pick a random one where its mode needs one. A null provider takes the JDK default.
     */
    byte[] encrypt(byte[] input, boolean prefixIv, byte[] iv, String transformation, String provider) throws CryptoException {
        try {
            Cipher cipher = cipher(Cipher.ENCRYPT_MODE, iv, transformation, provider);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (prefixIv) {
                // A mode without an IV makes getIV return null, so a single zero length byte is
                // written. decrypt with ivPrefixed then finds the data at offset 1.
                byte[] used = cipher.getIV() == null ? new byte[0] : cipher.getIV();
                // write(int) keeps only the low byte, so the IV must be at most 255 bytes for
                // decrypt to read its length back. A 12-byte GCM IV writes the prefix 0x0C.
                out.write(used.length);
                out.writeBytes(used);
            }
            // In GCM mode the doFinal output also carries the authentication tag.
            out.writeBytes(cipher.doFinal(input));
            return out.toByteArray();
        } catch (GeneralSecurityException ex) {
            throw new CryptoException(ExceptionUtil.getMessage(ex), ex);
        }
    }

    /**
     * With ivPrefixed the IV is read from the input as encrypt wrote it, otherwise iv is used.
     */
    byte[] decrypt(byte[] input, boolean ivPrefixed, byte[] iv, String transformation, String provider) throws CryptoException {
        int start = 0;
        if (ivPrefixed) {
            // The input must hold at least the length byte, which is read unsigned. With a 12-byte
            // IV, start is 13 and the IV is bytes 1 to 12.
            start = 1 + (input[0] & 0xff);
            // The prefixed IV replaces the iv argument. A zero length prefix makes cipher()
            // initialise with the key alone.
            iv = Arrays.copyOfRange(input, 1, start);
        }
        try {
            // Only the bytes after the prefix are decrypted.
            return cipher(Cipher.DECRYPT_MODE, iv, transformation, provider).doFinal(input, start, input.length - start);
        } catch (GeneralSecurityException ex) {
            throw new CryptoException(ExceptionUtil.getMessage(ex), ex);
        }
    }

    /**
     * With pss the signature takes PSS parameters: pssDigest for the hash and MGF1, pssSaltLength.
     */
    byte[] sign(byte[] message, String algorithm, boolean pss, String pssDigest, int pssSaltLength) throws CryptoException {
        try {
            Signature signer = signature(algorithm, pss, pssDigest, pssSaltLength);
            // The private half of the key pair signs; with no key pair, need throws before any
            // signing starts.
            signer.initSign(need(this.settings.keyPair).getPrivate());
            signer.update(message);
            return signer.sign();
        } catch (GeneralSecurityException ex) {
            throw new CryptoException(ExceptionUtil.getMessage(ex), ex);
        }
    }

    /**
     * A malformed signature does not verify. With strict a mismatch throws instead of returning false.
     */
    boolean verify(byte[] message, String algorithm, byte[] signature, boolean pss, String pssDigest, int pssSaltLength, boolean strict) throws CryptoException {
        boolean valid;
        try {
            Signature verifier = signature(algorithm, pss, pssDigest, pssSaltLength);
            verifier.initVerify(need(this.settings.keyPair).getPublic());
            verifier.update(message);
            // A SignatureException from update or verify counts as an invalid signature instead of
            // an error.
            valid = verifier.verify(signature);
        } catch (SignatureException ex) {
            valid = false;
        } catch (GeneralSecurityException ex) {
            throw new CryptoException(ExceptionUtil.getMessage(ex), ex);
        }
        // strict only turns a false result into an exception; other security errors have already
        // thrown above.
        if (!valid && strict) {
            throw new CryptoException("The signature does not match the data.", null);
        }
        return valid;
    }

    private Cipher cipher(int mode, byte[] iv, String transformation, String provider) throws GeneralSecurityException, CryptoException {
        // A named provider that is not installed raises NoSuchProviderException, which the callers
        // wrap as CryptoException.
        Cipher cipher = provider == null ? Cipher.getInstance(transformation) : Cipher.getInstance(transformation, provider);
        // An empty iv is treated like null, and the cipher is initialised with the key alone.
        if (iv == null || iv.length == 0) {
            cipher.init(mode, need(this.settings.key));
        } else {
            // GCM is detected by looking for "/GCM/" in the upper-cased transformation.
            // "AES/gcm/NoPadding" gets a GCMParameterSpec with a 128-bit tag, while
            // "AES/CBC/PKCS5Padding" gets an IvParameterSpec.
            cipher.init(mode, need(this.settings.key), transformation.toUpperCase().contains("/GCM/") ? new GCMParameterSpec(128, iv) : new IvParameterSpec(iv));
        }
        return cipher;
    }

    private static Signature signature(String algorithm, boolean pss, String digest, int saltLength) throws GeneralSecurityException {
        Signature signature = Signature.getInstance(algorithm);
        if (pss) {
            // One digest names both the message hash and the MGF1 hash, and the trailer field is
            // the standard value 1; for example "SHA-256" with salt length 32.
            signature.setParameter(new PSSParameterSpec(digest, "MGF1", new MGF1ParameterSpec(digest), saltLength, PSSParameterSpec.TRAILER_FIELD_BC));
        }
        return signature;
    }

    /**
     * Generic, so it returns the key with its own type, SecretKey or KeyPair, after the null
     * check.
     */
    private static <K> K need(K key) throws CryptoException {
        if (key == null) {
            throw new CryptoException("The settings hold no key for this operation.", null);
        }
        return key;
    }
}
