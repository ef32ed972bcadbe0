package TordeRex;

/**
 * Symmetric encryption and signatures over the key material of a CryptoSettings.
 */
public interface CipherEngine {
    void initialize(CryptoSettings settings) throws CryptoException;

    CryptoSettings getSettings();

    void reset();

    byte[] encrypt(byte[] input, boolean prefixIv, byte[] iv, String transformation, String provider) throws CryptoException;

    byte[] decrypt(byte[] input, boolean ivPrefixed, byte[] iv, String transformation, String provider) throws CryptoException;

    byte[] sign(byte[] message, String algorithm, boolean pss, String pssDigest, int pssSaltLength) throws CryptoException;

    boolean verify(byte[] signature, byte[] message, String algorithm, boolean pss, String pssDigest, int pssSaltLength, boolean strict) throws CryptoException;
}
