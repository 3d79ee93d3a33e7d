/*
 * Answers every request from one synchronized handler that routes by path and method; POST form
 * fields are merged over the query string, and any exception becomes a 500 reply. Records,
 * catalogs and users are read once from the class path at start, and the spell-check vocabulary is
 * built from all record words. Sign-in state has to be built in order: a user and password give a
 * TGT, a TGT gives a single-use ST, and validating that ST gives the token kept for that TGT,
 * which stays live until the TGT is deleted. Favorites synch and permission-4 pages are served
 * only for a live token.
 */
package ru.ixleno.eRSL.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Stand-in for the servers the app talks to, which can't be had here: the search service (api/),
 * the sign-in service (auth/, ticket style), the favorites service (favorites/) and the document
 * service (doc/). One in-process HTTP server on 127.0.0.1 with a free port, working over the
 * records and users in stubs/data.
 */
public class StubServer {
    private static final Pattern FIELD = Pattern.compile("\\b(author|title|content|pub_place|storage_code|isbn):");
    private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}]+");

    private final HttpServer server;
    private final String base;
    private final JsonArray catalogs;
    private final List<JsonObject> records = new ArrayList<JsonObject>();
    // every word of the records, for the spell check
    private final TreeSet<String> vocabulary = new TreeSet<String>();
    private final JsonArray users;

    // sign-in state: ticket-granting ticket -> user, service ticket -> ticket-granting ticket,
    // ticket-granting ticket -> access token, access token -> user id
    private final Map<String, JsonObject> ticketGrantingTickets = new HashMap<String, JsonObject>();
    private final Map<String, String> serviceTickets = new HashMap<String, String>();
    private final Map<String, String> tokensOfTickets = new HashMap<String, String>();
    private final Map<String, String> liveTokens = new HashMap<String, String>();
    private int ticketCounter = 0;

    // favorites of each user id: docStorageId -> state
    private final Map<String, Map<String, Favorite>> favorites = new HashMap<String, Map<String, Favorite>>();

    private static class Favorite {
        boolean present;
        long changed;
        TreeSet<Integer> pages = new TreeSet<Integer>();
        TreeSet<Integer> removedPages = new TreeSet<Integer>();
    }

    public static StubServer start() throws IOException {
        return new StubServer();
    }

    private StubServer() throws IOException {
        JsonObject data = JsonParser.parseReader(reader("records.json")).getAsJsonObject();
        catalogs = data.getAsJsonArray("catalogs");
        for (JsonElement record : data.getAsJsonArray("records")) {
            records.add(record.getAsJsonObject());
            vocabulary.addAll(words(fieldText(record.getAsJsonObject(), "")));
        }
        users = JsonParser.parseReader(reader("users.json")).getAsJsonArray();

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.start();
    }

    private static InputStreamReader reader(String name) {
        return new InputStreamReader(StubServer.class.getClassLoader().getResourceAsStream(name), StandardCharsets.UTF_8);
    }

    public String searchUrl() { return base + "/api/"; }
    public String favoritesUrl() { return base + "/favorites/"; }
    public String authUrl() { return base + "/auth/"; }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            Map<String, List<String>> params = parse(exchange.getRequestURI().getRawQuery());
            if (method.equals("POST")) {
                params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            String[] parts = path.split("/");
            if (path.equals("/api/databases")) {
                send(exchange, 200, "application/json", catalogs.toString());
            } else if (path.equals("/api/search") && method.equals("POST")) {
                send(exchange, 200, "application/json", search(params).toString());
            } else if (path.equals("/auth/tickets") && method.equals("POST")) {
                login(exchange, first(params, "username"), first(params, "password"));
            } else if (path.startsWith("/auth/tickets/") && method.equals("POST")) {
                serviceTicket(exchange, parts[3]);
            } else if (path.startsWith("/auth/tickets/") && method.equals("DELETE")) {
                ticketGrantingTickets.remove(parts[3]);
                liveTokens.remove(tokensOfTickets.remove(parts[3]));
                send(exchange, 200, "text/plain", "");
            } else if (path.equals("/auth/serviceValidate")) {
                send(exchange, 200, "application/xml", validate(first(params, "ticket")));
            } else if (path.equals("/favorites/synch") && method.equals("POST")) {
                send(exchange, 200, "application/json", synch(params).toString());
            } else if (path.startsWith("/doc/") && parts.length == 4 && parts[3].equals("count")) {
                send(exchange, 200, "application/json", count(parts[2], first(params, "accessToken")).toString());
            } else if (path.startsWith("/doc/") && parts.length == 5 && parts[3].equals("page")) {
                page(exchange, parts[2], Integer.parseInt(parts[4]), first(params, "accessToken"));
            } else {
                send(exchange, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    // ---- search service

    private JsonObject search(Map<String, List<String>> params) {
        long startTime = System.nanoTime();
        JsonObject response = new JsonObject();
        List<JsonObject> found = new ArrayList<JsonObject>();
        String query = first(params, "search");
        Map<String, List<String>> fields = fieldQueries(query == null ? "" : query);
        if ("doc".equals(first(params, "requestType"))) {
            for (JsonObject record : records) {
                if (record.get("docStorageId").getAsString().equals(first(params, "docStorageId"))) {
                    found.add(record);
                }
            }
        } else {
            String autoSpell = spellCheck(fields);
            if (autoSpell != null) {
                JsonObject spell = new JsonObject();
                spell.addProperty("replacedString", query);
                spell.addProperty("newString", autoSpell);
                response.add("AutoSpell", spell);
            }
            final Map<JsonObject, Integer> scores = new HashMap<JsonObject, Integer>();
            for (JsonObject record : records) {
                int score = score(record, fields);
                if (score >= 0 && passesFilters(record, params)) {
                    found.add(record);
                    scores.put(record, score);
                }
            }
            String sortBy = first(params, "sortby");
            if ("pubyear".equals(sortBy)) {
                found.sort(Comparator.comparing((JsonObject r) -> r.get("pubyear").getAsString()).reversed());
            } else if ("author".equals(sortBy)) {
                found.sort(Comparator.comparing((JsonObject r) -> r.get("author").getAsString()));
            } else {
                found.sort(Comparator.comparing((JsonObject r) -> -scores.get(r)));
            }
        }
        int pageSize = intParam(params, "pagesize", 10);
        int page = intParam(params, "page", 1);
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * pageSize; i < Math.min(found.size(), page * pageSize); i++) {
            items.add(toFindedRecord(found.get(i), fields));
        }
        response.addProperty("PageSize", pageSize);
        response.addProperty("PageNumber", page);
        response.addProperty("TotalHits", found.size());
        response.addProperty("SearchTime", String.format(Locale.US, "%.3f", (System.nanoTime() - startTime) / 1e9));
        response.add("items", items);
        return response;
    }

    /** Splits " author: X title: Y" into fields; words before any field go under "" */
    private static Map<String, List<String>> fieldQueries(String query) {
        Map<String, List<String>> fields = new LinkedHashMap<String, List<String>>();
        Matcher matcher = FIELD.matcher(query);
        String field = "";
        int start = 0;
        while (matcher.find()) {
            addWords(fields, field, query.substring(start, matcher.start()));
            field = matcher.group(1);
            start = matcher.end();
        }
        addWords(fields, field, query.substring(start));
        return fields;
    }

    private static void addWords(Map<String, List<String>> fields, String field, String text) {
        List<String> words = words(text);
        if (!words.isEmpty()) {
            if (!fields.containsKey(field)) fields.put(field, new ArrayList<String>());
            fields.get(field).addAll(words);
        }
    }

    private static List<String> words(String text) {
        List<String> words = new ArrayList<String>();
        Matcher matcher = WORD.matcher(text.toLowerCase(Locale.ROOT));
        while (matcher.find()) words.add(matcher.group());
        return words;
    }

    private static String fieldText(JsonObject record, String field) {
        switch (field) {
            case "author": return str(record, "author");
            case "title": return str(record, "title");
            case "content": return String.join(" ", contentPages(record));
            case "pub_place": return str(record, "pubPlace");
            case "storage_code": return str(record, "storageCode");
            case "isbn": return str(record, "isbn");
            default:
                return str(record, "author") + " " + str(record, "title") + " " + str(record, "pubPlace") + " "
                        + str(record, "pubyear") + " " + String.join(" ", contentPages(record));
        }
    }

    /** -1 when a query word is missing from its field, else the number of word hits */
    private static int score(JsonObject record, Map<String, List<String>> fields) {
        int score = 0;
        for (Map.Entry<String, List<String>> field : fields.entrySet()) {
            List<String> recordWords = words(fieldText(record, field.getKey()));
            for (String word : field.getValue()) {
                int hits = 0;
                for (String recordWord : recordWords) if (recordWord.startsWith(word)) hits++;
                if (hits == 0) return -1;
                score += hits;
            }
        }
        return score;
    }

    /** The query with each unknown word replaced by the closest word of the records, or null */
    private String spellCheck(Map<String, List<String>> fields) {
        boolean replaced = false;
        StringBuilder corrected = new StringBuilder();
        for (Map.Entry<String, List<String>> field : fields.entrySet()) {
            if (!field.getKey().isEmpty()) corrected.append(" ").append(field.getKey()).append(":");
            for (String word : field.getValue()) {
                String best = word;
                if (vocabulary.ceiling(word) == null || !vocabulary.ceiling(word).startsWith(word)) {
                    int bestDistance = word.length() < 5 ? 1 : 2;
                    for (String candidate : vocabulary) {
                        int distance = distance(word, candidate);
                        if (distance <= bestDistance) {
                            best = candidate;
                            bestDistance = distance - 1;
                        }
                    }
                }
                replaced |= !best.equals(word);
                corrected.append(" ").append(best);
            }
        }
        return replaced ? corrected.toString().trim() : null;
    }

    private static int distance(String a, String b) {
        int[] previous = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) previous[j] = j;
        for (int i = 1; i <= a.length(); i++) {
            int[] current = new int[b.length() + 1];
            current[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                current[j] = Math.min(Math.min(current[j - 1], previous[j]) + 1,
                        previous[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
            }
            previous = current;
        }
        return previous[b.length()];
    }

    private static boolean passesFilters(JsonObject record, Map<String, List<String>> params) {
        List<String> databases = params.get("databases[]");
        if (databases != null && !databases.contains(str(record, "catalog"))) return false;
        boolean digitised = record.get("pages").getAsInt() > 0;
        int permission = record.get("permission").getAsInt();
        if ("1".equals(first(params, "elfunds")) && !digitised) return false;
        if ("1".equals(first(params, "nofile")) && digitised) return false;
        if ("1".equals(first(params, "accessFree")) && permission != 2) return false;
        if ("1".equals(first(params, "accessLimited")) && permission == 2) return false;
        String vakCode = first(params, "vakcodes[]");
        if (vakCode != null && !vakCode.isEmpty() && !str(record, "vakCode").startsWith(vakCode)) return false;
        int year = record.get("pubyear").getAsInt();
        String from = first(params, "pubyearfrom");
        String to = first(params, "pubyearto");
        if (from != null && !from.isEmpty() && year < Integer.parseInt(from)) return false;
        if (to != null && !to.isEmpty() && year > Integer.parseInt(to)) return false;
        return true;
    }

    /** A record in the search service's shape, with its data block and the snippets of the query */
    private JsonObject toFindedRecord(JsonObject record, Map<String, List<String>> fields) {
        boolean digitised = record.get("pages").getAsInt() > 0;
        JsonObject item = new JsonObject();
        item.addProperty("id", str(record, "id"));
        item.addProperty("docStorageId", str(record, "docStorageId"));
        item.addProperty("authorInfo", str(record, "author"));
        item.addProperty("mainInfo", str(record, "title") + ". - " + str(record, "pubPlace") + ", " + str(record, "pubyear"));
        item.addProperty("otherInfo", "ISBN " + str(record, "isbn"));
        item.addProperty("catalog", str(record, "catalog"));

        JsonObject data = new JsonObject();
        JsonArray url = new JsonArray();
        if (digitised) url.add(base + "/doc/" + str(record, "docStorageId"));
        data.add("url", url);
        data.addProperty("permission", record.get("permission").getAsInt());
        data.addProperty("fdate", digitised ? str(record, "fdate") : "");
        data.addProperty("pubyear", str(record, "pubyear"));
        JsonArray vakCode = new JsonArray();
        vakCode.add(str(record, "vakCode"));
        data.add("vak_code", vakCode);
        JsonArray db = new JsonArray();
        db.add(str(record, "catalog"));
        data.add("db", db);
        data.addProperty("hasFile", digitised);
        item.add("data", data);

        List<String> queryWords = new ArrayList<String>();
        for (List<String> words : fields.values()) queryWords.addAll(words);
        JsonArray snippets = new JsonArray();
        List<String> pages = contentPages(record);
        for (int page = 0; page < pages.size(); page++) {
            for (String word : words(pages.get(page))) {
                if (queryWords.stream().anyMatch(word::startsWith)) {
                    JsonObject snippet = new JsonObject();
                    snippet.addProperty("page", Integer.toString(page + 1));
                    snippet.addProperty("fragment", pages.get(page));
                    snippets.add(snippet);
                    break;
                }
            }
        }
        item.add("snippets", snippets);
        return item;
    }

    private static List<String> contentPages(JsonObject record) {
        List<String> pages = new ArrayList<String>();
        if (record.has("content")) for (JsonElement page : record.getAsJsonArray("content")) pages.add(page.getAsString());
        return pages;
    }

    // ---- sign-in service

    private void login(HttpExchange exchange, String login, String password) throws IOException {
        for (JsonElement element : users) {
            JsonObject user = element.getAsJsonObject();
            if (str(user, "login").equals(login) && str(user, "password").equals(password)) {
                String ticket = "TGT-" + (++ticketCounter);
                ticketGrantingTickets.put(ticket, user);
                exchange.getResponseHeaders().add("Location", base + "/auth/tickets/" + ticket);
                send(exchange, 201, "text/plain", "");
                return;
            }
        }
        send(exchange, 400, "text/plain", "bad credentials");
    }

    private void serviceTicket(HttpExchange exchange, String ticketGrantingTicket) throws IOException {
        if (!ticketGrantingTickets.containsKey(ticketGrantingTicket)) {
            send(exchange, 404, "text/plain", "no such ticket");
            return;
        }
        String serviceTicket = "ST-" + (++ticketCounter);
        serviceTickets.put(serviceTicket, ticketGrantingTicket);
        send(exchange, 200, "text/plain", serviceTicket);
    }

    /**
     * Only the ticket parameter is read: the CAS protocol also requires a service parameter on
     * validation. CAS answers INVALID_REQUEST when that parameter is missing and INVALID_SERVICE
     * when it does not match the ticket's service, and this stub gives neither.
     */
    private String validate(String serviceTicket) {
        String ticketGrantingTicket = serviceTickets.remove(serviceTicket);
        JsonObject user = ticketGrantingTicket == null ? null : ticketGrantingTickets.get(ticketGrantingTicket);
        if (user == null) {
            return "<cas:serviceResponse><cas:authenticationFailure code=\"INVALID_TICKET\"/></cas:serviceResponse>";
        }
        String token = tokensOfTickets.get(ticketGrantingTicket);
        if (token == null) {
            token = "AT-" + (++ticketCounter) + "-" + Long.toHexString(System.nanoTime());
            tokensOfTickets.put(ticketGrantingTicket, token);
            liveTokens.put(token, str(user, "uid"));
        }
        return "<cas:serviceResponse><cas:authenticationSuccess><cas:user>" + str(user, "uid") + "</cas:user>"
                + "<cas:attributes><cas:firstname>" + str(user, "firstname") + "</cas:firstname><cas:lastname>"
                + str(user, "lastname") + "</cas:lastname><cas:accessToken>" + token
                + "</cas:accessToken></cas:attributes></cas:authenticationSuccess></cas:serviceResponse>";
    }

    // ---- favorites service

    private JsonObject synch(Map<String, List<String>> params) {
        JsonObject response = new JsonObject();
        String uid = liveTokens.get(first(params, "accessToken"));
        if (uid == null) {
            JsonObject error = new JsonObject();
            error.addProperty("code", "403");
            error.addProperty("message", "access token refused");
            response.add("error", error);
            return response;
        }
        long currentTime = Long.parseLong(first(params, "currentTime"));
        String lastSynch = first(params, "lastSynch");
        if (!favorites.containsKey(uid)) favorites.put(uid, new HashMap<String, Favorite>());
        Map<String, Favorite> userFavorites = favorites.get(uid);

        List<JsonObject> events = new ArrayList<JsonObject>();
        for (JsonElement event : JsonParser.parseString(first(params, "events")).getAsJsonArray()) events.add(event.getAsJsonObject());
        events.sort(Comparator.comparing((JsonObject e) -> e.get("datetime").getAsLong()));
        for (JsonObject event : events) {
            String docStorageId = str(event, "docStorageId");
            if (!userFavorites.containsKey(docStorageId)) userFavorites.put(docStorageId, new Favorite());
            Favorite favorite = userFavorites.get(docStorageId);
            boolean add = str(event, "action").equals("add");
            favorite.changed = currentTime;
            if (event.has("pageNumber")) {
                int page = event.get("pageNumber").getAsInt();
                (add ? favorite.pages : favorite.removedPages).add(page);
                (add ? favorite.removedPages : favorite.pages).remove(page);
            } else {
                favorite.present = add;
                if (!add) favorite.pages.clear();
            }
        }

        JsonArray toAdd = new JsonArray();
        JsonArray toRemove = new JsonArray();
        for (Map.Entry<String, Favorite> entry : userFavorites.entrySet()) {
            Favorite favorite = entry.getValue();
            if (lastSynch != null && favorite.changed < Long.parseLong(lastSynch)) continue;
            if (favorite.present) {
                toAdd.add(docData(entry.getKey(), favorite.pages));
                if (!favorite.removedPages.isEmpty()) toRemove.add(docData(entry.getKey(), favorite.removedPages));
            } else {
                toRemove.add(docData(entry.getKey(), new TreeSet<Integer>()));
            }
        }
        JsonObject result = new JsonObject();
        result.add("documentsToAdd", toAdd);
        result.add("documentsToRemove", toRemove);
        response.add("result", result);
        return response;
    }

    private static JsonObject docData(String docStorageId, TreeSet<Integer> pages) {
        JsonObject doc = new JsonObject();
        doc.addProperty("docStorageId", docStorageId);
        doc.add("pageNumbers", new Gson().toJsonTree(pages));
        return doc;
    }

    // ---- document service

    private JsonObject findRecord(String docStorageId) {
        for (JsonObject record : records) {
            if (str(record, "docStorageId").equals(docStorageId) && record.get("pages").getAsInt() > 0) return record;
        }
        return null;
    }

    private JsonObject count(String docStorageId, String accessToken) {
        JsonObject response = new JsonObject();
        JsonObject record = findRecord(docStorageId);
        int allPageCount = record == null ? 0 : record.get("pages").getAsInt();
        response.addProperty("allPageCount", allPageCount);
        int pageCount = visiblePages(record, accessToken);
        response.addProperty("pageCount", pageCount);
        if (pageCount == 0) {
            response.addProperty("errorMessage", record != null && record.get("permission").getAsInt() == 4
                    ? "Документ доступен только авторизованным пользователям" : "Документ недоступен для просмотра");
        }
        return response;
    }

    /** Pages this reader may see: all when free (2), or restricted (4) with a live token; 3 when limited (3) */
    private int visiblePages(JsonObject record, String accessToken) {
        if (record == null) return 0;
        int pages = record.get("pages").getAsInt();
        switch (record.get("permission").getAsInt()) {
            case 2: return pages;
            case 3: return Math.min(3, pages);
            case 4: return liveTokens.containsKey(accessToken) ? pages : 0;
            default: return 0;
        }
    }

    private void page(HttpExchange exchange, String docStorageId, int page, String accessToken) throws IOException {
        if (page < 1 || page > visiblePages(findRecord(docStorageId), accessToken)) {
            send(exchange, 403, "text/plain", "page refused");
            return;
        }
        int color = (page * 83 % 256) << 16 | (page * 151 % 256) << 8 | (page * 211 % 256);
        exchange.getResponseHeaders().add("Content-Type", "image/png");
        byte[] png = solidPng(60, 80, color);
        exchange.sendResponseHeaders(200, png.length);
        exchange.getResponseBody().write(png);
        exchange.close();
    }

    /** A width x height PNG of one RGB colour */
    private static byte[] solidPng(int width, int height, int color) throws IOException {
        ByteArrayOutputStream rows = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            rows.write(0);
            for (int x = 0; x < width; x++) {
                rows.write(color >> 16 & 0xff);
                rows.write(color >> 8 & 0xff);
                rows.write(color & 0xff);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(rows.toByteArray());
        deflater.finish();
        byte[] buffer = new byte[65536];
        byte[] compressed = java.util.Arrays.copyOf(buffer, deflater.deflate(buffer));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put((byte) 8).put((byte) 2).put(new byte[3]).array());
        chunk(png, "IDAT", compressed);
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        png.write(ByteBuffer.allocate(4).putInt(data.length).array());
        png.write(type.getBytes(StandardCharsets.US_ASCII));
        png.write(data);
        png.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    // ---- plumbing

    private static String str(JsonObject object, String name) {
        return object.has(name) ? object.get(name).getAsString() : "";
    }

    private static String first(Map<String, List<String>> params, String name) {
        List<String> values = params.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static int intParam(Map<String, List<String>> params, String name, int fallback) {
        String value = first(params, name);
        return value == null || value.isEmpty() ? fallback : Integer.parseInt(value);
    }

    private static Map<String, List<String>> parse(String form) {
        Map<String, List<String>> params = new HashMap<String, List<String>>();
        if (form == null || form.isEmpty()) return params;
        for (String pair : form.split("&")) {
            int equals = pair.indexOf('=');
            String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
            String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
            if (!params.containsKey(name)) params.put(name, new ArrayList<String>());
            params.get(name).add(value);
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
