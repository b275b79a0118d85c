package com.bravano.vvportal.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A stand-in for the app's content server (API and files), which is not available here: a small
 * local server on 127.0.0.1 that answers the endpoints the client calls
 * (POST /index.php/manager/data/&lt;action&gt;) from its data folder stubs/server-data, computing
 * each answer from the request and that data. It checks the signed form fields against the
 * settings that the DemoTool stand-in also reads. Purchases stay unpaid unless recordPurchase is
 * called; activation codes are always refused. A sign-in ends the member's session on the device
 * of their sign-in before (its requests are answered 1215). It also serves GET /files/... (with
 * Range) from the data folder's files/ (the file server address the app info gives) and takes PUT
 * /files/&lt;name&gt; (statistics uploads to that address) into memory.
 */
public class StubServer {

    /** Replies hold this many books per list page. */
    static final int PAGE_SIZE = 2;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, JSONArray> data = new HashMap<>();
    private final JSONObject app;
    /** The books with files for the reader (reader-books.json): their rows, reply fields and file keys. */
    private final JSONObject readerBooks;
    /** Guest members by device (app identifier + token). */
    private final Map<String, JSONObject> guests = new ConcurrentHashMap<>();
    /** Each member's shelf: the item ids bought. */
    private final Map<Integer, Set<Integer>> shelves = new ConcurrentHashMap<>();
    /** When each purchase was recorded (seconds), by "member/item". */
    private final Map<String, Long> boughtAt = new ConcurrentHashMap<>();
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    /** The accounts (member rows without password), from users.json and registered here. */
    private final Map<String, JSONObject> members = new ConcurrentHashMap<>();
    /** The codes sent to accounts, and the accounts whose code was verified. */
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Set<String> verified = ConcurrentHashMap.newKeySet();
    private final Set<String> readMessages = ConcurrentHashMap.newKeySet();
    /** Each signed-in member's session: the device token of their last sign-in. */
    private final Map<Integer, String> sessions = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(9000);
    /** The bodies taken by PUT /files/, by name. */
    public final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    /** The actions answered, in order (for tests). */
    public final List<String> calls = new ArrayList<>();
    /** The file GETs, as "path Range-header" in order (for tests). */
    public final List<String> fileRequests = java.util.Collections.synchronizedList(new ArrayList<>());
    /** Files (path endings) sent only up to their first 4 KB (half of a smaller reply) until removed here, as on a slow network (for tests). */
    public final Set<String> heldFiles = ConcurrentHashMap.newKeySet();
    /** Actions whose replies wait until removed here, as on a slow network, and how many replies have waited (for tests). */
    public final Set<String> heldActions = ConcurrentHashMap.newKeySet();
    public final AtomicInteger heldCalls = new AtomicInteger();

