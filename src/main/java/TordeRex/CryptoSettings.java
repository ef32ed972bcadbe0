/*
 * Public mutable fields, null until set. CryptoProvider reads them afresh at each operation.
 */
package TordeRex;

import java.security.KeyPair;

import javax.crypto.SecretKey;

/**
 * Key material: the secret key encrypts and decrypts, the key pair signs (private) and verifies (public).
 */
public class CryptoSettings {
    public SecretKey key;
    public KeyPair keyPair;
}
