/*
 * Collects values written by path into one JSON document and gives back its text. set and setTyped
 * turn each string into a node. put then walks the steps from JsonReader.parsePath under a hidden
 * "json" key, making each missing or wrong-kind container on the way, and setChild stores the
 * value. All writes go into the same doc, so a later path to the same place replaces the earlier
 * value, and toString can be called at any point.
 */
package TordeRex;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import java.util.List;

/**
 * Builds a JSON document from paths: /json is the root, /json/a/b nested objects, /json/cells[0]/id
 * array elements and /json[2]/id an array root. Missing objects and arrays are made on the way;
 * array gaps are filled with null.
 */
public class JsonBuilder {

    // the document sits under the key "json", so the root is reached like any other step
    private final ObjectNode doc = JsonNodeFactory.instance.objectNode();

    /**
     * Puts the value as JSON text; text that is not JSON goes in as a string.
     */
    public void set(String path, String value) {
        // The text is parsed as JSON first, so "12" goes in as a number, "true" as a boolean and
        // "abc" as the string "abc".
        put(path, value == null ? null : parse(value));
    }

    /**
     * NUMBER and BOOLEAN are written bare (as a string when they do not parse); ARRAY takes JSON
     * array text or a comma list of strings; STRING and DATETIME are strings.
     */
    public void setTyped(String path, String value, int type) {
        if (value == null) {
            put(path, null);
        } else if (type == JsonValueType.NUMBER || type == JsonValueType.BOOLEAN) {
            put(path, parse(value));
        } else if (type == JsonValueType.ARRAY && !value.trim().startsWith("[")) {
            // A list such as "a, b,,c" is split on commas, the blank item is dropped and the rest
            // are trimmed, giving ["a","b","c"].
            ArrayNode array = doc.arrayNode();
            for (String item : value.split(",")) {
                if (!item.isBlank()) {
                    array.add(item.trim());
                }
            }
            put(path, array);
        } else {
            // Array text starting with "[" is parsed, still falling back to a string when it is
            // not valid JSON; STRING, DATETIME and any unknown type number go in as the text
            // unchanged.
            put(path, type == JsonValueType.ARRAY ? parse(value) : TextNode.valueOf(value));
        }
    }

    private static JsonNode parse(String text) {
        try {
            // MAPPER fails on trailing tokens, so "1 2" is not read as 1 but kept whole as a
            // string.
            JsonNode node = JsonReader.MAPPER.readTree(text);
            // A missing node is never returned, so the caller always gets a real value node.
            if (!node.isMissingNode()) {
                return node;
            }
        } catch (JsonProcessingException e) {
            // not JSON text: kept as a string below
        }
        return TextNode.valueOf(text);
    }

    private void put(String path, JsonNode value) {
        // A null value writes nothing: the API rejects explicit nulls such as "format": null.
        if (value == null) {
            return;
        }
        // parsePath drops the path's first step, and "json" is put back as the key under doc:
        // "/json[2]/id" gives the steps json, 2, id.
        List<Object> steps = JsonReader.parsePath(path);
        steps.add(0, "json");
        JsonNode parent = doc;
        for (int i = 0; i < steps.size() - 1; i++) {
            Object step = steps.get(i);
            // The container made for a step depends on the step after it: an index needs an array,
            // a key an object.
            boolean array = steps.get(i + 1) instanceof Integer;
            JsonNode child = step instanceof Integer ? parent.get((Integer) step) : parent.get((String) step);
            // An existing node of the wrong kind is replaced and what it held is lost: writing
            // /json/a as 1 and then /json/a/b as 2 leaves {"a":{"b":2}}.
            if (child == null || (array ? !child.isArray() : !child.isObject())) {
                child = array ? doc.arrayNode() : doc.objectNode();
                setChild(parent, step, child);
            }
            parent = child;
        }
        setChild(parent, steps.get(steps.size() - 1), value);
    }

    private static void setChild(JsonNode parent, Object step, JsonNode child) {
        if (step instanceof Integer) {
            ArrayNode array = (ArrayNode) parent;
            // Pads with nulls up to the index, so writing index 2 into an empty array gives [null,
            // null, value].
            while (array.size() <= (Integer) step) {
                array.addNull();
            }
            array.set((Integer) step, child);
        } else {
            ((ObjectNode) parent).set((String) step, child);
        }
    }

    @Override
    public String toString() {
        JsonNode root = doc.get("json");
        // Nothing is under "json" when no write stored a value, for example when every value given
        // was null.
        return root == null ? "{}" : root.toString();
    }
}