    private StubServer(int port) throws IOException, JSONException {
        for (String name : new String[]{"books", "series", "channels", "categories", "users", "messages", "services", "keywords"}) {
            data.put(name, new JSONArray(StubData.read(name + ".json")));
        }
        // A book's tags, and the periods of items sold by several periods (a periodical).
        for (String name : new String[]{"book_tags", "period_goods"}) data.put(name, new JSONArray(StubData.read(name + ".json")));
        for (String name : new String[]{"category_children", "web_urls"}) data.put(name, new JSONArray(StubData.read(name + ".json")));
        app = new JSONObject(StubData.read("app.json"));
        readerBooks = new JSONObject(StubData.read("reader-books.json"));
        for (int i = 0; i < readerBooks.getJSONArray("books").length(); i++) data.get("books").put(readerBooks.getJSONArray("books").get(i));
        JSONArray users = data.get("users");
        for (int i = 0; i < users.length(); i++) {
            passwords.put(users.getJSONObject(i).getString("member_account"), users.getJSONObject(i).getString("password"));
            members.put(users.getJSONObject(i).getString("member_account"), publicMember(users.getJSONObject(i)));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    /** The port of the last server started here: a server started again keeps the address the app stored. */
    private static int lastPort;

    /** Starts a server on 127.0.0.1, on the port of the last one (a free one the first time or when taken). */
    public static StubServer start() throws IOException, JSONException {
        StubServer s;
        try {
            s = start(lastPort);
        } catch (java.net.BindException e) {
            s = start(0);
        }
        lastPort = s.server.getAddress().getPort();
        return s;
    }

    public static StubServer start(int port) throws IOException, JSONException {
        StubServer s = new StubServer(port);
        s.server.start();
        return s;
    }

    /** Starts the server, on the port given as the first argument or a free one, until stopped. */
    public static void main(String[] args) throws Exception {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Replacement server at " + s.baseUrl() + " (data: " + StubData.dir() + ")");
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The code last sent to the account (what would reach the phone), or null. */
    public String codeFor(String account) {
        return codes.get(account);
    }

    /** Records that the member bought the item, so its orders answer "paid" and it is on the shelf. */
    public void recordPurchase(int memberId, int itemId) {
        shelves.computeIfAbsent(memberId, k -> ConcurrentHashMap.newKeySet()).add(itemId);
        boughtAt.put(memberId + "/" + itemId, System.currentTimeMillis() / 1000);
    }

    /** The member signs in on another device, as a second phone would: the app's session of them ends. */
    public void signInElsewhere(int memberId) {
        sessions.put(memberId, "another-device");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (path.startsWith("/index.php/manager/data/") && method.equals("POST")) {
                String action = path.substring(path.lastIndexOf('/') + 1);
                Map<String, String> form = readForm(ex);
                if (heldActions.contains(action)) heldCalls.incrementAndGet();
                while (heldActions.contains(action)) Thread.sleep(20);
                JSONObject reply = answer(action, form);
                synchronized (calls) {
                    calls.add(action);
                }
                if (reply == null) {
                    send(ex, 404, "{\"status\":404}");
                } else {
                    send(ex, reply.optInt("status") == 403 ? 403 : 200, reply.toString());
                }
            } else if (path.startsWith("/files/") && method.equals("PUT")) {
                uploads.put(path.substring("/files/".length()), readAll(ex.getRequestBody()));
                send(ex, 200, "");
            } else if (path.startsWith("/files/") && method.equals("GET")) {
                fileRequests.add(path + " " + ex.getRequestHeaders().getFirst("Range"));
                String ext = path.substring(Math.max(0, path.lastIndexOf('.')));
                sendFile(ex, new File(StubData.dir(), path.substring(1)), StubData.setting(readerBooks.getJSONObject("keys").optString(ext)),
                        () -> heldFiles.stream().anyMatch(path::endsWith));
            } else {
                send(ex, 404, "");
            }
        } catch (Exception e) {
            send(ex, 500, "{\"status\":500,\"error\":" + JSONObject.quote(String.valueOf(e)) + "}");
        }
    }

    /** The reply to one action, or null for an unknown action; status 403 when the signed fields fail. */
    JSONObject answer(String action, Map<String, String> form) throws Exception {
        String problem = checkSigned(form);
        if (problem != null) return new JSONObject().put("status", 403).put("error", problem);
        JSONObject in = new JSONObject(form.get("X-DATA"));
        int userId = in.optInt("userId", -1);
        // A sign-in on another device ended this device's session of the member.
        if (sessions.containsKey(userId) && !sessions.get(userId).equals(in.optString("token"))) return new JSONObject().put("status", 1215);
        JSONObject ok = new JSONObject().put("status", 1);
        switch (action) {
            case "getAppInfo":
                return ok.put("app", app.getJSONObject("app")).put("client_setting", app.getJSONObject("client_setting"))
                        .put("server", new JSONObject().put("api_server_url", baseUrl()).put("file_server_url", baseUrl() + "/files"));
            case "getCompanyInfo":
                return ok.put("company", app.getJSONObject("company"));
            case "setToken":
            case "refreshToken":
                return ok.put("token", "tk-" + digest(in.optString("token") + form.get("X-TS")).substring(0, 16));
            case "getGuestUserId": {
                String device = in.optString("appIdentifier") + "/" + in.optString("token");
                JSONObject guest = guests.computeIfAbsent(device, d -> member(nextId.incrementAndGet(), 2, "guest-" + digest(d).substring(0, 12), ""));
                return ok.put("member", guest);
            }
            case "login": {
                JSONObject user = members.get(in.optString("account"));
                if (user == null || !passwordMatches(in.optString("account"), in.optString("password"))) {
                    return new JSONObject().put("status", 1110);
                }
                sessions.put(user.getInt("member_id"), in.optString("token"));
                return ok.put("member", user);
            }
            case "changePwd": {
                String account = in.optString("account");
                if (!passwords.containsKey(account) || !passwordMatches(account, in.optString("old"))) {
                    return new JSONObject().put("status", 1101);
                }
                passwords.put(account, in.optString("password"));
                return ok;
            }
            case "getUserInfo": {
                for (JSONObject user : members.values()) {
                    if (user.optInt("member_id") == userId) return ok.put("member", user);
                }
                return new JSONObject().put("status", 1104);
            }
            case "sendCode": {
                // action 1 registers a new account; 2 and 3 need an existing one.
                String account = in.optString("account");
                boolean exists = members.containsKey(account);
                if (account.isEmpty() || exists == in.optString("action").equals("1")) {
                    return new JSONObject().put("status", exists ? 1201 : 1104);
                }
                codes.put(account, digest(account + form.get("X-TS")).replaceAll("[^0-9]", "").concat("000000").substring(0, 6));
                verified.remove(account);
                return ok;
            }
            case "verifyCode": {
                String account = in.optString("account");
                if (!in.optString("code").equals(codes.get(account))) return new JSONObject().put("status", 1107);
                verified.add(account);
                return ok;
            }
            case "register":
            case "resetPassword": {
                String account = in.optString("account");
                if (!verified.remove(account)) return new JSONObject().put("status", 1107);
                if (action.equals("register")) {
                    JSONObject user = member(nextId.incrementAndGet(), 1, "u-" + digest(account).substring(0, 12), account);
                    members.put(account, user.put("member_account", account));
                }
                passwords.put(account, in.optString("password"));
                return ok.put("member", members.get(account));
            }
            case "requestPageData":
                return pageData(ok, in.optInt("pageId"));
            case "getCategoryBook": {
                JSONArray books = new JSONArray();
                for (JSONObject b : rows("books")) {
                    if (b.optInt("category_id") == in.optInt("categoryId") || b.optInt("category_child_id", -1) == in.optInt("categoryId")) books.put(b);
                }
                return ok.put("book", page(books, in.optInt("page")));
            }
            case "searchByKeyWord": {
                String keyword = in.optString("keyword").toLowerCase(Locale.ROOT);
                JSONArray books = new JSONArray();
                for (JSONObject b : rows("books")) {
                    if (!keyword.isEmpty() && (b.optString("book_name").toLowerCase(Locale.ROOT).contains(keyword)
                            || tags(b).toLowerCase(Locale.ROOT).contains(keyword)
                            || b.optString("book_author").toLowerCase(Locale.ROOT).contains(keyword))) {
                        books.put(b);
                    }
                }
                return ok.put("keyword", in.optString("keyword")).put("book", books);
            }
            case "getKeyword": {
                JSONArray search = new JSONArray();
                JSONArray words = data.get("keywords");
                for (int i = 0; i < words.length(); i++) search.put(new JSONObject().put("search_keyword", words.getString(i)));
                return ok.put("search", search);
            }
            case "requestBookDetail":
            case "getBookInfoById": {
                JSONObject book = find("books", "book_id", in.optString("bookId"));
                if (book == null) return new JSONObject().put("status", 4012);
                // The detail names the book's category (its category link).
                JSONObject category = find("categories", "category_id", book.optString("category_id"));
                if (category != null) book = new JSONObject(book.toString()).put("category_name", category.getString("category_name"));
                return ok.put("book", action.equals("getBookInfoById") ? readerBook(userId, book) : detailBook(book))
                        .put("purchase_state", shelf(userId).contains(book.getInt("book_id")) ? 1 : 0)
                        .put("period_goods", goods(book.getInt("book_id"), 1, book.optInt("book_charge"), book.optDouble("book_current_price", 0)))
                        .put("bookmarks", tags(book)).put("related_book", related(book));
            }
            case "requestSeriesDetail": {
                JSONObject series = find("series", "series_id", in.optString("seriesId"));
                if (series == null) return new JSONObject().put("status", 4012);
                return ok.put("series", series).put("book", booksOf(series.getJSONArray("book_ids")))
                        .put("purchase_state", shelf(userId).contains(series.getInt("series_id")) ? 1 : 0)
                        .put("period_goods", goods(series.getInt("series_id"), 2, series.optDouble("series_current_price", 0) > 0 ? 1 : 0,
                                series.optDouble("series_current_price", 0)));
            }
            case "getBookIdBySeries": {
                JSONArray asked = new JSONArray(in.optString("series", "[]"));
                JSONArray out = new JSONArray();
                for (int i = 0; i < asked.length(); i++) {
                    JSONObject series = find("series", "series_id", asked.getJSONObject(i).optString("seriesId"));
                    if (series != null) out.put(new JSONObject().put("seriesId", series.getInt("series_id")).put("bookIds", series.getJSONArray("book_ids")));
                }
                return ok.put("series", out);
            }
            case "getUpdatedMediaBook": {
                JSONArray asked = new JSONArray(in.optString("list", "[]"));
                JSONArray changed = new JSONArray();
                for (int i = 0; i < asked.length(); i++) {
                    JSONObject a = asked.getJSONObject(i);
                    JSONObject book = find("books", "book_id", a.optString("bookId"));
                    if (book != null && updateTime(userId, book) > a.optLong("time")) changed.put(new JSONObject().put("bookId", book.getInt("book_id")));
                }
                return ok.put("list", changed);
            }
            case "getAuthKey": {
                JSONObject book = find("books", "book_id", in.optString("bookId"));
                if (book == null || !owns(userId, book)) return new JSONObject().put("status", 4013);
                JSONObject files = readerBooks.getJSONObject("reader").optJSONObject(book.getString("book_id"));
                // A book with a key file gets that file (the head of its body file); others a key of their own.
                byte[] key = files != null && files.has("auth_file") ? java.nio.file.Files.readAllBytes(new File(StubData.dir(), files.getString("auth_file")).toPath())
                        : digest(book.getString("book_identifier") + "/" + userId).getBytes(StandardCharsets.UTF_8);
                return ok.put("auth", Base64.getEncoder().encodeToString(key));
            }
            case "getConsumptionRecord": {
                // Each record carries its bought period (the item's first): its type (period_goods_status) and end.
                JSONArray records = new JSONArray();
                for (int itemId : shelf(userId)) {
                    JSONObject book = find("books", "book_id", String.valueOf(itemId));
                    if (book != null) {
                        records.put(bought(goods(itemId, 1, book.optInt("book_charge"), book.optDouble("book_current_price", 0)))
                                .put("id", itemId).put("type", 1).put("name", book.getString("book_name"))
                                .put("identifier", book.getString("book_identifier")).put("company_id", book.getInt("book_company_id"))
                                .put("company_identifier", book.getString("book_company_identifier")).put("price", book.getDouble("book_current_price")));
                    }
                    JSONObject series = find("series", "series_id", String.valueOf(itemId));
                    if (series != null) {
                        records.put(bought(goods(itemId, 2, series.optDouble("series_current_price", 0) > 0 ? 1 : 0, series.optDouble("series_current_price", 0)))
                                .put("id", itemId).put("type", 2).put("name", series.getString("series_name"))
                                .put("identifier", series.getString("series_identifier")).put("company_id", series.getInt("series_company_id"))
                                .put("company_identifier", series.getString("series_company_identifier")).put("price", series.getDouble("series_current_price")));
                    }
                }
                return ok.put("buy_record", records);
            }
            case "getPayOrderInfo": {
                int itemId = in.optInt("itemId");
                boolean paid = shelf(userId).contains(itemId);
                return new JSONObject().put("status", paid ? 2 : 1).put("order", new JSONObject().put("id", itemId)
                        .put("type", in.optInt("itemType")).put("pay_type", in.optInt("payMethod")).put("order_no", "local-" + userId + "-" + itemId)
                        .put("pay_status", paid ? 1 : 0).put("time", System.currentTimeMillis() / 1000));
            }
            case "activate":
                return new JSONObject().put("status", 5002);
            case "getMessages": {
                JSONArray out = new JSONArray();
                for (JSONObject m : rows("messages")) {
                    if (m.getInt("message_id") > in.optInt("message_id")) {
                        out.put(new JSONObject(m.toString()).put("member_id", userId)
                                .put("message_read_status", readMessages.contains(userId + "/" + m.getInt("message_id")) ? 1 : 0));
                    }
                }
                return ok.put("message", out);
            }
            case "setMessageRead":
                readMessages.add(userId + "/" + in.optInt("message_id"));
                return ok;
            case "getServiceData": {
                JSONArray out = new JSONArray();
                for (JSONObject s : rows("services")) out.put(new JSONObject(s.toString()).put("service_member_id", userId));
                return ok.put("service", out);
            }
            case "updateProfile":
                // The member keeps the changed fields: its sign-in and user info answer with them.
                for (JSONObject user : members.values()) {
                    for (String field : new String[]{"nickname", "gender", "province", "birthday"}) {
                        if (user.optInt("member_id") == userId && in.has(field)) user.put("member_" + field, in.get(field));
                    }
                }
                return ok.put("fields", new JSONArray(new ArrayList<>(form.keySet())));
            case "sendParams":
            case "sendSyncParams":
                return ok;
            default:
                return null;
        }
    }

    /** Null when the signed fields agree with the settings, else what is wrong. */
    private String checkSigned(Map<String, String> form) {
        String[][] expected = {{"X-APPID", StubData.setting("app.id")}, {"X-VER", StubData.setting("socialETeemo")},
                {"X-K1", StubData.setting("socialESivir")}, {"X-K2", StubData.setting("socialELux")}};
        for (String[] e : expected) {
            if (!e[1].equals(form.get(e[0]))) return e[0] + " is " + form.get(e[0]);
        }
        for (String numeric : new String[]{"X-TS", "X-SEQ"}) {
            if (form.get(numeric) == null || !form.get(numeric).matches("\\d+")) return numeric + " is " + form.get(numeric);
        }
        try {
            JSONObject data = new JSONObject(form.get("X-DATA"));
            if (!StubData.setting("app.id").equals(data.optString("appId"))) return "appId is " + data.optString("appId");
        } catch (Exception e) {
            return "X-DATA is no JSON object";
        }
        return null;
    }

    private JSONObject pageData(JSONObject ok, int pageId) throws JSONException {
        JSONArray channels = new JSONArray(), covers = new JSONArray(), series = new JSONArray(), books = new JSONArray();
        // The news of the page's series, and the categories of its category rows with their children.
        JSONArray webUrls = new JSONArray(), categories = new JSONArray(), children = new JSONArray();
        Set<Integer> bookIds = new HashSet<>();
        for (JSONObject c : rows("channels")) {
            if (c.getInt("channel_location") != pageId) continue;
            JSONArray seriesIds = c.getJSONArray("series_ids");
            JSONArray ids = c.getJSONArray("book_ids");
            channels.put(new JSONObject(c.toString()).put("channel_series_id", join(seriesIds.length() > 0 ? seriesIds : ids)));
            for (int i = 0; i < seriesIds.length(); i++) {
                JSONObject s = find("series", "series_id", seriesIds.getString(i));
                series.put(new JSONObject(s.toString()).put("series_book_id", join(s.getJSONArray("book_ids"))).put("series_page_id", pageId));
                covers.put(new JSONObject().put("channel_id", c.getInt("channel_id")).put("series_channel_cover", s.optString("series_cover")).put("cover_order", i));
                for (int j = 0; j < s.getJSONArray("book_ids").length(); j++) bookIds.add(s.getJSONArray("book_ids").getInt(j));
                for (JSONObject w : rows("web_urls")) if (w.getInt("series_id") == s.getInt("series_id")) webUrls.put(w);
            }
            for (int i = 0; i < ids.length(); i++) bookIds.add(ids.getInt(i));
            for (JSONObject k : rows("categories")) if (k.getInt("category_channel_id") == c.getInt("channel_id")) categories.put(k);
            for (JSONObject k : rows("category_children")) if (k.getInt("category_channel_id") == c.getInt("channel_id")) children.put(k);
        }
        ok.put("web_url", webUrls).put("category_new", categories).put("category_child_new", children);
        for (JSONObject b : rows("books")) {
            if (bookIds.contains(b.getInt("book_id"))) books.put(b);
        }
        JSONArray goods = new JSONArray();
        for (int i = 0; i < books.length(); i++) {
            JSONObject b = books.getJSONObject(i);
            addAll(goods, goods(b.getInt("book_id"), 1, b.optInt("book_charge"), b.optDouble("book_current_price", 0)));
        }
        for (int i = 0; i < series.length(); i++) {
            JSONObject s = series.getJSONObject(i);
            addAll(goods, goods(s.getInt("series_id"), 2, s.optDouble("series_current_price", 0) > 0 ? 1 : 0, s.optDouble("series_current_price", 0)));
        }
        ok.put("period_goods", goods);
        return ok.put("page_id", pageId).put("channel", channels).put("channel_cover", covers).put("series", series).put("book", books);
    }

    /**
     * The buyable periods of an item: those period_goods.json lists for it, else for a charged item
     * one permanent period at its price (none for a free one).
     */
    private JSONArray goods(int itemId, int itemType, int charge, double price) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject g : rows("period_goods")) {
            if (g.getInt("period_goods_item_id") == itemId && g.getInt("period_goods_item_type") == itemType) out.put(g);
        }
        if (out.length() > 0) return out;
        if (charge != 0) {
            out.put(new JSONObject().put("period_goods_id", itemType * 10000 + itemId).put("period_goods_item_id", itemId)
                    .put("period_goods_item_type", itemType).put("period_goods_status", 0).put("period_goods_start", 0)
                    .put("period_goods_end", 9999999999L).put("period_goods_is_active", 1).put("period_goods_enable", 1)
                    .put("period_goods_cur_price", price).put("period_goods_ori_price", price));
        }
        return out;
    }

