/*
 * Holds buffered input state: a 64-byte block with its fill count, a running total, and a fixed
 * array of slots, each given a fresh entry.
 */
package TordeRex;

class DigestState {
    public byte[] input = null;
    public byte[] block = new byte[64];
    public int blockLength = 0;
    public int totalLength = 0;
    public DigestEntry[] slots;

    public DigestState(int length) {
        this.slots = new DigestEntry[length];
        for (int i = 0; i < length; i++) {
            this.slots[i] = new DigestEntry();
        }
    }
}
