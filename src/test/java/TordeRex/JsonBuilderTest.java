package TordeRex;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class JsonBuilderTest {

    @Test
    void pathsMakeNestedObjectsArraysAndTypedValues() {
        JsonBuilder row = new JsonBuilder();
        row.set("/json/id", "12");
        row.set("/json/cells[0]/columnId", "7");
        row.setTyped("/json/cells[0]/format", null, JsonValueType.STRING);
        row.setTyped("/json/cells[0]/value", "2.50", JsonValueType.NUMBER);
        row.setTyped("/json/cells[1]/hyperlink/url", "http://x", JsonValueType.STRING);
        row.setTyped("/json/cells[1]/objectValue/values[0]", "a", JsonValueType.STRING);
        row.setTyped("/json/cells[1]/objectValue/values[1]", "b", JsonValueType.STRING);
        row.setTyped("/json/options", "x, y", JsonValueType.ARRAY);
        row.setTyped("/json/tags", "[\"p\"]", JsonValueType.ARRAY);
        row.setTyped("/json/due", "2024-01-02", JsonValueType.DATETIME);
        row.setTyped("/json/toBottom", "true", JsonValueType.BOOLEAN);
        assertEquals("{\"id\":12,\"cells\":[{\"columnId\":7,\"value\":2.50},"
                + "{\"hyperlink\":{\"url\":\"http://x\"},\"objectValue\":{\"values\":[\"a\",\"b\"]}}],"
                + "\"options\":[\"x\",\"y\"],\"tags\":[\"p\"],\"due\":\"2024-01-02\",\"toBottom\":true}", row.toString());

        JsonBuilder rows = new JsonBuilder();
        rows.setTyped("/json[0]/id", "1", JsonValueType.STRING);
        rows.setTyped("/json[1]/toBottom", "true", JsonValueType.BOOLEAN);
        assertEquals("[{\"id\":\"1\"},{\"toBottom\":true}]", rows.toString());
    }

    @Test
    void readerGivesNestedValuesAndNullWhenMissing() throws Exception {
        JsonReader reader = new JsonReader();
        reader.setConfig("StringProcessingOptions=3");
        reader.load("{\"message\":\"SUCCESS\",\"result\":{\"id\":42,\"tags\":[\"a\\\"b\"]}}");
        reader.setPath("/json/result/id");
        assertEquals("42", reader.getValue());
        reader.setPath("/json/result/tags[0]");
        assertEquals("a\"b", reader.getValue());
        reader.setPath("/json/result/tags");
        assertEquals("[\"a\\\"b\"]", reader.getValue());
        reader.setPath("/json/result/name");
        assertNull(reader.getValue());
    }
}
