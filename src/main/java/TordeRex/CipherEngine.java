package TordeRex;

/**
 * Symmetric encryption and signatures over the key material of a CryptoSettings.
 */
public interface CipherEngine {
}