    /** A buy record's period fields: the first period's type and end (none for an item without periods). */
    private static JSONObject bought(JSONArray periods) throws JSONException {
        JSONObject first = periods.length() > 0 ? periods.getJSONObject(0) : new JSONObject();
        return new JSONObject().put("valid_period", first.optInt("period_goods_status")).put("expiration_time", first.optLong("period_goods_end"));
    }

    /** A book as its detail gives it: the store row, with a course's lessons. */
    private JSONObject detailBook(JSONObject b) throws JSONException {
        JSONObject files = readerBooks.getJSONObject("reader").optJSONObject(b.getString("book_id"));
        return files == null || !files.has("lesson") ? b : new JSONObject(b.toString()).put("lesson", files.get("lesson"));
    }

    /** A book's tags, comma-separated ("" when it has none). */
    private String tags(JSONObject book) throws JSONException {
        JSONObject t = find("book_tags", "book_id", book.optString("book_id"));
        return t == null ? "" : t.getString("tags");
    }

    /** The other books of the book's category or of a series holding it. */
    private JSONArray related(JSONObject book) throws JSONException {
        Set<Integer> ids = new HashSet<>();
        for (JSONObject s : rows("series")) {
            JSONArray seriesBooks = s.getJSONArray("book_ids");
            if (("," + join(seriesBooks) + ",").contains("," + book.getInt("book_id") + ",")) {
                for (int i = 0; i < seriesBooks.length(); i++) ids.add(seriesBooks.getInt(i));
            }
        }
        JSONArray out = new JSONArray();
        for (JSONObject b : rows("books")) {
            if (b.getInt("book_id") != book.getInt("book_id") && (ids.contains(b.getInt("book_id"))
                    || b.optInt("category_id") == book.optInt("category_id"))) out.put(b);
        }
        return out;
    }

