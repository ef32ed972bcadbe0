/*
 * Holds the in-memory state behind the API's endpoints and the helpers they share. Objects live as
 * JSON nodes in maps keyed by id, and sheets live as Sheet records with column nodes and Row
 * cells. pub copies a node, drops its underscore fields and adds a favorite flag, and select
 * filters a map through it. Failures travel as Fail, which carries the HTTP status and error code,
 * and found gives 404 with code 1006. ok and done wrap results in JSON replies, and done adds the
 * SUCCESS envelope and, where given, the sheet version.
 */
package apistub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * State and JSON helpers shared by the stand-in's endpoints: users, groups, contacts, workspaces,
 * folders, sheets, reports, templates, discussions, comments, attachments and shares in memory. Fields
 * starting with "_" are internal and never sent.
 */
abstract class ApiBase {
    record Reply(int status, String type, byte[] body, String location) {
    }

    record Part(String name, String type, byte[] data) {
    }

    static final class Fail extends RuntimeException {
        final int status;
        final int code;
        final String error;

        Fail(int status, int code, String message, String error) {
            super(message);
            this.status = status;
            this.code = code;
            this.error = error;
        }

        Fail(int status, int code, String message) {
            this(status, code, message, null);
        }
    }

    static final class Sheet {
        long id;
        long parent;
        String name;
        String createdAt;
        String modifiedAt;
        int version;
        ObjectNode source;
        final List<ObjectNode> columns = new ArrayList<>();
        final List<Row> rows = new ArrayList<>();
    }

    static final class Row {
        long id;
        String createdAt;
        String modifiedAt;
        final Map<Long, ObjectNode> cells = new HashMap<>();
        final Map<Long, List<ObjectNode>> history = new HashMap<>();
    }

    static final ObjectMapper M = new ObjectMapper();
    static final String JSON = "application/json;charset=UTF-8";
    static final String XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    static final Set<String> TYPES = Set.of("TEXT_NUMBER", "DATE", "DATETIME", "ABSTRACT_DATETIME", "CHECKBOX", "CONTACT_LIST",
            "MULTI_CONTACT_LIST", "PICKLIST", "MULTI_PICKLIST", "DURATION", "PREDECESSOR");

    long next = 9_000_000_000L;
    final Map<Long, ObjectNode> users = new LinkedHashMap<>(), groups = new LinkedHashMap<>(), contacts = new LinkedHashMap<>(),
            workspaces = new LinkedHashMap<>(), folders = new LinkedHashMap<>(), reports = new LinkedHashMap<>(),
            templates = new LinkedHashMap<>(), discussions = new LinkedHashMap<>(), comments = new LinkedHashMap<>(),
            attachments = new LinkedHashMap<>(), shares = new LinkedHashMap<>();
    final Map<Long, Sheet> sheets = new LinkedHashMap<>();
    final List<ObjectNode> favorites = new ArrayList<>();
    ObjectNode me;
    String host = "api.smartsheet.com";

    String nameOf(String email) {
        for (Map<Long, ObjectNode> m : List.of(users, contacts)) {
            for (ObjectNode u : m.values()) {
                if (u.path("email").asText().equalsIgnoreCase(email)) {
                    return u.get("name").asText();
                }
            }
        }
        return email;
    }

    boolean favorite(long id) {
        return favorites.stream().anyMatch(f -> f.path("objectId").asLong() == id);
    }

    Set<Long> commentIds(long discussion) {
        return select(comments, c -> c.get("discussionId").asLong() == discussion).stream().map(c -> c.get("id").asLong()).collect(Collectors.toSet());
    }

    List<ObjectNode> attachmentsOf(long sheet, String parentType, Set<Long> parents) {
        return select(attachments, a -> a.path("_sheet").asLong() == sheet && a.path("parentType").asText().equals(parentType)
                && parents.contains(a.path("parentId").asLong()));
    }

    // ---- helpers ----

    static String filename(String disposition) {
        Matcher m = Pattern.compile("filename=\"?([^\";\r\n]+)").matcher(disposition == null ? "" : disposition);
        return m.find() ? m.group(1) : null;
    }

