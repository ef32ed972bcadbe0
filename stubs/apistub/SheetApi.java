/*
 * Keeps sheets in memory, with their columns as JSON objects and their rows with per-cell history,
 * and answers the sheet, row, column, import and report requests that the routing class passes in.
 * Every new sheet, row and column takes its id from the shared next counter. Cell writes go
 * through makeCell and then put, so each value is checked against its column type and logged in
 * history before touch is called on the sheet.
 */
package apistub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Sheets, rows, cells (with history), columns, sheet import and reports of the stand-in.
 */
abstract class SheetApi extends ApiBase {

    Sheet newSheet(long id, String name, long parent) {
        Sheet s = new Sheet();
        s.id = id;
        s.name = name;
        s.parent = parent;
        s.createdAt = s.modifiedAt = now();
        sheets.put(id, s);
        return s;
    }

    Row newRow(long id) {
        Row r = new Row();
        r.id = id;
        r.createdAt = r.modifiedAt = now();
        return r;
    }

    ObjectNode summary(Sheet s) {
        // The permalink is built from the numeric sheet id and accessLevel is always OWNER.
        // Smartsheet's own permalinks use an opaque token, and its accessLevel gives the caller's
        // real permission on the sheet.
        return obj("id", s.id, "name", s.name, "accessLevel", "OWNER", "permalink", "https://app.smartsheet.com/sheets/" + s.id,
                "createdAt", s.createdAt, "modifiedAt", s.modifiedAt, "version", s.version, "owner", me.get("email"),
                "ownerId", me.get("id"), "favorite", favorite(s.id), "source", s.source);
    }

    ObjectNode sheetJson(Sheet s, Map<String, String> q) {
        // Gantt, dependencies, resource management and read-only are always reported as false
        // here, whatever the sheet; Smartsheet reports each sheet's actual settings.
        ObjectNode o = summary(s).put("totalRowCount", s.rows.size()).put("readOnly", false).put("ganttEnabled", false)
                .put("dependenciesEnabled", false).put("resourceManagementEnabled", false).put("showParentRowsForFilters", false);
        o.set("columns", M.createArrayNode().addAll(columnsJson(s)));
        o.set("rows", M.createArrayNode().addAll(slice(s.rows, q).stream().map(r -> rowJson(s, r, q)).collect(Collectors.toList())));
        return o;
    }

    Reply createSheet(long parent, JsonNode b) {
        String name = required(b, "name");
        JsonNode cols = b.get("columns");
        ObjectNode source = null;
        if (b.has("fromId")) {
            ObjectNode t = found(templates.get(b.get("fromId").asLong()));
            cols = t.get("_columns");
            source = obj("id", t.get("id"), "type", "template");
        }
        if (cols == null || !cols.isArray() || cols.isEmpty()) {
            throw new Fail(400, 1012, "Required object attribute(s) are missing from your request: columns.");
        }
        List<ObjectNode> made = new ArrayList<>();
        cols.forEach(c -> made.add(newColumn(made, c, false)));
        if (made.stream().filter(c -> c.get("primary").asBoolean()).count() != 1) {
            throw new Fail(400, 1012, "A sheet needs exactly one primary column.");
        }
        Sheet s = newSheet(next++, name, parent);
        s.source = source;
        s.columns.addAll(made);
        return done(summary(s).set("columns", M.createArrayNode().addAll(columnsJson(s))));
    }

    Reply deleteSheet(Sheet s) {
        sheets.remove(s.id);
        discussions.values().removeIf(d -> d.path("_sheet").asLong() == s.id);
        comments.values().removeIf(d -> d.path("_sheet").asLong() == s.id);
        attachments.values().removeIf(d -> d.path("_sheet").asLong() == s.id);
        shares.values().removeIf(d -> d.path("_on").asLong() == s.id);
        favorites.removeIf(f -> f.path("objectId").asLong() == s.id);
        return done(null);
    }