    private static void addAll(JSONArray to, JSONArray from) throws JSONException {
        for (int i = 0; i < from.length(); i++) to.put(from.get(i));
    }

    /**
     * A book as the reader's getBookInfoById gives it to the member, with its files' fields when it has files:
     * all its pages to read (book_trial) when the member owns it, else two; its update time is the member's.
     */
    private JSONObject readerBook(int userId, JSONObject b) throws JSONException {
        JSONObject out = new JSONObject().put("book_id", b.getInt("book_id")).put("book_type", b.getInt("book_type"))
                .put("book_name", b.getString("book_name")).put("book_author", b.getString("book_author"))
                .put("book_identifier", b.getString("book_identifier")).put("company_identifier", b.getString("book_company_identifier"))
                .put("book_cover_url", b.optString("book_cover")).put("book_page", b.getInt("book_page"))
                .put("book_size", 0).put("book_trial", owns(userId, b) ? b.getInt("book_page") : 2)
                .put("update_time", updateTime(userId, b)).put("book_bgm_update_time", updateTime(userId, b));
        JSONObject files = readerBooks.getJSONObject("reader").optJSONObject(b.getString("book_id"));
        for (java.util.Iterator<String> k = files == null ? null : files.keys(); k != null && k.hasNext(); ) {
            String key = k.next();
            if (!key.equals("auth_file")) out.put(key, files.get(key));
        }
        return out;
    }

