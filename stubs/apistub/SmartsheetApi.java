/*
 * Builds the in-memory store from a seed JSON document, then answers every request under one lock.
 * Authorize calls on the app host, file downloads and token grants are handled first; every other
 * path must start with /2.0/ and carry a known bearer token. The path becomes a route key in which
 * numeric segments are replaced by #, so route can pick a handler and receive up to three ids.
 * Authorization codes, refresh tokens and access tokens live in maps that token fills and drains,
 * and each download key maps to an attachment id and an expiry time.
 */
package apistub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Entry of the stand-in's API: loads the seed, checks bearer tokens, routes each request, and serves
 * containers, users, discussions, comments, attachments, shares and the OAuth sign-in and token grants.
 */
final class SmartsheetApi extends SheetApi {
    final Map<String, Long> tokens = new HashMap<>(), refreshTokens = new HashMap<>(), codes = new HashMap<>();
    final Map<String, long[]> downloads = new HashMap<>();
    final ObjectNode client;
    final JsonNode serverInfo;

    SmartsheetApi(byte[] seedJson) throws IOException {
        JsonNode seed = M.readTree(seedJson);
        client = (ObjectNode) seed.get("client");
        serverInfo = seed.get("serverInfo");
        load(seed, "users", users);
        for (ObjectNode u : users.values()) {
            u.putIfAbsent("name", TextNode.valueOf(u.path("firstName").asText() + " " + u.path("lastName").asText()));
            tokens.put(u.path("_token").asText(), u.get("id").asLong());
        }
        me = users.values().iterator().next();
        Map.of("groups", groups, "contacts", contacts, "workspaces", workspaces, "folders", folders, "reports", reports, "templates", templates,
                "discussions", discussions, "comments", comments, "attachments", attachments, "shares", shares).forEach((k, m) -> load(seed, k, m));
        seed.path("favorites").forEach(f -> favorites.add((ObjectNode) f));
        workspaces.values().forEach(w -> w.put("permalink", permalink("workspaces", w)));
        folders.values().forEach(f -> f.put("permalink", permalink("folders", f)));
        reports.values().forEach(r -> r.put("permalink", permalink("reports", r)));
        templates.values().forEach(t -> t.put("permalink", permalink("templates", t)));
        for (ObjectNode c : comments.values()) {
            c.put("_sheet", found(discussions.get(c.get("discussionId").asLong())).get("_sheet").asLong());
            c.putIfAbsent("createdBy", who());
            c.putIfAbsent("modifiedAt", c.get("createdAt"));
        }
        for (ObjectNode a : attachments.values()) {
            byte[] data = a.path("_text").asText().getBytes(StandardCharsets.UTF_8);
            a.remove("_text");
            if ("FILE".equals(a.path("attachmentType").asText())) {
                a.put("_data", data).put("sizeInKb", (data.length + 1023) / 1024);
            }
            a.putIfAbsent("createdBy", who());
        }
        for (JsonNode j : seed.path("sheets")) {
            Sheet s = newSheet(j.get("id").asLong(), j.get("name").asText(), j.path("_parent").asLong());
            j.path("columns").forEach(c -> s.columns.add(newColumn(s.columns, c, true)));
            for (JsonNode r : j.path("rows")) {
                Row row = newRow(r.get("id").asLong());
                for (int i = 0; i < r.path("cells").size(); i++) {
                    JsonNode v = r.path("cells").get(i);
                    ObjectNode c = obj("columnId", s.columns.get(i).get("id"), "value", v.isObject() ? v.get("value") : v);
                    if (v.has("url")) {
                        c.set("hyperlink", obj("url", v.get("url")));
                    }
                    put(row, c.get("columnId").asLong(), makeCell(s, c));
                }
                s.rows.add(row);
            }
        }
    }

    void load(JsonNode seed, String key, Map<Long, ObjectNode> into) {
        for (JsonNode n : seed.path(key)) {
            ObjectNode o = (ObjectNode) n;
            if (Set.of("groups", "reports", "comments", "attachments", "shares").contains(key)) {
                o.putIfAbsent("createdAt", TextNode.valueOf(now()));
                o.putIfAbsent("modifiedAt", o.get("createdAt"));
            }
            into.put(o.get("id").asLong(), o);
        }
    }