    static ObjectNode obj(Object... kv) {
        ObjectNode o = M.createObjectNode();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] != null) {
                o.set((String) kv[i], kv[i + 1] instanceof JsonNode ? (JsonNode) kv[i + 1] : M.valueToTree(kv[i + 1]));
            }
        }
        return o;
    }

    ObjectNode pub(ObjectNode n) {
        ObjectNode o = n.deepCopy();
        List<String> hidden = new ArrayList<>();
        o.fieldNames().forEachRemaining(f -> {
            if (f.startsWith("_")) {
                hidden.add(f);
            }
        });
        o.remove(hidden);
        if (o.has("permalink")) {
            o.put("favorite", favorite(o.get("id").asLong()));
        }
        return o;
    }

    List<ObjectNode> select(Map<Long, ObjectNode> m, Predicate<ObjectNode> p) {
        return m.values().stream().filter(p).map(this::pub).collect(Collectors.toList());
    }

    ObjectNode who() {
        return obj("name", me.get("name"), "email", me.get("email"));
    }

    void touch(Sheet s) {
        s.version++;
        s.modifiedAt = now();
    }

    Sheet sheet(long id) {
        return found(sheets.get(id));
    }

    long id(Map<Long, ObjectNode> m, long id) {
        return found(m.get(id)).get("id").asLong();
    }

    ObjectNode owned(Map<Long, ObjectNode> m, long id, long sheet) {
        ObjectNode o = found(m.get(id));
        if (o.path("_sheet").asLong() != sheet(sheet).id) {
            throw notFound();
        }
        return o;
    }

    static <T> T found(T t) {
        if (t == null) {
            throw notFound();
        }
        return t;
    }

    static Fail notFound() {
        return new Fail(404, 1006, "Not Found");
    }

    static String now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    static String permalink(String kind, ObjectNode o) {
        return "https://app.smartsheet.com/" + kind + "/" + o.get("id").asLong();
    }

    static String required(JsonNode j, String field) {
        if (j.path(field).asText().isBlank()) {
            throw new Fail(400, 1012, "Required object attribute(s) are missing from your request: " + field + ".");
        }
        return j.get(field).asText();
    }

    static JsonNode json(byte[] body) {
        try {
            JsonNode j = M.readTree(body);
            if (j == null || !j.isContainerNode()) {
                throw new IOException("no JSON object");
            }
            return j;
        } catch (IOException e) {
            throw new Fail(400, 1008, "Unable to parse request.");
        }
    }

    static List<JsonNode> list(JsonNode b) {
        List<JsonNode> out = new ArrayList<>();
        if (b.isArray()) {
            b.forEach(out::add);
        } else {
            out.add(b);
        }
        return out;
    }

    static boolean includes(Map<String, String> q, String what) {
        return Arrays.stream(q.getOrDefault("include", "").split(",")).anyMatch(x -> x.trim().equalsIgnoreCase(what));
    }

    static int num(Map<String, String> q, String key, int def, int min) {
        try {
            int v = q.containsKey(key) ? Integer.parseInt(q.get(key).trim()) : def;
            if (v < min && q.containsKey(key)) {
                throw new NumberFormatException();
            }
            return v;
        } catch (NumberFormatException e) {
            throw new Fail(400, 1018, "The value '" + q.get(key) + "' was not valid for the parameter " + key + ".");
        }
    }

    static Map<String, String> query(String s) {
        Map<String, String> q = new HashMap<>();
        for (String p : s.split("&")) {
            int e = p.indexOf('=');
            if (!p.isEmpty()) {
                q.put(URLDecoder.decode(e < 0 ? p : p.substring(0, e), StandardCharsets.UTF_8), e < 0 ? "" : URLDecoder.decode(p.substring(e + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    // pageSize/page/includeAll over a list; a page past the end gives the last page
    static ObjectNode page(List<? extends JsonNode> all, Map<String, String> q) {
        int total = all.size();
        int size = "true".equalsIgnoreCase(q.get("includeAll")) ? Math.max(total, 1) : num(q, "pageSize", 100, 1);
        int pages = (total + size - 1) / size, page = Math.max(1, Math.min(num(q, "page", 1, 1), pages));
        return obj("pageNumber", page, "pageSize", size, "totalPages", pages, "totalCount", total,
                "data", M.createArrayNode().addAll(all.subList(Math.min(total, (page - 1) * size), Math.min(total, page * size))));
    }

    // rows of a sheet or report: all of them unless pageSize or page is given
    static <T> List<T> slice(List<T> all, Map<String, String> q) {
        if (!q.containsKey("pageSize") && !q.containsKey("page")) {
            return all;
        }
        int size = num(q, "pageSize", 100, 1), pages = Math.max(1, (all.size() + size - 1) / size);
        int page = Math.min(num(q, "page", 1, 1), pages);
        return all.subList(Math.min(all.size(), (page - 1) * size), Math.min(all.size(), page * size));
    }

    static Reply ok(JsonNode n) {
        return new Reply(200, JSON, n.toString().getBytes(StandardCharsets.UTF_8), null);
    }

    static Reply done(JsonNode result) {
        return ok(obj("message", "SUCCESS", "resultCode", 0, "result", result));
    }

    static Reply done(JsonNode result, Sheet s) {
        return ok(obj("message", "SUCCESS", "resultCode", 0, "result", result, "version", s.version));
    }
}