    // move changes the sheet's place; copy makes a new sheet there, with its rows when include has data
    Reply copySheet(Sheet s, JsonNode b, Map<String, String> q, boolean move) {
        long parent;
        switch (b.path("destinationType").asText().toLowerCase()) {
            case "home": parent = 0; break;
            case "folder": parent = id(folders, b.path("destinationId").asLong()); break;
            case "workspace": parent = id(workspaces, b.path("destinationId").asLong()); break;
            default: throw new Fail(400, 1012, "Required object attribute(s) are missing from your request: destinationType.");
        }
        Sheet n = s;
        if (move) {
            s.parent = parent;
        } else {
            n = newSheet(next++, b.path("newName").asText(s.name), parent);
            n.source = obj("id", s.id, "type", "sheet");
            Map<Long, Long> map = new HashMap<>();
            for (ObjectNode c : s.columns) {
                ObjectNode col = c.deepCopy().put("id", next++);
                map.put(c.get("id").asLong(), col.get("id").asLong());
                n.columns.add(col);
            }
            if (includes(q, "data") || includes(q, "all")) {
                for (Row r : s.rows) {
                    Row nr = newRow(next++);
                    r.cells.forEach((cid, cell) -> put(nr, map.get(cid), cell.deepCopy()));
                    n.rows.add(nr);
                }
            }
        }
        return done(obj("id", n.id, "name", n.name, "type", "sheet", "permalink", summary(n).get("permalink")));
    }

    // rows up to headerRowIndex are dropped, that row names the columns; without it they are Column1..N
    Reply importSheet(long parent, Map<String, String> q, Map<String, String> h, byte[] body) {
        String name = q.get("sheetName");
        if (name == null || name.isBlank()) {
            throw new Fail(400, 1012, "Required object attribute(s) are missing from your request: sheetName.");
        }
        String type = h.getOrDefault("content-type", "");
        List<List<String>> table;
        if (type.startsWith("text/csv")) {
            table = csv(new String(body, StandardCharsets.UTF_8));
        } else if (type.startsWith(XLSX)) {
            table = xlsx(body);
        } else {
            throw new Fail(415, 1018, "The Content-Type " + type + " is not supported for import.");
        }
        int header = num(q, "headerRowIndex", -1, 0), primary = num(q, "primaryColumnIndex", 0, 0);
        int width = Math.max(1, table.stream().mapToInt(List::size).max().orElse(1));
        if (header >= table.size() || primary >= width) {
            throw new Fail(400, 1018, "The value for headerRowIndex or primaryColumnIndex is out of range.");
        }
        List<ObjectNode> cols = new ArrayList<>();
        for (int i = 0; i < width; i++) {
            String t = header >= 0 && i < table.get(header).size() ? table.get(header).get(i).trim() : "";
            String title = t.isEmpty() ? "Column" + (i + 1) : t;
            for (int k = 2; hasTitle(cols, title, null); k++) {
                title = (t.isEmpty() ? "Column" + (i + 1) : t) + " (" + k + ")";
            }
            cols.add(newColumn(cols, obj("title", title, "primary", i == primary), false));
        }
        Sheet s = newSheet(next++, name, parent);
        s.columns.addAll(cols);
        for (List<String> line : table.subList(header + 1, table.size())) {
            if (line.stream().allMatch(String::isBlank)) {
                continue;
            }
            Row r = newRow(next++);
            for (int i = 0; i < line.size(); i++) {
                put(r, cols.get(i).get("id").asLong(), makeCell(s, obj("columnId", cols.get(i).get("id"), "value", line.get(i))));
            }
            s.rows.add(r);
        }
        return done(obj("id", s.id, "name", s.name, "type", "sheet", "accessLevel", "OWNER", "permalink", summary(s).get("permalink")));
    }