    List<String> seedTokens() {
        return users.values().stream().map(u -> u.path("_token").asText()).collect(Collectors.toList());
    }

    String client() {
        return "id " + client.path("clientId").asText() + ", secret " + client.path("secret").asText() + ", redirect " + client.path("redirectUrl").asText();
    }

    // ---- request entry ----

    synchronized Reply handle(String method, String target, Map<String, String> h, byte[] body, String host) {
        try {
            this.host = host;
            int q = target.indexOf('?');
            String path = q < 0 ? target : target.substring(0, q);
            Map<String, String> query = query(q < 0 ? "" : target.substring(q + 1));
            if (host.startsWith("app.")) {
                if (method.equals("GET") && path.equals("/b/authorize")) {
                    return authorize(query);
                }
                throw notFound();
            }
            if (method.equals("GET") && path.startsWith("/files/")) {
                return download(path.substring(7));
            }
            if (method.equals("POST") && path.equals("/2.0/token")) {
                return token(query);
            }
            if (!path.startsWith("/2.0/")) {
                throw notFound();
            }
            String auth = h.getOrDefault("authorization", "");
            // Requests are never throttled here; Smartsheet answers with status 429 once a caller
            // passes its rate limit.
            if (!auth.regionMatches(true, 0, "Bearer ", 0, 7) || auth.substring(7).isBlank()) {
                throw new Fail(401, 1001, "An Access Token is required.");
            }
            // A token issued here stays valid for as long as the stub runs, even though the grant
            // reports expires_in; real Smartsheet access tokens stop working after that time.
            Long uid = tokens.get(auth.substring(7).trim());
            if (uid == null) {
                throw new Fail(401, 1002, "Your Access Token is invalid.");
            }
            me = users.get(uid);
            List<Long> ids = new ArrayList<>();
            StringBuilder key = new StringBuilder(method).append(' ');
            for (String seg : path.substring(5).split("/")) {
                boolean num = seg.matches("\\d{1,18}");
                if (num) {
                    ids.add(Long.parseLong(seg));
                }
                key.append(num ? "#" : seg).append('/');
            }
            ids.addAll(List.of(0L, 0L, 0L));
            return route(key.substring(0, key.length() - 1), ids.get(0), ids.get(1), ids.get(2), query, h, body);
        } catch (RuntimeException e) {
            Fail f = e instanceof Fail ? (Fail) e : new Fail(500, 4000, "An unexpected error has occurred: " + e);
            ObjectNode err = obj("errorCode", f.code, "message", f.getMessage(), "error", f.error, "refId", Long.toHexString(System.nanoTime()));
            return new Reply(f.status, JSON, err.toString().getBytes(StandardCharsets.UTF_8), null);
        }
    }

