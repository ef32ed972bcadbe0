/*
 * Parallel arrays: masks[i] is the bit for names[i], so a mask of 12 selects TLSv1.1 and TLSv1.2.
 */
package TordeRex;

/**
 * The bit of each protocol version in a TLS version mask, and its JSSE protocol name.
 */
class TlsVersions {
    static int[] masks = {1, 2, 4, 8, 16};
    static String[] names = {"SSLv3", "TLSv1", "TLSv1.1", "TLSv1.2", "TLSv1.3"};
}
