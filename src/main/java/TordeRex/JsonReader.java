/*
 * Holds one parsed document and reads a value from it by the path last given to setPath, through
 * RequestProcessor.at and text. load must come first; until then root is a missing node, and the
 * path starts as /json, the whole document. MAPPER and parsePath are shared with JsonBuilder, so
 * both take paths and numbers the same way.
 */
package TordeRex;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.cfg.JsonNodeFeature;
import com.fasterxml.jackson.databind.node.MissingNode;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads values of a JSON document by paths like /json/result/id or /json/rows[0]/id, where /json
 * is the document root (/json[0] when the root is an array).
 */
public class JsonReader {

    // decimals kept as BigDecimal so numbers read back exactly as written
    static final ObjectMapper MAPPER = new ObjectMapper().enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS, DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
            .configure(JsonNodeFeature.STRIP_TRAILING_BIGDECIMAL_ZEROES, false);

    /**
     * A step is either a bracketed index or a run of characters other than slashes and brackets:
     * "/json/rows[0]/id" gives json, rows, [0], id.
     */
    private static final Pattern STEP = Pattern.compile("\\[(\\d+)\\]|[^/\\[\\]]+");

    private JsonNode root = MissingNode.getInstance();

    private String path = "/json";

    /**
     * Splits a path into object keys (String) and array indexes (Integer), without the leading json.
     */
    static List<Object> parsePath(String path) {
        List<Object> steps = new ArrayList<>();
        Matcher m = STEP.matcher(path);
        while (m.find()) {
            // Group 1 is set only for an index, so "[0]" becomes Integer 0 and a key stays text.
            steps.add(m.group(1) != null ? (Object) Integer.valueOf(m.group(1)) : m.group());
        }
        // The first step is dropped whatever it says; a path with no steps throws
        // IndexOutOfBoundsException here.
        steps.remove(0);
        return steps;
    }

    // The options are accepted and ignored: string values always come back with escapes decoded.
    public void setConfig(String config) {
    }

    public void load(String json) throws DriverException {
        try {
            root = MAPPER.readTree(json);
        } catch (JsonProcessingException e) {
            // Any parse failure, trailing text after the value included, becomes a 500 with the
            // parser's message without its location.
            throw new DriverException("500", "Invalid JSON: " + e.getOriginalMessage());
        }
    }

    public void setPath(String xpath) {
        path = xpath;
    }

    /**
     * The text of the value at the path; JSON text for an object or array; null when absent or null.
     */
    public String getValue() {
        return RequestProcessor.text(RequestProcessor.at(root, path));
    }
}
