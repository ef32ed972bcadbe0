package TordeRex;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Sends the request its input item describes (url, requesttype, postdata, AccessToken) and hands one
 * row per element at jsonPath to the context. A row holds the element's values under their lower-case
 * paths joined by "_" (cells_0_value), plus the elementmap, output and aggregate paths of the settings.
 */
public class RequestProcessor implements CommandHandler {

    @Override
    public String getName() {
        return null;
    }

    @Override
    public void execute(ExecutionContext context) throws DriverException {
        DataItem settings = context.getInput();
        JsonNode document = send(settings);
        String jsonPath = Util.valueOrDefault(settings.get("jsonPath"), "/json");
        JsonNode elements = at(document, jsonPath);
        for (JsonNode element : elements.isArray() ? elements : List.of(elements)) {
            if (element.isMissingNode()) {
                continue;
            }
            DataItem row = new DataItem();
            flatten(element, "", row);
            copyPaths(settings, "elementmap:path", "elementmap:name", document, element, jsonPath, row, true);
            copyPaths(settings, "outputpaths#", "outputnames#", document, element, jsonPath, row, false);
            copyPaths(settings, "aggregatexpaths#", "aggregatenames#", document, element, jsonPath, row, false);
            context.onRow(row);
        }
    }

    /** Sends the request; an error response (status 400 and up, or an error code) becomes a DriverException. */
    public static JsonNode send(DataItem settings) throws DriverException {
        HttpSettings request = new HttpSettings();
        request.setUrl(settings.get("url"));
        if (!Util.isEmpty(settings.get("AccessToken"))) {
            request.setAuthorization("Bearer " + settings.get("AccessToken"));
        }
        if (settings.get("postdata") != null) {
            request.setContentType("application/json");
            request.setContent(settings.get("postdata").getBytes(StandardCharsets.UTF_8));
        }
        HttpSender sender = new HttpSender();
        String body = sender.send(request, Util.valueOrDefault(settings.get("requesttype"), "GET"));
        JsonNode document;
        try {
            document = body.isBlank() ? MissingNode.getInstance() : JsonReader.MAPPER.readTree(body);
        } catch (JsonProcessingException e) {
            if (sender.getStatus() >= 400) {
                throw new DriverException(String.valueOf(sender.getStatus()), "HTTP " + sender.getStatus() + ": " + body);
            }
            throw new DriverException("500", "The response is not JSON: " + e.getOriginalMessage());
        }
        String code = first(document, settings.getValues("error:codepath"));
        if (sender.getStatus() >= 400 || code != null) {
            for (String ignored : settings.getValues("error:ignoredcode")) {
                if (code != null && (Util.equalsIgnoreCase(settings.get("error:ignorematch"), "EQUALS") ? code.equals(ignored) : code.contains(ignored))) {
                    return MissingNode.getInstance();
                }
            }
            String message = first(document, settings.getValues("error:messagepath"));
            throw new DriverException(code != null ? code : String.valueOf(sender.getStatus()),
                    message != null ? message : "HTTP " + sender.getStatus() + ": " + body);
        }
        return document;
    }

    /** The node at a /json path; a missing node when there is none. */
    static JsonNode at(JsonNode node, String path) {
        for (Object step : JsonReader.parsePath(path)) {
            node = step instanceof Integer ? node.path((Integer) step) : node.path((String) step);
        }
        return node;
    }

    /** Value text, JSON text for an object or array, null when missing or null. */
    static String text(JsonNode node) {
        return node.isMissingNode() || node.isNull() ? null : node.isValueNode() ? node.asText() : node.toString();
    }

    private static String first(JsonNode document, Vector<String> paths) {
        for (String path : paths) {
            String value = text(at(document, path));
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    private static void flatten(JsonNode node, String prefix, DataItem row) {
        if (node.isContainerNode()) {
            Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
            for (int i = 0; node.isArray() ? i < node.size() : fields.hasNext(); i++) {
                String key = node.isArray() ? String.valueOf(i) : fields.next().getKey();
                flatten(node.isArray() ? node.get(i) : node.get(key), prefix.isEmpty() ? key.toLowerCase() : prefix + "_" + key.toLowerCase(), row);
            }
        } else if (!node.isNull() && !prefix.isEmpty()) {
            row.set(prefix, node.asText());
        }
    }

    // a path below jsonPath is read from the row's element, any other from the document
    private static void copyPaths(DataItem settings, String pathsName, String namesName, JsonNode document, JsonNode element, String jsonPath,
            DataItem row, boolean add) {
        Vector<String> paths = settings.getValues(pathsName), names = settings.getValues(namesName);
        for (int i = 0; i < paths.size() && i < names.size(); i++) {
            String path = paths.get(i);
            String value = text(path.startsWith(jsonPath + "/") ? at(element, "/json" + path.substring(jsonPath.length())) : at(document, path));
            if (add && value != null) {
                row.add(names.get(i), value);
            } else if (!add) {
                row.set(names.get(i), value);
            }
        }
    }
}
