/*
 * Runs a REST request described by the input item and turns the JSON reply into rows. execute
 * calls send, which builds the HTTP request, parses the body and turns error replies into
 * DriverException or into an empty reply. at() then walks /json-rooted paths over the result. Each
 * selected element becomes one row: flatten copies all of its values, and copyPaths adds the
 * values at the mapped paths. The home parser instead recurses through a tree of objects, and the
 * rows go to context.onRow one at a time. All helpers are static and share no state; the settings
 * item drives every step.
 */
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
 * paths joined by "_" (cells_0_value), plus the elementmap, output and aggregate paths of the settings
 * (subJsonPath: one row per sub-element instead; useJsonHomeParser: one row per object of a home tree).
 */
public class RequestProcessor implements CommandHandler {

    @Override
    public void execute(ExecutionContext context) throws DriverException {
        DataItem settings = context.getInput();
        JsonNode document = send(settings);
        // All setting paths are rooted at /json, and that is also the default, which selects the
        // whole reply.
        String jsonPath = Util.valueOrDefault(settings.get("jsonPath"), "/json");
        JsonNode elements = at(document, jsonPath);
        if (Util.toBoolean(settings.get("useJsonHomeParser"), false)) {
            homeRows(elements, null, null, context);
            return;
        }
        // with subJsonPath (e.g. "json/data/comments"), one row per sub-element of each element
        String subPath = settings.get("subJsonPath") == null ? null : "/" + settings.get("subJsonPath");
        // An array gives one pass per element; any other node, including a missing one, is treated
        // as a single element.
        for (JsonNode element : elements.isArray() ? elements : List.of(elements)) {
            JsonNode subs = subPath == null ? element : at(element, "/json" + subPath.substring(jsonPath.length()));
            // Sub-elements are iterated only when subJsonPath is set and the node is an array;
            // otherwise the node itself is the only sub.
            for (JsonNode sub : subs.isArray() && subPath != null ? subs : List.of(subs)) {
                // A missing node yields no row at all rather than an empty one, so a blank or
                // ignored-error reply from send produces no rows.
                if (sub.isMissingNode()) {
                    continue;
                }
                DataItem row = new DataItem();
                // The row's bulk values always come from the element, not the sub-element; sub
                // values enter only through the mapped paths.
                flatten(element, "", row);
                // These arrays are indexed together by copyPaths: nodes holds the document, then
                // the element, then the sub, and paths holds jsonPath, then subPath, which may be
                // null.
                JsonNode[] nodes = { document, element, sub };
                String[] paths = { jsonPath, subPath };
                // elementmap entries add only values that are present, while output and aggregate
                // entries set their names even when the value is null.
                copyPaths(settings, "elementmap:path", "elementmap:name", nodes, paths, row, true);
                copyPaths(settings, "outputpaths#", "outputnames#", nodes, paths, row, false);
                copyPaths(settings, "aggregatexpaths#", "aggregatenames#", nodes, paths, row, false);
                context.onRow(row);
            }
        }
    }

    /**
     * These are the child collections the home parser descends into; an object's keys with these
     * names are also skipped when its own fields are flattened, so children never spill into the
     * parent's row.
     */
    private static final List<String> HOME_KINDS = List.of("sheets", "folders", "reports", "templates", "workspaces");

    /**
     * The home parser: one row per object of the tree, its values under "kind.name" (sheets.id), with the
     * folders.id and workspaces.id of the folder and workspace it is in, and isFolderObject.
     */
    private static void homeRows(JsonNode node, String folder, String workspace, ExecutionContext context) throws DriverException {
        for (String kind : HOME_KINDS) {
            for (JsonNode object : node.path(kind)) {
                DataItem row = new DataItem();
                // Nested values take "_" below the prefix: a sheet's owner.name field lands under
                // sheets.owner_name.
                object.fields().forEachRemaining(field -> {
                    if (!HOME_KINDS.contains(field.getKey())) {
                        flatten(field.getValue(), kind + "." + field.getKey().toLowerCase(), row);
                    }
                });
                String id = object.path("id").asText();
                if (!kind.equals("folders")) {
                    row.set("folders.id", folder);
                }
                if (!kind.equals("workspaces")) {
                    row.set("workspaces.id", workspace);
                }
                row.set("isFolderObject", String.valueOf(kind.equals("folders")));
                context.onRow(row);
                // Worked trace: the workspace W contains the folder F, which contains the sheet S.
                // W recurses with folder null and workspace W, and F recurses with folder F. So
                // S's row gets folders.id F and workspaces.id W. Other kinds pass both values down
                // unchanged, and each parent row is emitted before its children.
                homeRows(object, kind.equals("folders") ? id : kind.equals("workspaces") ? null : folder, kind.equals("workspaces") ? id : workspace, context);
            }
        }
    }

