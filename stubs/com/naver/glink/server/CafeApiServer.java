// Stands in for the cafe API server (the game's community server behind the glink SDK's hosts):
// answers the paths the SDK's request builders use with small JSON (XML for uploads), from what it
// keeps in memory. Runs on 127.0.0.1 at a free port; point SdkContext's hosts at url().
package com.naver.glink.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves canned cafe, article, like and comment calls from in-memory lists over an embedded HTTP
 * server. Each request becomes a Call; handle() logs it, then, holding this object's lock, scans
 * routes newest-first for one whose method matches and whose regex matches the whole path, and
 * sends the route's answer as JSON, or as XML when it is a String. A Failure thrown anywhere in a
 * route becomes an error body with its status. The public fields and lists are the shared state: a
 * test may change them directly, and the routes read and change them on each call. The constructor
 * starts serving at once; stop() ends it.
 */
public class CafeApiServer {

    /**
     * A route that returns null is answered with 404, the same as a path that no route matches.
     */
    public interface Route {
        /** @return the answer: a String as it is (XML), anything else as JSON */
        Object answer(Call call);
    }

    /**
     * One parsed request; handle() sets match to the route's matcher before calling the route, so
     * a route can read its path groups.
     */
    public static class Call {
        public final String method;
        public final String path;
        /** query and form parameters */
        public final Map<String, String> params = new HashMap<>();
        public final Map<String, String> headers = new HashMap<>();
        public final String body;
        public Matcher match;

        /**
         * Header names are lowercased and only the first value of each is kept. The body is read
         * as ISO-8859-1, one char per byte, so the raw bytes survive for regex work. Form fields
         * are parsed after the query, so a form field overwrites a query parameter of the same
         * name.
         */
        Call(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
                headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
            }
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            parse(exchange.getRequestURI().getRawQuery());
            // String.valueOf turns a missing content type into "null", so a request without one
            // reaches no form parsing and does not throw.
            if (String.valueOf(headers.get("content-type")).startsWith("application/x-www-form-urlencoded")) {
                parse(body);
            }
        }

        /**
         * A pair without '=' maps to "", and a repeated name keeps its last value: "a=1&b&a=2"
         * gives a=2 and b="".
         */
        private void parse(String query) {
            if (query == null || query.isEmpty()) return;
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }

        private static String decode(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }

        /**
         * A value that is not a number throws NumberFormatException, which handle() answers with
         * 500.
         */
        public int intParam(String name, int absent) {
            String value = params.get(name);
            return value == null ? absent : Integer.parseInt(value);
        }