    static List<List<String>> csv(String text) {
        List<List<String>> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (quoted) {
                if (ch != '"') {
                    cell.append(ch);
                } else if (i + 1 < text.length() && text.charAt(i + 1) == '"') {
                    cell.append(text.charAt(++i));
                } else {
                    quoted = false;
                }
            } else if (ch == '"') {
                quoted = true;
            } else if (ch == ',') {
                row.add(cell.toString());
                cell.setLength(0);
            } else if (ch == '\n') {
                row.add(cell.toString());
                cell.setLength(0);
                rows.add(row);
                row = new ArrayList<>();
            } else if (ch != '\r') {
                cell.append(ch);
            }
        }
        if (cell.length() > 0 || !row.isEmpty()) {
            row.add(cell.toString());
            rows.add(row);
        }
        return rows;
    }

    static List<List<String>> xlsx(byte[] body) {
        List<List<String>> rows = new ArrayList<>();
        try (var wb = org.apache.poi.ss.usermodel.WorkbookFactory.create(new ByteArrayInputStream(body))) {
            var ws = wb.getSheetAt(0);
            var f = new org.apache.poi.ss.usermodel.DataFormatter();
            for (int i = 0; i <= ws.getLastRowNum(); i++) {
                List<String> row = new ArrayList<>();
                var r = ws.getRow(i);
                for (int k = 0; r != null && k < r.getLastCellNum(); k++) {
                    row.add(f.formatCellValue(r.getCell(k)));
                }
                rows.add(row);
            }
        } catch (IOException | RuntimeException e) {
            throw new Fail(400, 1008, "Unable to parse request. The XLSX body could not be read.");
        }
        return rows;
    }

    // ---- rows and cells ----

    Row row(Sheet s, long id) {
        return found(s.rows.stream().filter(r -> r.id == id).findFirst().orElse(null));
    }

    ObjectNode rowJson(Sheet s, Row r, Map<String, String> q) {
        int i = s.rows.indexOf(r);
        ArrayNode cells = M.createArrayNode();
        for (ObjectNode col : s.columns) {
            ObjectNode cell = obj("columnId", col.get("id"));
            if (r.cells.containsKey(col.get("id").asLong())) {
                cell.setAll(r.cells.get(col.get("id").asLong()));
            }
            cells.add(cell);
        }
        // Rows here are always expanded, never locked and never carry a parentId, since the stub
        // keeps no hierarchy or locks; Smartsheet reports a row's real indent, lock and collapse
        // state.
        return obj("id", r.id, "sheetId", s.id, "rowNumber", i + 1, "siblingId", i > 0 ? s.rows.get(i - 1).id : null, "expanded", true,
                "accessLevel", "OWNER", "locked", false, "lockedForUser", false, "createdAt", r.createdAt, "modifiedAt", r.modifiedAt,
                "permalink", includes(q, "rowPermalink") ? "https://app.smartsheet.com/sheets/" + s.id + "?rowId=" + r.id : null, "cells", cells);
    }

    // all rows and cells are checked before any is written, so a bad request changes nothing
    Reply writeRows(Sheet s, JsonNode b, boolean insert) {
        List<Row> targets = new ArrayList<>();
        List<Map<Long, ObjectNode>> values = new ArrayList<>();
        for (JsonNode j : list(b)) {
            targets.add(insert ? newRow(next++) : row(s, j.path("id").asLong()));
            Map<Long, ObjectNode> cells = new LinkedHashMap<>();
            j.path("cells").forEach(c -> cells.put(c.path("columnId").asLong(), makeCell(s, c)));
            values.add(cells);
        }
        List<JsonNode> in = list(b);
        for (int i = 0; i < targets.size(); i++) {
            Row r = targets.get(i);
            JsonNode j = in.get(i);
            values.get(i).forEach((cid, cell) -> put(r, cid, cell));
            // Placement honours only toTop and toBottom, and inserted rows otherwise go to the
            // bottom; Smartsheet also places rows by parentId, siblingId and above, which this
            // stub ignores.
            if (insert || j.has("toTop") || j.has("toBottom")) {
                s.rows.remove(r);
                int at = j.path("toTop").asBoolean() ? 0 : s.rows.size();
                s.rows.add(at, r);
            }
        }
        touch(s);
        List<ObjectNode> out = targets.stream().map(r -> rowJson(s, r, Map.of())).collect(Collectors.toList());
        return done(b.isArray() ? M.createArrayNode().addAll(out) : out.get(0), s);
    }

    /**
     * ignoreRowsNotFound is not read here, so any unknown id fails the whole call, while
     * Smartsheet's delete-rows endpoint accepts that flag; Smartsheet also deletes a parent row's
     * children, which cannot exist here.
     */
    Reply deleteRows(Sheet s, String ids) {
        if (ids == null || ids.isBlank()) {
            throw new Fail(400, 1012, "Required object attribute(s) are missing from your request: ids.");
        }
        ArrayNode gone = M.createArrayNode();
        List<Row> rows = new ArrayList<>();
        for (String id : ids.split(",")) {
            try {
                Row r = s.rows.stream().filter(x -> x.id == Long.parseLong(id.trim())).findFirst().orElse(null);
                if (r == null) {
                    throw notFound();
                }
                rows.add(r);
                gone.add(r.id);
            } catch (NumberFormatException e) {
                throw new Fail(400, 1018, "The value '" + id + "' was not valid for the parameter ids.");
            }
        }
        for (Row r : rows) {
            s.rows.remove(r);
            relink(s.id, r.id, s.id, 0, false, false);
        }
        touch(s);
        return done(gone, s);
    }

    // columns are matched by title; a destination lacking one gets it added
    Reply copyRows(Sheet s, JsonNode b, Map<String, String> q, boolean move) {
        if (!b.path("to").has("sheetId") || !b.path("rowIds").isArray()) {
            throw new Fail(400, 1012, "Required object attribute(s) are missing from your request: rowIds, to.sheetId.");
        }
        Sheet d = sheet(b.path("to").path("sheetId").asLong());
        boolean ignore = "true".equalsIgnoreCase(q.get("ignoreRowsNotFound"));
        List<Row> rows = new ArrayList<>();
        for (JsonNode id : b.get("rowIds")) {
            Row r = s.rows.stream().filter(x -> x.id == id.asLong()).findFirst().orElse(null);
            if (r == null && !ignore) {
                throw notFound();
            } else if (r != null) {
                rows.add(r);
            }
        }
        Map<Long, Long> map = new HashMap<>();
        for (ObjectNode c : s.columns) {
            ObjectNode target = d.columns.stream().filter(x -> x.get("title").asText().equalsIgnoreCase(c.get("title").asText())).findFirst().orElse(null);
            if (target == null) {
                target = newColumn(d.columns, obj("title", c.get("title"), "type", c.get("type")), false);
                d.columns.add(target);
            }
            map.put(c.get("id").asLong(), target.get("id").asLong());
        }
        ArrayNode maps = M.createArrayNode();
        for (Row r : rows) {
            Row n = newRow(next++);
            r.cells.forEach((cid, cell) -> put(n, map.get(cid), cell.deepCopy()));
            d.rows.add(n);
            maps.add(obj("from", r.id, "to", n.id));
            // Attachments and discussions follow a row only on move; a copy never brings them,
            // while Smartsheet copies them when include asks for attachments or discussions.
            if (move) {
                s.rows.remove(r);
                relink(s.id, r.id, d.id, n.id, includes(q, "attachments"), includes(q, "discussions"));
            }
        }
        touch(s);
        touch(d);
        return ok(obj("destinationSheetId", d.id, "rowMappings", maps));
    }

    // a row's attachments and discussions follow it to another row, or go with it
    void relink(long sheet, long row, long toSheet, long toRow, boolean keepAttachments, boolean keepDiscussions) {
        for (ObjectNode a : attachmentsOf(sheet, "ROW", Set.of(row))) {
            if (keepAttachments) {
                attachments.get(a.get("id").asLong()).put("_sheet", toSheet).put("parentId", toRow);
            } else {
                attachments.remove(a.get("id").asLong());
            }
        }
        for (ObjectNode d : select(discussions, x -> x.path("_sheet").asLong() == sheet && x.path("parentId").asLong() == row)) {
            long id = d.get("id").asLong();
            Set<Long> cs = commentIds(id);
            for (ObjectNode a : attachmentsOf(sheet, "COMMENT", cs)) {
                if (keepDiscussions) {
                    attachments.get(a.get("id").asLong()).put("_sheet", toSheet);
                } else {
                    attachments.remove(a.get("id").asLong());
                }
            }
            for (long c : cs) {
                if (keepDiscussions) {
                    comments.get(c).put("_sheet", toSheet);
                } else {
                    comments.remove(c);
                }
            }
            if (keepDiscussions) {
                discussions.get(id).put("_sheet", toSheet).put("parentId", toRow);
            } else {
                discussions.remove(id);
            }
        }
    }

    // turns an API cell into the stored cell: value, displayValue and hyperlink
    ObjectNode makeCell(Sheet s, JsonNode c) {
        ObjectNode col = column(s, c.path("columnId").asLong(), 400);
        String type = col.get("type").asText();
        JsonNode v = c.get("value"), ov = c.get("objectValue"), link = c.path("hyperlink").get("url");
        boolean hasValue = v != null && !v.isNull() && !v.asText().isEmpty();
        ObjectNode cell = M.createObjectNode();
        if (type.startsWith("MULTI_") && (ov != null || hasValue)) {
            List<String> vals = new ArrayList<>();
            if (ov != null) {
                ov.path("values").forEach(x -> vals.add(x.isObject() ? x.path("email").asText() : x.asText()));
            } else {
                vals.addAll(Arrays.asList(v.asText().split(",")));
            }
            vals.replaceAll(String::trim);
            vals.removeIf(String::isEmpty);
            boolean contacts = type.equals("MULTI_CONTACT_LIST");
            if (!vals.isEmpty()) {
                cell.put("value", String.join(", ", vals));
                cell.put("displayValue", vals.stream().map(x -> contacts ? nameOf(x) : x).collect(Collectors.joining(", ")));
            }
        } else if (hasValue && type.equals("CHECKBOX")) {
            if (!v.isBoolean() && !v.asText().matches("(?i)true|false")) {
                throw invalid(v, col);
            }
            cell.put("value", v.asBoolean());
        } else if (hasValue && type.equals("DATE")) {
            try {
                cell.put("value", LocalDate.parse(v.asText().substring(0, Math.min(10, v.asText().length()))).toString());
            } catch (RuntimeException e) {
                throw invalid(v, col);
            }
        } else if (hasValue) {
            cell.set("value", v);
            cell.put("displayValue", v.isNumber() ? v.decimalValue().stripTrailingZeros().toPlainString() : v.asText());
        }
        if (link != null && !link.asText().isEmpty()) {
            cell.set("hyperlink", obj("url", link));
            if (!cell.has("value")) {
                cell.set("value", link);
                cell.set("displayValue", link);
            }
        }
        return cell;
    }

    static Fail invalid(JsonNode v, ObjectNode col) {
        return new Fail(400, 1042, "The cell value '" + v.asText() + "' in column '" + col.get("title").asText()
                + "' did not conform to the strict requirements for type " + col.get("type").asText() + ".");
    }

    // every change of a cell adds one entry to its history, newest first
    void put(Row r, long cid, ObjectNode cell) {
        ObjectNode old = r.cells.get(cid);
        if (cell.isEmpty()) {
            r.cells.remove(cid);
        } else {
            r.cells.put(cid, cell);
        }
        if (!cell.equals(old == null ? M.createObjectNode() : old)) {
            r.history.computeIfAbsent(cid, k -> new ArrayList<>()).add(0, obj("columnId", cid, "value", cell.get("value"),
                    "displayValue", cell.get("displayValue"), "modifiedAt", now(), "modifiedBy", who()));
            r.modifiedAt = now();
        }
    }

    // ---- columns ----

    ObjectNode column(Sheet s, long id, int status) {
        ObjectNode c = s.columns.stream().filter(x -> x.get("id").asLong() == id).findFirst().orElse(null);
        if (c == null) {
            throw status == 404 ? notFound() : new Fail(400, 1036, "The columnId " + id + " is invalid.");
        }
        return c;
    }

    List<ObjectNode> columnsJson(Sheet s) {
        List<ObjectNode> out = new ArrayList<>();
        for (int i = 0; i < s.columns.size(); i++) {
            out.add(s.columns.get(i).deepCopy().put("index", i));
        }
        return out;
    }

    static boolean hasTitle(List<ObjectNode> cols, String title, ObjectNode except) {
        return cols.stream().anyMatch(c -> c != except && c.get("title").asText().equalsIgnoreCase(title));
    }

    ObjectNode newColumn(List<ObjectNode> existing, JsonNode j, boolean keepId) {
        ObjectNode c = obj("id", keepId ? j.get("id").asLong() : next++, "version", 0);
        j.fields().forEachRemaining(e -> {
            if (!e.getKey().trim().equals("index") && !e.getKey().equals("id")) {
                c.set(e.getKey(), e.getValue());
            }
        });
        c.put("type", j.path("type").asText("TEXT_NUMBER")).put("primary", j.path("primary").asBoolean());
        c.putIfAbsent("width", M.getNodeFactory().numberNode(150));
        checkColumn(existing, c, null);
        return c;
    }

    static void checkColumn(List<ObjectNode> cols, ObjectNode c, ObjectNode except) {
        if (c.path("title").asText().isBlank()) {
            throw new Fail(400, 1012, "Required object attribute(s) are missing from your request: column.title.");
        } else if (!TYPES.contains(c.get("type").asText())) {
            throw new Fail(400, 1018, "The value '" + c.get("type").asText() + "' was not valid for the parameter column.type.");
        } else if (hasTitle(cols, c.get("title").asText(), except)) {
            throw new Fail(400, 1012, "Column titles must be unique: " + c.get("title").asText());
        }
    }

    static JsonNode index(JsonNode j) {
        return j.get("index");
    }

    Reply addColumns(Sheet s, JsonNode b) {
        List<ObjectNode> all = new ArrayList<>(s.columns);
        List<ObjectNode> made = new ArrayList<>();
        for (JsonNode j : list(b)) {
            ObjectNode c = newColumn(all, j, false);
            if (index(j) == null) {
                throw new Fail(400, 1012, "Required object attribute(s) are missing from your request: index.");
            }
            int i = index(j).asInt(-1);
            if (c.get("primary").asBoolean() || i < 0 || i > all.size()) {
                throw new Fail(400, 1018, "The column index or primary flag is not valid for a new column.");
            }
            all.add(i, c);
            made.add(c);
        }
        s.columns.clear();
        s.columns.addAll(all);
        touch(s);
        List<ObjectNode> out = columnsJson(s).stream().filter(c -> made.stream().anyMatch(m -> m.get("id").asLong() == c.get("id").asLong()))
                .collect(Collectors.toList());
        return done(M.createArrayNode().addAll(out), s);
    }

    Reply updateColumn(Sheet s, ObjectNode col, JsonNode b) {
        ObjectNode c = col.deepCopy();
        b.fields().forEachRemaining(e -> {
            if (!Set.of("id", "index", "primary").contains(e.getKey())) {
                c.set(e.getKey(), e.getValue());
            }
        });
        checkColumn(s.columns, c, col);
        int i = index(b) == null ? s.columns.indexOf(col) : index(b).asInt(-1);
        if (i < 0 || i >= s.columns.size()) {
            throw new Fail(400, 1018, "The value '" + index(b) + "' was not valid for the parameter index.");
        }
        s.columns.remove(col);
        s.columns.add(i, c.put("version", c.path("version").asInt() + 1));
        touch(s);
        return done(columnsJson(s).get(i), s);
    }

    Reply deleteColumn(Sheet s, ObjectNode col) {
        if (col.get("primary").asBoolean()) {
            throw new Fail(400, 1018, "The primary column cannot be deleted.");
        }
        s.columns.remove(col);
        for (Row r : s.rows) {
            r.cells.remove(col.get("id").asLong());
            r.history.remove(col.get("id").asLong());
        }
        touch(s);
        return done(null, s);
    }

    // a report's rows are its sheet's rows; each cell carries the report column's virtual id
    ObjectNode reportJson(ObjectNode r, Map<String, String> q) {
        Sheet s = sheets.get(r.path("_sheet").asLong());
        ObjectNode o = pub(r);
        ArrayNode cols = M.createArrayNode(), rows = M.createArrayNode();
        List<long[]> live = new ArrayList<>();
        for (JsonNode vc : r.path("_columns")) {
            ObjectNode c = s == null ? null : s.columns.stream().filter(x -> x.get("id").asLong() == vc.get("columnId").asLong()).findFirst().orElse(null);
            if (c != null) {
                live.add(new long[] {vc.get("virtualId").asLong(), c.get("id").asLong()});
                cols.add(obj("virtualId", vc.get("virtualId"), "title", c.get("title"), "type", c.get("type"), "index", cols.size(),
                        "primary", c.get("primary"), "sheetNameColumn", false, "width", c.get("width")));
            }
        }
        List<Row> all = s == null ? List.of() : s.rows;
        for (Row row : slice(all, q)) {
            ArrayNode cells = M.createArrayNode();
            for (long[] vc : live) {
                ObjectNode cell = obj("columnId", vc[1], "virtualColumnId", vc[0]);
                if (row.cells.containsKey(vc[1])) {
                    cell.setAll(row.cells.get(vc[1]));
                }
                cells.add(cell);
            }
            rows.add(obj("id", row.id, "sheetId", s.id, "rowNumber", all.indexOf(row) + 1, "accessLevel", "OWNER",
                    "createdAt", row.createdAt, "modifiedAt", row.modifiedAt, "cells", cells));
        }
        o.put("totalRowCount", all.size());
        o.set("sourceSheets", s == null ? M.createArrayNode() : M.createArrayNode().add(summary(s)));
        o.set("columns", cols);
        o.set("rows", rows);
        return o;
    }
}