    Reply route(String key, long a, long b, long c, Map<String, String> q, Map<String, String> h, byte[] body) {
        switch (key) {
            case "GET sheets": return ok(page(sheets.values().stream().map(this::summary).collect(Collectors.toList()), q));
            case "POST sheets": return createSheet(0, json(body));
            case "POST sheets/import": return importSheet(0, q, h, body);
            case "POST folders/#/sheets/import": return importSheet(id(folders, a), q, h, body);
            case "POST workspaces/#/sheets/import": return importSheet(id(workspaces, a), q, h, body);
            case "GET sheets/#": return ok(sheetJson(sheet(a), q));
            case "DELETE sheets/#": return deleteSheet(sheet(a));
            case "POST sheets/#/copy": return copySheet(sheet(a), json(body), q, false);
            case "POST sheets/#/move": return copySheet(sheet(a), json(body), q, true);
            case "GET sheets/#/rows/#": return ok(rowJson(sheet(a), row(sheet(a), b), q));
            case "POST sheets/#/rows": return writeRows(sheet(a), json(body), true);
            case "PUT sheets/#/rows": return writeRows(sheet(a), json(body), false);
            case "DELETE sheets/#/rows": return deleteRows(sheet(a), q.get("ids"));
            case "POST sheets/#/rows/copy": return copyRows(sheet(a), json(body), q, false);
            case "POST sheets/#/rows/move": return copyRows(sheet(a), json(body), q, true);
            case "GET sheets/#/rows/#/columns/#/history": column(sheet(a), c, 404);
                return ok(page(row(sheet(a), b).history.getOrDefault(c, List.of()), q));
            case "GET sheets/#/columns": return ok(page(columnsJson(sheet(a)), q));
            case "GET sheets/#/columns/#": return ok(columnsJson(sheet(a)).get(sheet(a).columns.indexOf(column(sheet(a), b, 404))));
            case "POST sheets/#/columns": return addColumns(sheet(a), json(body));
            case "PUT sheets/#/columns/#": return updateColumn(sheet(a), column(sheet(a), b, 404), json(body));
            case "DELETE sheets/#/columns/#": return deleteColumn(sheet(a), column(sheet(a), b, 404));
            case "GET reports": return ok(page(select(reports, r -> true), q));
            case "GET reports/#": return ok(reportJson(found(reports.get(a)), q));
            case "GET home": return ok(contents(0, true).set("workspaces", M.createArrayNode().addAll(
                    workspaces.values().stream().map(w -> container(w, true)).collect(Collectors.toList()))));
            case "GET folders/#": return ok(container(found(folders.get(a)), "true".equalsIgnoreCase(q.get("loadAll"))));
            case "GET workspaces": return ok(page(select(workspaces, w -> true), q));
            case "GET workspaces/#": return ok(container(found(workspaces.get(a)), "true".equalsIgnoreCase(q.get("loadAll"))));
            case "GET templates", "GET templates/user": return ok(page(select(templates, t -> !t.path("_public").asBoolean()), q));
            case "GET templates/public": return ok(page(select(templates, t -> t.path("_public").asBoolean()), q));
            case "GET users": return ok(page(select(users, u -> true), q));
            case "GET users/#": return ok(pub(found(users.get(a))));
            case "GET users/me": return ok(pub(me));
            case "GET groups": return ok(page(select(groups, g -> true), q));
            case "GET groups/#": return ok(groupJson(found(groups.get(a))));
            case "GET contacts": return ok(page(select(contacts, x -> true), q));
            case "GET contacts/#": return ok(pub(found(contacts.get(a))));
            case "GET favorites": return ok(page(favorites, q));
            case "GET serverinfo": return ok(serverInfo);
            case "GET sheets/#/discussions": return ok(page(discussionList(sheet(a).id, d -> true, q), q));
            case "GET sheets/#/rows/#/discussions": row(sheet(a), b);
                return ok(page(discussionList(a, d -> d.path("parentId").asLong() == b, q), q));
            case "GET sheets/#/discussions/#": return ok(discussionJson(owned(discussions, b, a), true, true));
            case "POST sheets/#/discussions": return addDiscussion(sheet(a), "SHEET", a, json(body));
            case "POST sheets/#/rows/#/discussions": return addDiscussion(sheet(a), "ROW", row(sheet(a), b).id, json(body));
            case "POST sheets/#/discussions/#/comments": return addComment(owned(discussions, b, a), json(body));
            case "GET sheets/#/comments/#": return ok(commentJson(owned(comments, b, a), true));
            case "GET sheets/#/attachments": return ok(page(select(attachments, x -> x.path("_sheet").asLong() == sheet(a).id), q));
            case "GET sheets/#/rows/#/attachments": row(sheet(a), b);
                return ok(page(attachmentsOf(a, "ROW", Set.of(b)), q));
            case "GET sheets/#/discussions/#/attachments": owned(discussions, b, a);
                return ok(page(attachmentsOf(a, "COMMENT", commentIds(b)), q));
            case "GET sheets/#/attachments/#": return ok(attachmentJson(owned(attachments, b, a)));
            case "DELETE sheets/#/attachments/#": attachments.remove(owned(attachments, b, a).get("id").asLong());
                return done(null);
            case "POST sheets/#/rows/#/attachments": return addAttachment(a, "ROW", row(sheet(a), b).id, h, body);
            case "GET sheets/#/shares": return ok(page(select(shares, s -> s.path("_on").asLong() == sheet(a).id), q));
            case "GET workspaces/#/shares": return ok(page(select(shares, s -> s.path("_on").asLong() == id(workspaces, a)), q));
            case "GET sheets/#/shares/#", "GET workspaces/#/shares/#": return ok(pub(share(a, b)));
            default: throw notFound();
        }
    }