        /** The logged-in user (the bearer token names it); a call without one is refused with 401. */
        public String user() {
            String auth = headers.get("authorization");
            // The length check refuses "Bearer " with nothing after it; "Bearer alice" names the
            // user "alice".
            if (auth == null || !auth.startsWith("Bearer ") || auth.length() == 7) {
                throw new Failure(401, "login required");
            }
            return auth.substring(7);
        }
    }

    /**
     * status becomes both the HTTP status and the errorCode in the error body.
     */
    public static class Failure extends RuntimeException {
        final int status;

        public Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static final Gson GSON = new Gson();
    /** The comment server's times, e.g. "2026-01-01T00:00:00+0000" */
    private static final DateTimeFormatter GMT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ").withZone(ZoneOffset.UTC);

    private final HttpServer server;
    /**
     * Each entry is {method, compiled pattern, route}.
     */
    private final List<Object[]> routes = new ArrayList<>();
    /** "METHOD /path?query" of every call, in order */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    /**
     * The cafe fields and the channel map are read on every cafe call, so a test can change them
     * between calls.
     */
    public final int cafeId;
    public String cafeUrl = "dragoncafe";
    public int noticeMenuId = 1;
    public int eventMenuId = 2;
    /** langCode → channel id; the first is the default channel */
    public final Map<String, Integer> channels = new LinkedHashMap<>();
    public final List<Map<String, Object>> menus = new ArrayList<>();
    public final List<Map<String, Object>> articles = new ArrayList<>();
    public final List<Map<String, Object>> comments = new ArrayList<>();
    /**
     * Content or article id to the users who like it; both like routes keep their users here,
     * keyed by the id in the path.
     */
    private final Map<String, List<String>> likes = new HashMap<>();
    /**
     * One counter for both articles and comments, so an article id never equals a comment number.
     */
    private int nextId = 1;

    public CafeApiServer(int cafeId) throws IOException {
        this.cafeId = cafeId;
        channels.put("en", 11);
        channels.put("ja", 12);
        menus.add(map("menuId", 1, "menuName", "Notice"));
        menus.add(map("menuId", 2, "menuName", "Events"));
        menus.add(map("menuId", 3, "menuName", "Free board"));
        // Port 0 lets the system pick a free port; url() reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        // Routes are added before start() so the first request already finds them.
        addRoutes();
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Adds a route; a later route for the same path wins. */
    public void route(String method, String pathRegex, Route route) {
        // Inserting at the front makes handle() try this route before every route added earlier.
        routes.add(0, new Object[]{method, Pattern.compile(pathRegex), route});
    }

    /**
     * Keys must be Strings. The LinkedHashMap keeps the given order in the JSON output.
     */
    public static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Call call = new Call(exchange);
        String query = exchange.getRequestURI().getRawQuery();
        // Logged before routing, so calls that fail or find no route are recorded too.
        calls.add(call.method + " " + call.path + (query != null ? "?" + query : ""));
        int status = 200;
        Object answer = null;
        try {
            // Routing runs under the lock, so routes never change the shared lists at the same
            // time.
            synchronized (this) {
                for (Object[] r : routes) {
                    Matcher m = ((Pattern) r[1]).matcher(call.path);
                    if (r[0].equals(call.method) && m.matches()) {
                        call.match = m;
                        answer = ((Route) r[2]).answer(call);
                        break;
                    }
                }
            }
            if (answer == null) throw new Failure(404, "no such path: " + call.path);
        } catch (Failure f) {
            status = f.status;
            answer = map("error", map("errorCode", String.valueOf(f.status), "errorMessage", f.getMessage()));
        } catch (RuntimeException e) {
            status = 500;
            answer = map("error", map("errorCode", "500", "errorMessage", String.valueOf(e)));
        }
        boolean xml = answer instanceof String;
        // The length is known before the headers go out, so the response has a fixed length and is
        // not chunked.
        byte[] bytes = (xml ? (String) answer : GSON.toJson(answer)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", (xml ? "text/xml" : "application/json") + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void addRoutes() {
        // cafeLangCode is preferred when both it and langCode are given.
        route("GET", "/plug/cafe", c -> cafe(c.params.get("cafeLangCode") != null ? c.params.get("cafeLangCode") : c.params.get("langCode")));
        // A null code always gives the cafe without a channel.
        route("GET", "/cafe/cafe", c -> cafe(null));
        route("GET", "/(plug|cafe)/menus", c -> map("menus", menus));
        route("GET", "/gpop/v1/connections.json", c -> {
            // The header is looked up in lowercase because Call lowercased every header name.
            if (!"plug".equals(c.headers.get("serviceid"))) throw new Failure(400, "serviceId missing");
            return map("connections", new ArrayList<>(channels.keySet()));
        });
        route("POST", "/plug/glinkUsers", c -> map("gameUserId", c.params.get("gameUserId"), "userId", c.user()));
        route("POST", "/plug/statistics(/game)?", c -> map("type", c.params.get("type")));
        route("GET", "/plug/uploader/photo/key", c -> map("key", "k" + c.user().hashCode(), "index", 0));
        // The file name is the first filename="..." in the raw multipart body, or "" if there is
        // none. For POST /upload/abc/simpleUpload/7 with a.png, the url is
        // url()+"/files/abc/7/a.png".
        route("POST", "/upload/([^/]+)/simpleUpload/(\\d+)", c -> {
            Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(c.body);
            String file = name.find() ? name.group(1) : "";
            return "<item><url>" + url() + "/files/" + c.match.group(1) + "/" + c.match.group(2) + "/" + file
                    + "</url><fileName>" + file + "</fileName></item>";
        });
        // received is true whenever parameter p is present, whatever its value.
        route("POST", "/playlog/pc.nhn", c -> map("received", c.params.get("p") != null));
        route("GET", "/plug/articles", c -> map("articles", articlesOf(c.intParam("menuId", 0))));
        // Matches /plug/articles/{id}, where group 2 is the id, and /plug/modify/article, where
        // group 2 is null and the id comes from articleId.
        route("GET", "/plug/(articles/(\\d+)|modify/article)", c -> article(c.match.group(2) != null ? c.match.group(2) : c.params.get("articleId")));
        route("POST", "/plug/articles", c -> {
            // The article is stored before its fields are set; writerId is the bearer token's
            // user.
            Map<String, Object> article = map("articleId", nextId++, "writerId", c.user());
            articles.add(article);
            return saveArticle(article, c);
        });
        // Only the writer may update. An absent subject or contents is stored as null, and an
        // absent menuId as 0.
        route("PUT", "/plug/articles/(\\d+)", c -> saveArticle(ownArticle(c), c));
        route("DELETE", "/plug/articles/(\\d+)", c -> map("success", articles.remove(ownArticle(c))));
        route("GET", "/plug/like_neoid/v1/services/glink/contents/([^/]+)", this::like);
        route("GET", "/plug/cbox/v2_neo_list_json.json", this::listComments);
        route("POST", "/plug/cbox/v2_neo_(create|update|delete)_json.json", this::writeComment);
        addArticleScreenRoutes();
    }

    /**
     * With channels en→11 and ja→12: "ja" gives channelId 12; an unknown "ko" falls back to the
     * first channel, giving 11 and langCode "en"; a null code keeps channelId -1 and adds no
     * channel.
     */
    private Map<String, Object> cafe(String langCode) {
        Map<String, Object> cafe = map("cafeId", cafeId, "cafeUrl", cafeUrl, "channelId", -1,
                "noticeMenuId", noticeMenuId, "eventMenuId", eventMenuId);
        if (langCode == null || channels.isEmpty()) {
            return cafe; // the Naver cafe itself: no channel
        }
        String code = channels.containsKey(langCode) ? langCode : channels.keySet().iterator().next();
        cafe.put("channelId", channels.get(code));
        cafe.put("channel", map("langCode", code));
        return cafe;
    }

    private List<Map<String, Object>> articlesOf(int menuId) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> article : articles) {
            // menuId 0, the value used when the parameter is absent, lists every article.
            if (menuId == 0 || article.get("menuId").equals(menuId)) list.add(article);
        }
        return list;
    }

    private Map<String, Object> article(String id) {
        for (Map<String, Object> article : articles) {
            // Compared as text, so an Integer id matches the String taken from the path or a
            // parameter.
            if (String.valueOf(article.get("articleId")).equals(id)) return article;
        }
        throw new Failure(404, "no such article");
    }

    /**
     * A missing article gives 404 before the writer check can give 403.
     */
    private Map<String, Object> ownArticle(Call c) {
        Map<String, Object> article = article(c.match.group(1));
        if (!article.get("writerId").equals(c.user())) throw new Failure(403, "not the writer");
        return article;
    }

    private Object saveArticle(Map<String, Object> article, Call c) {
        article.put("menuId", c.intParam("menuId", 0));
        article.put("subject", c.params.get("subject"));
        article.put("contents", c.params.get("contents"));
        return map("success", true, "articleId", article.get("articleId"));
    }

    /**
     * Without _method, this only reports the count and needs no login. With it, the user is the
     * token parameter, not the Authorization header. Removing first and then adding only for POST
     * makes repeated likes count once, and any other verb unlikes.
     */
    private Object like(Call c) {
        List<String> users = likes.computeIfAbsent(c.match.group(1), k -> new ArrayList<>());
        String verb = c.params.get("_method");
        if (verb != null) {
            String user = c.params.get("token");
            if (user == null) throw new Failure(401, "login required");
            if (c.params.get("guestToken") == null) throw new Failure(400, "guestToken missing");
            users.remove(user);
            if (verb.equals("POST")) users.add(user);
        }
        return map("guestToken", "g" + c.match.group(1).hashCode(), "timestamp", String.valueOf(System.currentTimeMillis()),
                "count", users.size());
    }

    private Object listComments(Call c) {
        String article = c.params.get("categoryId");
        int parent = c.intParam("parentCommentNo", 0);
        // The reader is set only when an Authorization header is present, and then it must be a
        // valid bearer token or the call gets 401.
        String reader = c.headers.containsKey("authorization") ? c.user() : null;
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> comment : comments) {
            // Only comments under the given article and parent are listed; a parent of 0 selects
            // top-level comments.
            if (comment.get("categoryId").equals(article) && comment.get("parentCommentNo").equals(parent)) list.add(readBy(comment, reader));
        }
        // Comments are stored in creation order, so reversing gives newest first.
        if ("new".equals(c.params.get("sort"))) Collections.reverse(list);
        int size = c.intParam("pageSize", 10);
        int page = c.intParam("page", 1);
        int total = list.size();
        // Pages start at 1. With 25 comments and pageSize 10, page 3 is items 20 to 25 and
        // lastPage is (25+9)/10=3; a page past the end is empty because both bounds clamp to
        // total.
        List<Map<String, Object>> shown = list.subList(Math.min(total, (page - 1) * size), Math.min(total, page * size));
        return map("success", true, "code", 1000, "result", map("commentList", shown,
                "pageModel", map("page", page, "pageSize", size, "totalRows", total, "prevPage", page - 1,
                        "lastPage", (total + size - 1) / size),
                "count", map("comment", total, "total", total)));
    }

    private Object writeComment(Call c) {
        // Every verb requires login, including create.
        String user = c.user();
        String verb = c.match.group(1);
        Map<String, Object> comment = null;
        for (Map<String, Object> old : comments) {
            if (String.valueOf(old.get("commentNo")).equals(c.params.get("commentNo"))) comment = old;
        }
        // create ignores any looked-up comment. A parent of 0 makes a top-level comment with
        // replyLevel 1; any other parent makes a reply with replyLevel 2.
        if (verb.equals("create")) {
            int parent = c.intParam("parentCommentNo", 0);
            comment = map("commentNo", nextId++, "parentCommentNo", parent, "replyLevel", parent == 0 ? 1 : 2,
                    "categoryId", c.params.get("categoryId"), "userIdNo", user, "userName", user,
                    "regTimeGmt", GMT.format(Instant.now()), "extension", c.params.get("extension"));
            comments.add(comment);
        } else if (comment == null) {
            throw new Failure(404, "no such comment");
        } else if (verb.equals("delete")) {
            // The removed comment is still returned, marked as the caller's or not.
            comments.remove(comment);
            return map("success", true, "code", 1000, "result", map("comment", readBy(comment, user)));
        }
        // & is escaped first, so the &lt; and &gt; added after it are not escaped a second time.
        comment.put("contents", c.params.get("contents").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
        // Only one mentions[key] parameter is stored, the first found in the HashMap's key order;
        // mentions[u1]=Bob gives mentions {u1: Bob}.
        Matcher mention = Pattern.compile("mentions\\[([^\\]]+)]").matcher(String.join(",", c.params.keySet()));
        if (mention.find()) comment.put("mentions", map(mention.group(1), c.params.get("mentions[" + mention.group(1) + "]")));
        return map("success", true, "code", 1000, "result", map("comment", readBy(comment, user)));
    }

    /** The comment as the reader sees it: mine if they wrote it (one added without a writer as it is). */
    private static Map<String, Object> readBy(Map<String, Object> comment, String reader) {
        if (!comment.containsKey("userIdNo")) return comment;
        // A copy carries "mine", so the stored comment never does; a null reader always gives
        // false.
        Map<String, Object> seen = new LinkedHashMap<>(comment);
        seen.put("mine", comment.get("userIdNo").equals(reader));
        return seen;
    }

    /** Users who joined the cafe (by their token); the article screen asks about membership. */
    public final List<String> members = new ArrayList<>();

    /**
     * The article screen's calls: its page's user info, likes and comments (cafe mode: {success,
     * returnValue} that the page takes as is), and members' profiles.
     */
    private void addArticleScreenRoutes() {
        route("GET", "/plug/members?/([^/]*)", c -> {
            // /plug/member/bob or /plug/members/bob returns bob's profile without login; an empty
            // last segment means the caller's own profile, which needs login.
            String user = c.match.group(1).isEmpty() ? c.user() : c.match.group(1);
            return map("userId", user, "nickname", user);
        });
        route("GET", "/cafe/articles/(\\d+)/meta", c -> {
            // Only the 404 matters here: an unknown article is refused before the login check.
            article(c.match.group(1));
            boolean member = members.contains(c.user());
            return map("commentWritable", member, "isCafeMember", member);
        });
        route("POST", "/cafe/articles/(\\d+)/likes", c -> {
            List<String> users = likes.computeIfAbsent(c.match.group(1), k -> new ArrayList<>());
            String user = c.user();
            // Toggles the like: remove() returns true when the user had liked it. An empty list
            // gives liked true with count 1; a second call gives liked false with count 0.
            boolean liked = !users.remove(user);
            if (liked) users.add(user);
            return map("success", true, "returnValue", map("liked", liked, "count", users.size()));
        });
        route("GET", "/cafe/articles/(\\d+)/comments", c -> {
            // Reuses the comment-box listing, so page, pageSize and parentCommentNo still come
            // from the query, but the article and sort order are forced.
            Map<?, ?> cbox = (Map<?, ?>) listComments(c.match.group(1), c);
            return map("success", true, "returnValue", cbox.get("result"));
        });
        route("DELETE", "/cafe/articles/(\\d+)/comments/(\\d+)", c -> {
            c.user(); // login required
            // Deletes by number only, without checking the writer; replies to the deleted comment
            // stay.
            boolean removed = comments.removeIf(m -> String.valueOf(m.get("commentNo")).equals(c.match.group(2)));
            if (!removed) throw new Failure(404, "no such comment");
            return map("success", true, "returnValue", map("commentNo", Integer.valueOf(c.match.group(2))));
        });
    }

    /** The article's top-level comments, newest first, as the comment server lists them. */
    private Object listComments(String articleId, Call c) {
        // Changing params is harmless because each request gets its own Call.
        c.params.put("categoryId", articleId);
        c.params.put("sort", "new");
        return listComments(c);
    }
}
