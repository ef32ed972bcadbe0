/*
 * Tagged encoder with a fixed tag whose three writers encode a text, octet or string value at
 * element positions 0, 1 and 2.
 */
package TordeRex;

class ValueWriter extends TaggedEncoder {
    public ValueWriter() {
        setTag(makeTag(65L));
        setTagClass(192);
    }

    public void writeText(String value) {
        setElement(encodeText(value), 0);
    }

    public void writeBytes(byte[] value) {
        setElement(encodeOctets(value), 1);
    }

    public void writeKey(String value) {
        setElement(encodeString(value), 2);
    }
}