    ObjectNode contents(long id, boolean deep) {
        Predicate<ObjectNode> here = x -> x.path("_parent").asLong() == id;
        return obj("sheets", M.createArrayNode().addAll(sheets.values().stream().filter(s -> s.parent == id).map(this::summary).collect(Collectors.toList())),
                "folders", M.createArrayNode().addAll(folders.values().stream().filter(here).map(f -> deep ? container(f, true) : pub(f)).collect(Collectors.toList())),
                "reports", M.createArrayNode().addAll(select(reports, here)),
                "templates", M.createArrayNode().addAll(select(templates, here)));
    }

    ObjectNode container(ObjectNode f, boolean deep) {
        return pub(f).setAll(contents(f.get("id").asLong(), deep));
    }

    ObjectNode groupJson(ObjectNode g) {
        ArrayNode members = M.createArrayNode();
        g.path("_members").forEach(id -> {
            ObjectNode u = users.get(id.asLong());
            members.add(obj("id", u.get("id"), "email", u.get("email"), "firstName", u.get("firstName"), "lastName", u.get("lastName"), "name", u.get("name")));
        });
        return pub(g).set("members", members);
    }

    // ---- discussions, comments, attachments, shares ----

    List<ObjectNode> discussionList(long sheet, Predicate<ObjectNode> filter, Map<String, String> q) {
        return discussions.values().stream().filter(d -> d.path("_sheet").asLong() == sheet && filter.test(d))
                .map(d -> discussionJson(d, includes(q, "comments"), includes(q, "attachments"))).collect(Collectors.toList());
    }

    ObjectNode discussionJson(ObjectNode d, boolean withComments, boolean withAttachments) {
        List<ObjectNode> cs = comments.values().stream().filter(c -> c.get("discussionId").asLong() == d.get("id").asLong()).collect(Collectors.toList());
        ObjectNode o = pub(d).put("commentCount", cs.size());
        if (!cs.isEmpty()) {
            o.set("createdBy", cs.get(0).get("createdBy"));
            o.set("lastCommentedAt", cs.get(cs.size() - 1).get("createdAt"));
            o.set("lastCommentedUser", cs.get(cs.size() - 1).get("createdBy"));
        }
        if (withComments) {
            o.set("comments", M.createArrayNode().addAll(cs.stream().map(c -> commentJson(c, withAttachments)).collect(Collectors.toList())));
        }
        if (withAttachments) {
            o.set("commentAttachments", M.createArrayNode().addAll(attachmentsOf(d.get("_sheet").asLong(), "COMMENT", commentIds(d.get("id").asLong()))));
        }
        return o;
    }

    ObjectNode commentJson(ObjectNode c, boolean withAttachments) {
        ObjectNode o = pub(c);
        if (withAttachments) {
            o.set("attachments", M.createArrayNode().addAll(attachmentsOf(c.get("_sheet").asLong(), "COMMENT", Set.of(c.get("id").asLong()))));
        }
        return o;
    }

    Reply addDiscussion(Sheet s, String parentType, long parentId, JsonNode b) {
        String text = required(b.path("comment"), "text");
        ObjectNode d = obj("id", next++, "title", b.path("title").asText(text), "parentType", parentType, "parentId", parentId,
                "accessLevel", "OWNER", "readOnly", false, "_sheet", s.id);
        discussions.put(d.get("id").asLong(), d);
        comment(d, text);
        return done(discussionJson(d, true, false));
    }

    Reply addComment(ObjectNode d, JsonNode b) {
        return done(commentJson(comment(d, required(b, "text")), false));
    }

    ObjectNode comment(ObjectNode d, String text) {
        ObjectNode c = obj("id", next++, "discussionId", d.get("id"), "text", text, "createdBy", who(), "createdAt", now(),
                "modifiedAt", now(), "_sheet", d.get("_sheet"));
        comments.put(c.get("id").asLong(), c);
        return c;
    }