    private JSONArray page(JSONArray all, int page) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = page * PAGE_SIZE; i < Math.min(all.length(), (page + 1) * PAGE_SIZE); i++) out.put(all.get(i));
        return out;
    }

    private JSONArray booksOf(JSONArray ids) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < ids.length(); i++) out.put(find("books", "book_id", ids.getString(i)));
        return out;
    }

    private boolean owns(int userId, JSONObject book) {
        return book.optInt("book_charge") == 0 || shelf(userId).contains(book.optInt("book_id"));
    }

    /** When the book last changed for the member: its update, or their purchase of it if later (it gives them all its pages). */
    private long updateTime(int userId, JSONObject book) {
        return Math.max(book.optLong("update_time"), boughtAt.getOrDefault(userId + "/" + book.optInt("book_id"), 0L));
    }

    private Set<Integer> shelf(int userId) {
        return shelves.getOrDefault(userId, new HashSet<>());
    }

    /** The stored password as given, or as the MD5 hex the client sends. */
    private boolean passwordMatches(String account, String given) {
        String stored = passwords.get(account);
        return stored != null && (stored.equals(given) || md5(stored).equalsIgnoreCase(given));
    }

    private JSONObject publicMember(JSONObject user) throws JSONException {
        JSONObject m = new JSONObject(user.toString());
        m.remove("password");
        return m;
    }

    private static JSONObject member(int id, int type, String identifier, String nickname) {
        try {
            return new JSONObject().put("member_id", id).put("member_type", type).put("member_identifier", identifier)
                    .put("member_nickname", nickname);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private List<JSONObject> rows(String name) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = data.get(name);
        for (int i = 0; i < a.length(); i++) out.add(a.getJSONObject(i));
        return out;
    }

    private JSONObject find(String name, String key, String value) throws JSONException {
        for (JSONObject o : rows(name)) {
            if (o.optString(key).equals(value)) return o;
        }
        return null;
    }

    private static String join(JSONArray a) throws JSONException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < a.length(); i++) sb.append(i > 0 ? "," : "").append(a.get(i));
        return sb.toString();
    }

    /** The form fields of a urlencoded or multipart body (a multipart file part gives its file name and size). */
    private static Map<String, String> readForm(HttpExchange ex) throws IOException {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        byte[] body = readAll(ex.getRequestBody());
        Map<String, String> form = new HashMap<>();
        if (type.startsWith("multipart/form-data")) {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) continue;
                String headers = part.substring(0, split);
                String value = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
                java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
                java.util.regex.Matcher file = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                if (!name.find()) continue;
                form.put(name.group(1), file.find() ? file.group(1) + ":" + value.length()
                        : new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        } else {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return form;
    }

    /**
     * A file, or the byte range of it that a Range header asks for (206). A non-empty key is applied
     * as the app's keyed files are read (PdfDecryptor): a repeating XOR from the file's first byte.
     */
    private static void sendFile(HttpExchange ex, File file, String key, java.util.function.BooleanSupplier held) throws IOException, InterruptedException {
        if (!file.isFile()) {
            send(ex, 404, "");
            return;
        }
        long length = file.length(), start = 0, end = length - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] se = range.substring(6).split("-", -1);
            start = Long.parseLong(se[0]);
            if (se.length > 1 && !se[1].isEmpty()) end = Math.min(end, Long.parseLong(se[1]));
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        byte[] bytes = new byte[(int) Math.max(0, end - start + 1)];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(start);
            in.readFully(bytes);
        }
        byte[] k = key.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; k.length > 0 && i < bytes.length; i++) bytes[i] ^= k[(int) ((start + i) % k.length)];
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(range != null ? 206 : 200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            int first = held.getAsBoolean() ? Math.min(4096, bytes.length / 2) : bytes.length;
            out.write(bytes, 0, first);
            out.flush();
            while (held.getAsBoolean()) Thread.sleep(20);
            out.write(bytes, first, bytes.length - first);
        }
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static String digest(String s) {
        return hex("SHA-256", s);
    }

    private static String md5(String s) {
        return hex("MD5", s);
    }

    private static String hex(String algorithm, String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