    /** Sends the request; an error response (status 400 and up, or an error code) becomes a DriverException. */
    public static JsonNode send(DataItem settings) throws DriverException {
        HttpSettings request = new HttpSettings();
        request.setUrl(settings.get("url"));
        // The Bearer header is sent only for a token that is present and not empty.
        if (!Util.isEmpty(settings.get("AccessToken"))) {
            request.setAuthorization("Bearer " + settings.get("AccessToken"));
        }
        // postdata takes precedence over postfile; with neither, the request has no body.
        if (settings.get("postdata") != null) {
            request.setContentType("application/json");
            request.setContent(settings.get("postdata").getBytes(StandardCharsets.UTF_8));
        } else if (settings.get("postfile") != null) {
            // a file (base64) sent as the body, named as the upload endpoints take it
            String name = settings.get("postfilename");
            request.setContentType(Util.valueOrDefault(java.net.URLConnection.guessContentTypeFromName(name), "application/octet-stream"));
            request.addHeader("Content-Disposition", "attachment; filename=\"" + name + "\"");
            // A postfile that is not valid base64 makes the decoder throw
            // IllegalArgumentException, which is not turned into a DriverException.
            request.setContent(java.util.Base64.getDecoder().decode(settings.get("postfile")));
        }
        HttpSender sender = new HttpSender();
        String body = sender.send(request, Util.valueOrDefault(settings.get("requesttype"), "GET"));
        JsonNode document;
        try {
            // A blank body becomes a missing node so that later path lookups yield nothing instead
            // of failing to parse.
            document = body.isBlank() ? MissingNode.getInstance() : JsonReader.MAPPER.readTree(body);
        } catch (JsonProcessingException e) {
            // A non-JSON body is reported raw with its HTTP status as the code when the status is
            // an error, and under code 500 otherwise.
            if (sender.getStatus() >= 400) {
                throw new DriverException(String.valueOf(sender.getStatus()), "HTTP " + sender.getStatus() + ": " + body);
            }
            throw new DriverException("500", "The response is not JSON: " + e.getOriginalMessage());
        }
        // The first code path with a value wins, so a 200 reply that carries an error code in its
        // body still counts as an error.
        String code = first(document, settings.getValues("error:codepath"));
        if (sender.getStatus() >= 400 || code != null) {
            for (String ignored : settings.getValues("error:ignoredcode")) {
                // Matching is exact when error:ignorematch is EQUALS in any case, and a substring
                // test otherwise: an ignored "404" then matches the code "E404X". An HTTP error
                // with no code is never ignored, because code must be non-null.
                if (code != null && (Util.equalsIgnoreCase(settings.get("error:ignorematch"), "EQUALS") ? code.equals(ignored) : code.contains(ignored))) {
                    return MissingNode.getInstance();
                }
            }
            String message = first(document, settings.getValues("error:messagepath"));
            // The code falls back to the HTTP status, and the message falls back to the status
            // followed by the raw body.
            throw new DriverException(code != null ? code : String.valueOf(sender.getStatus()),
                    message != null ? message : "HTTP " + sender.getStatus() + ": " + body);
        }
        return document;
    }

    /** The node at a /json path; a missing node when there is none. */
    static JsonNode at(JsonNode node, String path) {
        for (Object step : JsonReader.parsePath(path)) {
            // Each parsed step is either an Integer array index or a field name. Jackson's path()
            // never returns null, so once a step is missing every later step stays missing.
            node = step instanceof Integer ? node.path((Integer) step) : node.path((String) step);
        }
        return node;
    }

    /** Value text, JSON text for an object or array, null when missing or null. */
    static String text(JsonNode node) {
        // Absence and JSON null both give null, so they can be told apart from empty text; a
        // container becomes compact JSON so that a mapped path to an object still yields a value.
        return node.isMissingNode() || node.isNull() ? null : node.isValueNode() ? node.asText() : node.toString();
    }

    /**
     * Returns null when the list is empty or when no path has a value.
     */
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
            // One loop serves both container kinds: arrays are counted by index and objects by the
            // field iterator. Keys are lower-cased, so {"Cells":[{"Value":5}]} gives cells_0_value
            // with the value 5.
            for (int i = 0; node.isArray() ? i < node.size() : fields.hasNext(); i++) {
                String key = node.isArray() ? String.valueOf(i) : fields.next().getKey();
                flatten(node.isArray() ? node.get(i) : node.get(key), prefix.isEmpty() ? key.toLowerCase() : prefix + "_" + key.toLowerCase(), row);
            }
        } else if (!node.isNull() && !prefix.isEmpty()) {
            row.set(prefix, node.asText());
        }
    }

    // a path below subJsonPath is read from the sub-element, one below jsonPath from the row's element, any other from the document
    private static void copyPaths(DataItem settings, String pathsName, String namesName, JsonNode[] nodes, String[] bases, DataItem row, boolean add) {
        Vector<String> paths = settings.getValues(pathsName), names = settings.getValues(namesName);
        // Paths and names are paired by position; the extra entries of the longer list are
        // ignored.
        for (int i = 0; i < paths.size() && i < names.size(); i++) {
            String path = paths.get(i);
            // With jsonPath /json/data and subPath /json/data/comments, /json/data/comments/text
            // reads /json/text from the sub, /json/data/id reads /json/id from the element, and
            // /json/meta/total is read whole from the document. subPath is tested first, and the
            // trailing "/" keeps /json/database from matching /json/data.
            int base = bases[1] != null && path.startsWith(bases[1] + "/") ? 1 : path.startsWith(bases[0] + "/") ? 0 : -1;
            String value = text(base < 0 ? at(nodes[0], path) : at(nodes[base + 1], "/json" + path.substring(bases[base].length())));
            if (add && value != null) {
                row.add(names.get(i), value);
            } else if (!add) {
                row.set(names.get(i), value);
            }
        }
    }
}