    // a file attachment gets a temporary download URL, served under /files/ on the same host
    ObjectNode attachmentJson(ObjectNode a) {
        ObjectNode o = pub(a);
        if (a.has("_data")) {
            String key = fresh();
            downloads.put(key, new long[] {a.get("id").asLong(), System.currentTimeMillis() + 120_000});
            o.put("url", "https://" + host + "/files/" + key).put("urlExpiresInMillis", 120_000);
        }
        return o;
    }

    Reply download(String key) {
        long[] d = downloads.get(key);
        ObjectNode a = d == null || d[1] < System.currentTimeMillis() ? null : attachments.get(d[0]);
        if (a == null) {
            throw notFound();
        }
        return new Reply(200, a.path("mimeType").asText("application/octet-stream"), Base64.getDecoder().decode(a.get("_data").asText()), null);
    }

    Reply addAttachment(long sheet, String parentType, long parentId, Map<String, String> h, byte[] body) {
        String type = h.getOrDefault("content-type", "application/octet-stream");
        ObjectNode a = obj("id", next++, "parentType", parentType, "parentId", parentId, "createdAt", now(), "createdBy", who(), "_sheet", sheet);
        if (type.startsWith("application/json")) {
            JsonNode j = json(body);
            String url = required(j, "url");
            a.put("name", j.path("name").asText(url)).put("attachmentType", j.path("attachmentType").asText("LINK")).put("url", url);
        } else {
            Part p = new Part(filename(h.get("content-disposition")), type, body);
            if (p.name() == null) {
                throw new Fail(400, 1012, "Required object attribute(s) are missing from your request: filename.");
            }
            a.put("name", p.name()).put("attachmentType", "FILE").put("mimeType", p.type())
                    .put("sizeInKb", (p.data().length + 1023) / 1024).put("_data", p.data());
        }
        attachments.put(a.get("id").asLong(), a);
        return done(pub(a));
    }

    ObjectNode share(long on, long id) {
        ObjectNode s = found(shares.get(id));
        if (s.path("_on").asLong() != on) {
            throw notFound();
        }
        return s;
    }

    // ---- OAuth ----

    Reply authorize(Map<String, String> q) {
        String redirect = client.get("redirectUrl").asText();
        if (!client.get("clientId").asText().equals(q.get("client_id")) || !"code".equals(q.get("response_type"))
                || !redirect.equals(q.getOrDefault("redirect_uri", redirect))) {
            throw new Fail(400, 1018, "Invalid client_id, response_type or redirect_uri.", "invalid_request");
        }
        String code = fresh();
        // The code is only removed when it is redeemed, so it never times out despite the
        // expires_in sent in the redirect; Smartsheet codes expire after that period.
        codes.put(code, users.keySet().iterator().next());
        String loc = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code + "&expires_in=599952"
                + (q.containsKey("state") ? "&state=" + URLEncoder.encode(q.get("state"), StandardCharsets.UTF_8) : "");
        return new Reply(302, "text/plain", new byte[0], loc);
    }

    // the client proves itself with hash = SHA-256 hex of "secret|code-or-refresh-token"
    Reply token(Map<String, String> p) {
        String grant = String.valueOf(p.get("grant_type"));
        String proof = grant.equals("refresh_token") ? p.get("refresh_token") : p.get("code");
        String secret = client.get("secret").asText();
        if (!client.get("clientId").asText().equals(p.get("client_id"))
                || !sha256(secret + "|" + proof).equalsIgnoreCase(String.valueOf(p.get("hash")))) {
            throw new Fail(401, 1004, "The client_id or client secret is invalid.", "invalid_client");
        }
        if (!grant.equals("authorization_code") && !grant.equals("refresh_token")) {
            throw new Fail(400, 1018, "The grant_type " + grant + " is not supported.", "unsupported_grant_type");
        }
        Long uid = proof == null ? null : (grant.equals("refresh_token") ? refreshTokens : codes).remove(proof);
        if (uid == null) {
            throw new Fail(400, 1003, "The authorization code or refresh token is invalid or expired.", "invalid_grant");
        }
        String access = fresh(), refresh = fresh();
        tokens.put(access, uid);
        refreshTokens.put(refresh, uid);
        return ok(obj("access_token", access, "token_type", "bearer", "refresh_token", refresh, "expires_in", 604799));
    }

    static String sha256(String s) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String fresh() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
