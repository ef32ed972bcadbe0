/*
 * Builds BER pieces. makeTag, setTag and setTagClass prepare the outer identifier octets, and
 * setElement stores encoded elements by slot. encodeText, encodeOctets and encodeString produce
 * elements through encode(), which writes tag, length and content. setTag must come before
 * setTagClass.
 */
package TordeRex;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * BER (ASN.1) encoder of one constructed value: its tag and its elements, kept in numbered slots,
 * each element encoded with a universal tag and the definite length form.
 */
class TaggedEncoder {
    /**
     * Index 0 holds the class bits and the constructed bit, which setTagClass rewrites.
     */
    private byte[] tag;
    private byte[][] elements = new byte[0][];

    void setTag(byte[] tag) {
        this.tag = tag;
    }

    /**
     * Identifier octets of a constructed tag. From 31 up the number takes the high-tag-number form:
     * 0x1F, then base-128 digits, all but the last with bit 8 set. For example, 65 gives 3F 41.
     */
    byte[] makeTag(long number) {
        // Below 31 the number fits the low five bits beside 0x20, the constructed bit, so 16 gives
        // 0x30.
        if (number < 31)
            return new byte[] { (byte) (0x20 | number) };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x3F);
        // shift starts at the highest multiple of 7 that holds a set bit: for 200 that is 7,
        // giving 3F 81 48.
        for (int shift = (63 - Long.numberOfLeadingZeros(number)) / 7 * 7; shift > 0; shift -= 7) {
            out.write((int) (number >>> shift) & 0x7F | 0x80);
        }
        out.write((int) number & 0x7F);
        return out.toByteArray();
    }

    // class bits of the first tag octet: 0x40 application, 0x80 context-specific, 0xC0 private
    void setTagClass(int tagClass) {
        // Keeps the low six bits (constructed bit and tag number) and replaces the two class bits,
        // so tag must already be set.
        this.tag[0] = (byte) (this.tag[0] & 0x3F | tagClass);
    }

    void setElement(byte[] element, int slot) {
        // Growing keeps the earlier slots, and any slots skipped over stay null.
        if (slot >= this.elements.length)
            this.elements = Arrays.copyOf(this.elements, slot + 1);
        this.elements[slot] = element;
    }

    byte[] encodeText(String value) {
        return encode(0x0C, value.getBytes(StandardCharsets.UTF_8));
    }

    byte[] encodeOctets(byte[] value) {
        return encode(0x04, value);
    }

    /**
     * PrintableString when every character is in its set, else IA5String for ASCII, else
     * UTF8String.
     */
    byte[] encodeString(String value) {
        // The empty string matches, giving a PrintableString of length zero.
        if (value.matches("[A-Za-z0-9 '()+,./:=?-]*"))
            return encode(0x13, value.getBytes(StandardCharsets.US_ASCII));
        if (StandardCharsets.US_ASCII.newEncoder().canEncode(value))
            return encode(0x16, value.getBytes(StandardCharsets.US_ASCII));
        return encodeText(value);
    }

    // tag, definite length (short form below 128, else 0x80 | count of length octets), content
    private static byte[] encode(int tag, byte[] content) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int length = content.length;
        if (length < 128) {
            out.write(length);
        } else {
            // count is the number of bytes that length needs: 200 gives 1 (81 C8), and 300 gives 2
            // (82 01 2C).
            int count = (39 - Integer.numberOfLeadingZeros(length)) / 8;
            out.write(0x80 | count);
            for (int i = count - 1; i >= 0; i--) {
                // ByteArrayOutputStream.write keeps only the low eight bits, so each shift writes
                // one length byte, most significant first.
                out.write(length >>> (8 * i));
            }
        }
        out.writeBytes(content);
        return out.toByteArray();
    }
}
