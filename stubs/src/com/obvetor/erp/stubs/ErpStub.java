/*
 * Stand-in for the ERP HTTP server the app talks to (ApiConfig.BASE_URL plus the paths in
 * config/ApiConfig.kt and repository/). It binds 127.0.0.1 only and keeps its state in memory,
 * seeded from the plain data file stubs/data.json (users, warehouses, books, stock rows, shipping
 * orders, pick batches, couriers, app version). Every reply the app parses is HTTP 200 with the
 * envelope {"code","message","success","data"}; a business failure is success:false with a message.
 * Every path except /api/auth/login, /api/erp/app/version and the files served under /files/ needs
 * the header x-nideshop-token holding a token this stand-in issued, else HTTP 401. An unknown path
 * gets a plain-text (not JSON) HTTP 404, a wrong method a plain-text HTTP 405.
 *
 * POST /api/isbn/versionPageOcr is a plain OCR stand-in that reads the uploaded bytes themselves:
 *  1. The bytes are decoded as UTF-8 text and searched for copyright-page labels: 书名/题名 (title),
 *     作者/著者/责任者 (author), 出版社/出版发行/出版者 (publisher), 出版日期/出版时间 (pubDate, as
 *     yyyy-MM), "ISBN 978-..." (isbn, hyphens and spaces dropped, check digit verified), 定价 (price).
 *  2. If the ISBN found names a stored book, the fields still missing come from that book.
 *  3. If nothing at all was found (a real photo, say), every field comes from the SHA-256 digest of
 *     the bytes: isbn = "978" + digest bytes 0-8 mod 10 + check digit; title = four characters and
 *     author = a surname and two characters, picked from fixed lists by bytes 9-15; publisher from a
 *     fixed list by byte 16; pubDate = year 1990 + byte 17 mod 35, month 1 + byte 18 mod 12;
 *     price = 10.00 + (bytes 19-20 as a number mod 9000) / 100. The same bytes give the same answer.
 */
package com.obvetor.erp.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class ErpStub {

    private static final String HOST = "127.0.0.1";
    private static final String TOKEN_HEADER = "x-nideshop-token";
    private static final String JSON = "application/json; charset=utf-8";
    private static final String TEXT = "text/plain; charset=utf-8";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private static final String WAIT_PICK = "PICK_STATUS_WAIT_PICK";
    private static final String PICK_SUCCESS = "PICK_STATUS_PICK_SUCCESS";
    private static final String WAIT_PRINT = "PICK_STATUS_WAIT_PRINT";
    private static final String SEND_TO_PRINT = "PICK_STATUS_SEND_TO_PRINT";
    private static final String PRINTED = "PICK_STATUS_PRINTED";
    /** Pick-line status -> {description, colour}. */
    private static final Map<String, String[]> PICK_STATUSES = Map.of(
            WAIT_PICK, new String[] {"待拣货", "#FF9800"},
            PICK_SUCCESS, new String[] {"已拣货", "#4CAF50"},
            WAIT_PRINT, new String[] {"待打印", "#2196F3"},
            SEND_TO_PRINT, new String[] {"已发送打印", "#9C27B0"},
            PRINTED, new String[] {"已打印", "#607D8B"},
            "PICK_STATUS_AFTER_CHECK_CARD", new String[] {"已核对", "#795548"});

    /** OCR: result field -> copyright-page label pattern. */
    private static final Map<String, Pattern> OCR_LABELS = Map.of(
            "title", label("书名|题名|正题名"),
            "author", label("作者|著者|责任者"),
            "publisher", label("出版社|出版发行|出版者"));
    private static final Pattern OCR_DATE =
            Pattern.compile("(?:出版日期|出版时间)\\s*[:：]?\\s*(\\d{4})\\s*[-年./]\\s*(\\d{1,2})");
    private static final Pattern OCR_ISBN = Pattern.compile("ISBN\\s*[:：]?\\s*(97[89](?:[-\\s]?\\d){10})");
    private static final Pattern OCR_PRICE =
            Pattern.compile("定价\\s*[:：]?\\s*(?:人民币|RMB|¥|￥)?\\s*(\\d+(?:\\.\\d{1,2})?)");
    private static final String TITLE_CHARS = "春夏秋冬山水风云日月星辰江河湖海花鸟诗书长城故园远方";
    private static final String SURNAMES = "王李张刘陈杨赵黄周吴徐孙朱马胡郭";
    private static final String GIVEN_CHARS = "明华文静思远清平安宁建国志强秀英";
    private static final String[] PUBLISHERS = {"人民文学出版社", "商务印书馆", "中华书局", "上海译文出版社"};

    private final HttpServer server;
    private final ExecutorService executor;
    private final String baseUrl;
    private final Map<String, Route> routes = new HashMap<>();

    private final List<JSONObject> users;
    private final List<JSONObject> warehouses;
    private final Map<String, JSONObject> books = new LinkedHashMap<>();
    private final List<JSONObject> stock;
    private final List<JSONObject> orders;
    private final List<JSONObject> batches;
    /** Every batch's lines, each carrying its pickBatch and warehouseId. */
    private final List<JSONObject> pickLines = new ArrayList<>();
    private final List<JSONObject> couriers;
    private final JSONObject appVersion;
    private final Map<String, JSONObject> tokens = new HashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private String apkName;
    private int nextStockId;
    private int nextUploadNo = 1;
    private int nextWaybillNo = 1;
    private int nextTaskNo = 1;

    /** Starts on the port (0 = a free one), seeded from stubs/data.json under the working directory. */
    public static ErpStub start(int port) {
        return start(port, Path.of("stubs", "data.json"));
    }

    /** Starts on the port (0 = a free one), seeded from the given data file. */
    public static ErpStub start(int port, Path data) {
        try {
            return new ErpStub(port, new JSONObject(Files.readString(data, UTF_8)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Bad data file " + data + ": " + e.getMessage(), e);
        }
    }

    private ErpStub(int port, JSONObject data) throws IOException, JSONException {
        users = list(data.getJSONArray("users"));
        warehouses = list(data.getJSONArray("warehouses"));
        list(data.getJSONArray("books")).forEach(book -> books.put(book.optString("isbn"), book));
        stock = list(data.getJSONArray("stock"));
        stock.forEach(row -> rowDefaults(row, 1, "SEED", "2025-03-01 10:00:00"));
        nextStockId = stock.stream().mapToInt(row -> row.optInt("id")).max().orElse(0) + 1;
        orders = list(data.getJSONArray("shippingOrders"));
        batches = list(data.getJSONArray("pickBatches"));
        for (JSONObject batch : batches) {
            for (JSONObject line : list(batch.getJSONArray("lines"))) {
                pickLines.add(with(line, "pickBatch", batch.getString("pickBatch"), "warehouseId", batch.getInt("warehouseId")));
            }
        }
        couriers = list(data.getJSONArray("couriers"));
        appVersion = data.getJSONObject("appVersion");
        publishApk();

        get("/api/auth/login", false, this::login);
        get("/api/erp/app/version", false, this::version);
        get("/api/supply/bsWarehouse/list", true, c -> obj("list", warehouses));
        get("/api/isbn/getByIsbn", true, c -> copy(requireBook(c.query("isbn"))));
        post("/api/isbn/modifyIsbn", c -> copy(upsertBook(c.body)));
        get("/api/isbn/assess", true, this::assess);
        post("/api/isbn/versionPageOcr", this::versionPageOcr);
        post("/api/upload/upload", this::upload);
        post("/api/supply/stock/submit", this::submitStock);
        post("/api/supply/stock/outWarehouse", this::outWarehouse);
        get("/api/supply/stock/page", true, this::stockPage);
        post("/api/supply/stock/positionPanZero", this::positionPanZero);
        post("/api/supply/stock/realImageStock", this::realImageStock);
        get("/api/printLogic/getByShippingNo", true, c -> orderView(requireOrder(c.query("shippingNo"))));
        post("/api/printLogic/deliver", this::deliver);
        get("/api/printLogic/pickBatchList", true, this::pickBatchList);
        get("/api/printLogic/pickBatchDetail", true, this::pickBatchDetail);
        get("/api/printLogic/updatePickStatus", true, this::updatePickStatus);
        post("/api/printLogic/scanSetWaitPrint", this::scanSetWaitPrint);
        get("/api/printLogic/pickWaitPrintList", true, this::pickWaitPrintList);
        get("/api/printLogic/getEnablePostSetting", true, c -> couriers);
        post("/api/printLogic/wayBillGet", this::wayBillGet);
        post("/api/printLogic/wayBillGetAndSend", this::wayBillGetAndSend);

        executor = Executors.newCachedThreadPool();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
        baseUrl = "http://" + HOST + ":" + server.getAddress().getPort();
    }

    /** For example "http://127.0.0.1:8765", without a trailing slash. */
    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Stock of a goods number in a warehouse at one location, or at all of them when location is null. */
    public synchronized int stockQuantity(int warehouseId, String isbn, String location) {
        return rows(warehouseId, isbn, location).stream().mapToInt(row -> row.optInt("stock")).sum();
    }

    public synchronized boolean isDelivered(String shippingNo) {
        JSONObject order = findOrder(shippingNo);
        return order != null && order.optBoolean("delivered");
    }

    /** Makes every issued token unknown, so the next request that needs one gets HTTP 401. */
    public synchronized void forgetTokens() {
        tokens.clear();
    }

    public synchronized void setLatestVersion(String name, boolean force) {
        with(appVersion, "latestVersionName", name, "forceUpdate", force);
        publishApk();
    }

    // ------------------------------------------------------------------------------ dispatch

    private interface Handler {
        Object handle(Call call) throws Exception;
    }

    private record Route(String method, boolean needsToken, Handler handler) {}

    /** A business failure: HTTP 200 with success false and this message. */
    @SuppressWarnings("serial")
    private static final class Fail extends Exception {
        Fail(String message) {
            super(message);
        }
    }

    private static void check(boolean ok, String message) throws Fail {
        if (!ok) {
            throw new Fail(message);
        }
    }

    private void get(String path, boolean needsToken, Handler handler) {
        routes.put(path, new Route("GET", needsToken, handler));
    }

    private void post(String path, Handler handler) {
        routes.put(path, new Route("POST", true, handler));
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Route route = routes.get(path);
            if (path.startsWith("/files/") && ex.getRequestMethod().equals("GET")) {
                serveFile(ex, path.substring("/files/".length()));
            } else if (route == null) {
                respond(ex, TEXT, 404, "Not Found: " + path);
            } else if (!route.method().equals(ex.getRequestMethod())) {
                respond(ex, TEXT, 405, "Method Not Allowed: use " + route.method());
            } else {
                Call call = new Call(ex);
                synchronized (this) {
                    call.user = tokens.get(String.valueOf(ex.getRequestHeaders().getFirst(TOKEN_HEADER)));
                    if (route.needsToken() && call.user == null) {
                        respond(ex, JSON, 401, envelope(401, "未登录或登录已过期", false, null));
                        return;
                    }
                    try {
                        respond(ex, JSON, 200, envelope(200, "操作成功", true, route.handler().handle(call)));
                    } catch (Fail f) {
                        respond(ex, JSON, 200, envelope(400, f.getMessage(), false, null));
                    }
                }
            }
        } catch (JSONException e) {
            respond(ex, TEXT, 400, "Bad Request: " + e.getMessage());
        } catch (Exception e) {
            respond(ex, TEXT, 500, "Internal Server Error: " + e);
        } finally {
            ex.close();
        }
    }

    /** One request: its query parameters and its body (a JSON object, or multipart parts). */
    private static final class Call {
        final Map<String, String> params = new HashMap<>();
        final Map<String, byte[]> parts = new HashMap<>();
        final Map<String, String> fileNames = new HashMap<>();
        final JSONObject body;
        JSONObject user;

        Call(HttpExchange ex) throws IOException, JSONException {
            String query = ex.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
            }
            byte[] raw = ex.getRequestBody().readAllBytes();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("multipart/form-data")) {
                parseMultipart(new String(raw, ISO_8859_1), type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1"));
                body = new JSONObject();
            } else {
                String text = new String(raw, UTF_8).trim();
                body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            }
        }

        /** The body is read as ISO-8859-1, one char per byte, so part contents come back byte for byte. */
        private void parseMultipart(String raw, String boundary) {
            String delimiter = "\r\n--" + boundary;
            int at = raw.indexOf("--" + boundary);
            while (at >= 0 && !raw.startsWith("--", at + delimiter.length() - 2)) {
                int headersEnd = raw.indexOf("\r\n\r\n", at);
                int end = headersEnd < 0 ? -1 : raw.indexOf(delimiter, headersEnd + 4);
                if (end < 0) {
                    return;
                }
                String headers = new String(raw.substring(at, headersEnd).getBytes(ISO_8859_1), UTF_8);
                Matcher name = Pattern.compile(" name=\"([^\"]*)\"").matcher(headers);
                Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                if (name.find()) {
                    parts.put(name.group(1), raw.substring(headersEnd + 4, end).getBytes(ISO_8859_1));
                    fileNames.put(name.group(1), fileName.find() ? fileName.group(1) : "");
                }
                at = end + 2;
            }
        }

        String query(String name) {
            return params.getOrDefault(name, "").trim();
        }

        int queryInt(String name, int fallback) {
            return query(name).matches("-?\\d{1,9}") ? Integer.parseInt(query(name)) : fallback;
        }

        String text(String name) {
            return body.optString(name).trim();
        }

        byte[] file(String field) throws Fail {
            byte[] bytes = parts.get(field);
            check(bytes != null && bytes.length > 0, "请上传文件（表单字段 " + field + "）");
            return bytes;
        }
    }

    // ------------------------------------------------------------------------------ auth, version, files

    private Object login(Call c) throws Exception {
        String username = c.query("username");
        String password = c.query("password");
        check(!username.isEmpty() && !password.isEmpty(), "请输入用户名和密码");
        for (JSONObject user : users) {
            if (user.optString("username").equals(username) && user.optString("password").equals(password)) {
                String token = UUID.randomUUID().toString().replace("-", "");
                tokens.put(token, user);
                long id = user.getLong("id");
                String type = user.optString("userType");
                return obj("token", token, "userId", id, "userType", type, "userInfo",
                        obj("id", id, "username", username, "nickname", user.optString("nickname"), "userType", type));
            }
        }
        throw new Fail("用户名或密码错误");
    }

    private Object version(Call c) {
        String name = appVersion.optString("latestVersionName");
        return obj("latestVersionName", name, "releaseVersion", name,
                "forceUpdate", appVersion.optBoolean("forceUpdate"), "downloadUrl", baseUrl + "/files/" + apkName);
    }

    /** Serves a tiny zip named as the current version's APK: enough for the app's download to succeed. */
    private void publishApk() {
        String version = appVersion.optString("latestVersionName");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("assets/stub-version.txt"));
            zip.write(("ERP stand-in package, version " + version + "\n").getBytes(UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        apkName = "erp-" + version.replaceAll("[^A-Za-z0-9.]", "_") + ".apk";
        files.put(apkName, bytes.toByteArray());
    }

    private void serveFile(HttpExchange ex, String name) throws IOException {
        byte[] bytes = files.get(name);
        if (bytes == null) {
            respond(ex, TEXT, 404, "Not Found: " + name);
            return;
        }
        String type = name.endsWith(".apk") ? "application/vnd.android.package-archive"
                : URLConnection.guessContentTypeFromName(name);
        ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private Object upload(Call c) throws Exception {
        byte[] bytes = c.file("file");
        String original = c.fileNames.get("file");
        String ext = original.matches(".*\\.[A-Za-z0-9]{1,5}") ? original.substring(original.lastIndexOf('.')) : "";
        String name = "upload-" + nextUploadNo++ + ext.toLowerCase(Locale.ROOT);
        files.put(name, bytes);
        return obj("url", baseUrl + "/files/" + name);
    }

    // ------------------------------------------------------------------------------ books

    private JSONObject requireBook(String isbn) throws Fail {
        String key = normalize(isbn);
        check(!key.isEmpty(), "请输入ISBN");
        JSONObject book = books.get(key);
        check(book != null, "未找到该ISBN的图书信息: " + key);
        return book;
    }

    /** Adds the book if it is new, then copies every sent field onto it except isbn and the skipped keys. */
    private JSONObject upsertBook(JSONObject fields, String... skip) throws Exception {
        String isbn = normalize(fields.optString("isbn"));
        check(!isbn.isEmpty(), "ISBN不能为空");
        JSONObject book = books.computeIfAbsent(isbn, key -> obj("isbn", key));
        List<String> skipped = List.of(skip);
        for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("isbn") && !skipped.contains(key)) {
                with(book, key, fields.get(key));
            }
        }
        return book;
    }

    /**
     * Assessment of the stored book: selling price = humanPrice, else kfzMinPrice, else 30% of the
     * list price; cost = bsMinPrice, else 10% of the list price; priceDifference = selling price -
     * cost. The verdict is 回收 when the difference is at least 5 and kfzSoldRate at least 0.2, 待定
     * when the difference is at least 2, else 不要; marketingTrend, unless stored, follows bs3mSale.
     */
    private Object assess(Call c) throws Exception {
        JSONObject book = requireBook(c.query("isbn"));
        double price = book.optDouble("price", 0);
        double sell = firstPositive(book.optDouble("humanPrice"), book.optDouble("kfzMinPrice"), price * 0.3);
        double difference = round2(sell - firstPositive(book.optDouble("bsMinPrice"), price * 0.1));
        String verdict = difference >= 5 && book.optDouble("kfzSoldRate", 0) >= 0.2 ? "回收"
                : difference >= 2 ? "待定" : "不要";
        List<JSONObject> items = new ArrayList<>();
        String color = null;
        for (String[] tier : new String[][] {{"回收", "#C8E6C9"}, {"待定", "#FFF9C4"}, {"不要", "#FFCDD2"}}) {
            items.add(obj("text", tier[0], "color", tier[1], "selected", tier[0].equals(verdict)));
            color = tier[0].equals(verdict) ? tier[1] : color;
        }
        int sales = book.optInt("bs3mSale", 0);
        String trend = book.optString("marketingTrend");
        return obj("isbn", book.getString("isbn"), "title", book.optString("title"),
                "author", book.opt("author"), "publisher", book.opt("publisher"), "pubdate", book.opt("pubdate"),
                "price", price, "cover", book.opt("cover"), "imagesLarge", book.opt("imagesLarge"),
                "humanPrice", round2(sell),
                "marketingTrend", !trend.isBlank() ? trend : sales >= 20 ? "上升" : sales >= 5 ? "平稳" : "下降",
                "color", color, "recycle", verdict.equals("回收"),
                "priceDifference", String.format(Locale.ROOT, "%.2f", difference),
                "items", items, "selectedItem", verdict);
    }

    private Object versionPageOcr(Call c) throws Exception {
        byte[] bytes = c.file("file");
        String text = new String(bytes, UTF_8);
        Map<String, Object> fields = new LinkedHashMap<>();
        OCR_LABELS.forEach((key, pattern) -> pattern.matcher(text).results().findFirst()
                .ifPresent(m -> fields.put(key, m.group(1).trim())));
        OCR_DATE.matcher(text).results().findFirst().ifPresent(m ->
                fields.put("pubDate", m.group(1) + "-" + String.format("%02d", Integer.parseInt(m.group(2)))));
        OCR_ISBN.matcher(text).results().map(m -> normalize(m.group(1)))
                .filter(digits -> digits.endsWith(checkDigit(digits))).findFirst()
                .ifPresent(digits -> fields.put("isbn", digits));
        OCR_PRICE.matcher(text).results().findFirst()
                .ifPresent(m -> fields.put("price", Double.parseDouble(m.group(1))));
        JSONObject book = books.get(String.valueOf(fields.get("isbn")));
        if (book != null) {
            fields.putIfAbsent("title", book.optString("title"));
            fields.putIfAbsent("author", book.optString("author"));
            fields.putIfAbsent("publisher", book.optString("publisher"));
            fields.putIfAbsent("pubDate", book.optString("pubdate"));
            fields.putIfAbsent("price", book.optDouble("price", 0));
        }
        if (fields.isEmpty()) {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
            int[] d = IntStream.range(0, digest.length).map(i -> digest[i] & 0xff).toArray();
            StringBuilder isbn = new StringBuilder("978");
            IntStream.range(0, 9).forEach(i -> isbn.append(d[i] % 10));
            fields.put("title", pick(TITLE_CHARS, d[9]) + pick(TITLE_CHARS, d[10])
                    + pick(TITLE_CHARS, d[11]) + pick(TITLE_CHARS, d[12]));
            fields.put("author", pick(SURNAMES, d[13]) + pick(GIVEN_CHARS, d[14]) + pick(GIVEN_CHARS, d[15]));
            fields.put("publisher", PUBLISHERS[d[16] % PUBLISHERS.length]);
            fields.put("pubDate", String.format("%d-%02d", 1990 + d[17] % 35, 1 + d[18] % 12));
            fields.put("isbn", isbn + checkDigit(isbn.toString()));
            fields.put("price", (1000 + ((d[19] << 8 | d[20]) % 9000)) / 100.0);
        }
        return new JSONObject(fields);
    }

    // ------------------------------------------------------------------------------ stock

    private Object submitStock(Call c) throws Exception {
        int warehouseId = requireWarehouse(c.body.optInt("warehouseId", 0));
        List<JSONObject> items = requireItems(c.body);
        for (JSONObject item : items) {
            check(!normalize(item.optString("isbn")).isEmpty() && item.optInt("quantity", 0) > 0,
                    "入库明细需要ISBN和大于0的数量");
        }
        int total = 0;
        for (JSONObject item : items) {
            JSONObject row = rowAt(warehouseId, normalize(item.optString("isbn")),
                    item.optString("location", "").trim(), c.user, "APP_SUBMIT");
            setStock(row, row.optInt("stock") + item.optInt("quantity"));
            total += item.optInt("quantity");
        }
        return obj("count", items.size(), "quantity", total);
    }

    /**
     * An item with curQuantity sets its row (at the sent location; among several rows, the one whose
     * stock equals the sent stock) to that count. Other items take their quantity out of the rows at
     * the sent location, or of all the warehouse's rows of that goods number. Nothing changes unless
     * every item succeeds.
     */
    private Object outWarehouse(Call c) throws Exception {
        int warehouseId = requireWarehouse(c.body.optInt("warehouseId", 0));
        List<JSONObject> items = requireItems(c.body);
        Map<JSONObject, Integer> before = new IdentityHashMap<>();
        stock.forEach(row -> before.put(row, row.optInt("stock")));
        try {
            for (JSONObject item : items) {
                takeOut(warehouseId, item);
            }
        } catch (Fail f) {
            before.forEach((row, quantity) -> with(row, "stock", quantity));
            throw f;
        }
        return obj("count", items.size());
    }

    private void takeOut(int warehouseId, JSONObject item) throws Exception {
        String isbn = normalize(item.optString("isbn"));
        String location = item.optString("location", "").trim();
        List<JSONObject> rows = rows(warehouseId, isbn, location.isEmpty() ? null : location);
        check(!rows.isEmpty(), "库存不存在: " + isbn + (location.isEmpty() ? "" : " @ " + location));
        if (item.has("curQuantity")) {
            int target = item.optInt("curQuantity", -1);
            check(target >= 0, "盘点数量无效: " + isbn);
            setStock(rows.stream().filter(row -> row.optInt("stock") == item.optInt("stock", -1)).findFirst()
                    .orElse(rows.get(0)), target);
            return;
        }
        int quantity = item.optInt("quantity", 0);
        int available = rows.stream().mapToInt(row -> row.optInt("stock")).sum();
        check(quantity > 0 && quantity <= available, "库存不足: " + isbn + " 现有 " + available + "，出库 " + quantity);
        for (JSONObject row : rows) {
            int take = Math.min(quantity, row.optInt("stock"));
            setStock(row, row.optInt("stock") - take);
            quantity -= take;
        }
    }

    private Object stockPage(Call c) throws Exception {
        int page = Math.max(1, c.queryInt("curPage", c.queryInt("current", 1)));
        int size = Math.max(1, c.queryInt("pageSize", c.queryInt("size", 10)));
        int warehouseId = c.queryInt("warehouseId", 0);
        String search = c.query("search").toLowerCase(Locale.ROOT);
        String position = c.query("position").toLowerCase(Locale.ROOT);
        List<JSONObject> matched = stock.stream()
                .filter(row -> (warehouseId == 0 || row.optInt("warehouseId") == warehouseId)
                        && row.optString("goodsSn").toLowerCase(Locale.ROOT).contains(search)
                        && row.optString("position").toLowerCase(Locale.ROOT).contains(position))
                .map(row -> with(copy(row), "goodsName", books.getOrDefault(row.optString("goodsSn"), new JSONObject())
                        .optString("title")))
                .toList();
        return obj("records", page(matched, page, size), "total", matched.size(), "curPage", page, "current", page,
                "pageSize", size, "size", size, "pages", (matched.size() + size - 1) / size);
    }

    /** Zeroes the warehouse's rows at the position; data is the number of rows that held stock. */
    private Object positionPanZero(Call c) throws Exception {
        int warehouseId = requireWarehouse(c.body.optInt("warehouseId", 0));
        String position = c.text("position");
        check(!position.isEmpty(), "请输入库位");
        List<JSONObject> held = rows(warehouseId, null, position).stream().filter(row -> row.optInt("stock") != 0).toList();
        held.forEach(row -> setStock(row, 0));
        return held.size();
    }

    private Object realImageStock(Call c) throws Exception {
        check(c.body.optInt("warehouseId", 0) > 0, "请先在设置中选择默认仓库");
        int warehouseId = requireWarehouse(c.body.optInt("warehouseId"));
        String location = c.text("stockLocation");
        check(!location.isEmpty(), "请输入库位");
        int quantity = c.body.has("stock") ? c.body.optInt("stock", -1) : 1;
        check(quantity > 0, "库存数量无效");
        JSONObject book = upsertBook(c.body, "stockLocation", "stock", "warehouseId", "condition");
        JSONObject row = rowAt(warehouseId, book.getString("isbn"), location, c.user, "REAL_IMAGE");
        setStock(row, row.optInt("stock") + quantity);
        return copy(c.body.has("condition") ? with(row, "condition", c.text("condition")) : row);
    }

    private int requireWarehouse(int id) throws Fail {
        check(id > 0, "缺少仓库ID");
        check(warehouses.stream().anyMatch(warehouse -> warehouse.optInt("id") == id), "仓库不存在: " + id);
        return id;
    }

    private static List<JSONObject> requireItems(JSONObject body) throws Fail {
        JSONArray items = body.optJSONArray("items");
        check(items != null && items.length() > 0, "明细不能为空");
        return list(items);
    }

    /** A warehouse's rows; a null goods number or position matches any. */
    private List<JSONObject> rows(int warehouseId, String goodsSn, String position) {
        return stock.stream().filter(row -> row.optInt("warehouseId") == warehouseId
                && (goodsSn == null || row.optString("goodsSn").equalsIgnoreCase(normalize(goodsSn)))
                && (position == null || row.optString("position").equalsIgnoreCase(position))).toList();
    }

    /** The row with exactly this warehouse, goods number and position; added with stock 0 if missing. */
    private JSONObject rowAt(int warehouseId, String goodsSn, String position, JSONObject user, String from) {
        List<JSONObject> found = rows(warehouseId, goodsSn, position);
        if (!found.isEmpty()) {
            return found.get(0);
        }
        JSONObject row = obj("id", nextStockId++, "warehouseId", warehouseId, "goodsSn", goodsSn,
                "position", position, "stock", 0);
        stock.add(rowDefaults(row, user == null ? 0 : user.optInt("id"), from, now()));
        return row;
    }

    /** Fills the row fields the stock page reports, keeping those already set. */
    private static JSONObject rowDefaults(JSONObject row, int userId, String from, String time) {
        return with(row, "userId", row.optInt("userId", userId), "addTime", row.optString("addTime", time),
                "updateTime", row.optString("updateTime", time), "consumeStatus", row.optBoolean("consumeStatus"),
                "dataFrom", row.optString("dataFrom", from), "valid", row.optBoolean("valid", true));
    }

    private static void setStock(JSONObject row, int quantity) {
        with(row, "stock", quantity, "updateTime", now());
    }

    // ------------------------------------------------------------------------------ shipping orders

    private JSONObject findOrder(String shippingNo) {
        return orders.stream().filter(order -> order.optString("shippingNo").equalsIgnoreCase(shippingNo.trim()))
                .findFirst().orElse(null);
    }

    private JSONObject requireOrder(String shippingNo) throws Fail {
        check(!shippingNo.isBlank(), "请输入物流单号");
        JSONObject order = findOrder(shippingNo);
        check(order != null, "未找到物流单号对应的订单: " + shippingNo.trim());
        return order;
    }

    private Object orderView(JSONObject order) throws Exception {
        String status = order.optBoolean("delivered") ? "已发货" : "待发货";
        List<JSONObject> lines = list(order.getJSONArray("lines")).stream()
                .map(line -> with(copy(line), "orderStatusDesc", status)).toList();
        return obj("shippingNo", order.getString("shippingNo"), "tradeStatusDesc", status, "orders", lines);
    }

    private Object deliver(Call c) throws Exception {
        JSONObject order = requireOrder(c.text("shippingNo"));
        check(!order.optBoolean("delivered"), "该订单已发货，请勿重复发货: " + order.getString("shippingNo"));
        with(order, "delivered", true, "deliverTime", now());
        return orderView(order);
    }

    // ------------------------------------------------------------------------------ pick batches, waybills

    private Object pickBatchList(Call c) throws Exception {
        int warehouseId = c.queryInt("warehouseId", 0);
        int page = Math.max(1, c.queryInt("curPage", 1));
        int size = Math.max(1, c.queryInt("pageSize", 100));
        List<JSONObject> matched = new ArrayList<>();
        for (JSONObject batch : batches) {
            if (warehouseId != 0 && batch.optInt("warehouseId") != warehouseId) {
                continue;
            }
            List<JSONObject> lines = batchLines(batch.getString("pickBatch"));
            Map<String, Long> counts = lines.stream()
                    .collect(Collectors.groupingBy(line -> line.optString("pickStatus"), Collectors.counting()));
            matched.add(obj("pickBatch", batch.getString("pickBatch"), "warehouseId", batch.optInt("warehouseId"),
                    "createPickBatchTime", batch.optString("createPickBatchTime"), "pickCount", lines.size(),
                    "waitPickCount", counts.getOrDefault(WAIT_PICK, 0L),
                    "pickSuccessCount", counts.getOrDefault(PICK_SUCCESS, 0L),
                    "waitPrintCount", counts.getOrDefault(WAIT_PRINT, 0L),
                    "sendToPrintCount", counts.getOrDefault(SEND_TO_PRINT, 0L),
                    "printedCount", counts.getOrDefault(PRINTED, 0L)));
        }
        return obj("records", page(matched, page, size), "total", matched.size(), "curPage", page, "pageSize", size);
    }

    private Object pickBatchDetail(Call c) throws Exception {
        List<JSONObject> lines = batchLines(c.query("pickBatch"));
        check(!lines.isEmpty(), "拣货批次不存在: " + c.query("pickBatch"));
        return lines.stream().map(ErpStub::lineView).toList();
    }

    private Object updatePickStatus(Call c) throws Exception {
        JSONObject line = requireLine(c.queryInt("stockId", 0));
        String status = c.query("pickStatus");
        check(PICK_STATUSES.containsKey(status), "无效的拣货状态: " + status);
        return lineView(with(line, "pickStatus", status));
    }

    /** Sets the first line matching the code (in the batch and warehouse, when sent) to wait-print; data says whether it did. */
    private Object scanSetWaitPrint(Call c) throws Exception {
        String code = c.text("code");
        check(!code.isEmpty(), "请输入条码");
        int warehouseId = c.body.optInt("warehouseId", 0);
        String pickBatch = c.text("pickBatch");
        boolean seen = false;
        for (JSONObject line : pickLines) {
            if (matchesCode(line, code) && (warehouseId == 0 || line.optInt("warehouseId") == warehouseId)
                    && (pickBatch.isEmpty() || line.optString("pickBatch").equals(pickBatch))) {
                seen = true;
                String status = line.optString("pickStatus");
                if (status.equals(WAIT_PICK) || status.equals(PICK_SUCCESS)) {
                    with(line, "pickStatus", WAIT_PRINT);
                    return obj("success", true, "message", "已设为待打印: " + line.optString("goodsName"),
                            "id", line.getInt("id"), "pickBatch", line.optString("pickBatch"));
                }
            }
        }
        return obj("success", false, "message", seen ? "该商品已为待打印或已打单: " + code : "未匹配到商品: " + code);
    }

    private Object pickWaitPrintList(Call c) throws Exception {
        int warehouseId = c.queryInt("warehouseId", 0);
        return pickLines.stream().filter(line -> line.optString("pickStatus").equals(WAIT_PRINT)
                && (warehouseId == 0 || line.optInt("warehouseId") == warehouseId)).map(ErpStub::lineView).toList();
    }

    /** stockIds is [[id], ...] (bare ids are taken too). */
    private Object wayBillGet(Call c) throws Exception {
        JSONObject courier = requireCourier(c.text("postId"));
        JSONArray groups = c.body.optJSONArray("stockIds");
        List<JSONObject> lines = new ArrayList<>();
        for (int i = 0; groups != null && i < groups.length(); i++) {
            JSONArray group = groups.optJSONArray(i);
            for (int j = 0; j < (group == null ? 1 : group.length()); j++) {
                lines.add(requireLine(group == null ? groups.optInt(i) : group.optInt(j)));
            }
        }
        check(!lines.isEmpty(), "请选择要打印的商品");
        return printTask(courier, lines);
    }

    /** Finds the wait-print line of the batch with this goods number or barcode. */
    private Object wayBillGetAndSend(Call c) throws Exception {
        String code = c.text("goodsSn");
        String pickBatch = c.text("pickBatch");
        check(!code.isEmpty() && !pickBatch.isEmpty(), "商品编码和拣货批次不能为空");
        JSONObject courier = requireCourier(c.text("postId"));
        boolean seen = false;
        for (JSONObject line : batchLines(pickBatch)) {
            if (matchesCode(line, code)) {
                seen = true;
                if (line.optString("pickStatus").equals(WAIT_PRINT)) {
                    return printTask(courier, List.of(line));
                }
            }
        }
        throw new Fail(seen ? "该商品不是待打印状态: " + code : "批次 " + pickBatch + " 中未找到商品: " + code);
    }

    /**
     * Gives each line a new waybill number (postNo), moves it to PICK_STATUS_SEND_TO_PRINT and returns
     * one print task for the courier's component, under "pdd" when its printType is pdd, else under
     * "tb" (Cainiao): {cmd, requestID, version, task: {taskID, preview, printer, documents:
     * [{documentID, contents: [{data: {waybillCode, cpName, ...}}]}]}}; "waybills" lists {id, postNo}.
     */
    private Object printTask(JSONObject courier, List<JSONObject> lines) throws Exception {
        List<JSONObject> documents = new ArrayList<>();
        List<JSONObject> waybills = new ArrayList<>();
        for (JSONObject line : lines) {
            String postNo = courier.optString("waybillPrefix") + String.format("%010d", nextWaybillNo++);
            with(line, "postNo", postNo, "postId", courier.optString("id"), "pickStatus", SEND_TO_PRINT);
            waybills.add(obj("id", line.getInt("id"), "postNo", postNo));
            JSONObject data = obj("waybillCode", postNo, "cpName", courier.optString("serviceName"),
                    "branchName", courier.optString("branchName"), "goodsSn", line.optString("goodsSn"),
                    "goodsName", line.optString("goodsName"), "sku", line.optString("sku"),
                    "skuAttribute", line.optString("skuAttribute"), "orderNum", line.optInt("orderNum", 1),
                    "position", line.optString("position"), "pickBatch", line.optString("pickBatch"));
            documents.add(obj("documentID", postNo, "contents", List.of(obj("data", data))));
        }
        int taskNo = nextTaskNo++;
        JSONObject task = obj("cmd", "print", "requestID", "stub-request-" + taskNo, "version", "1.0",
                "task", obj("taskID", "stub-task-" + taskNo, "preview", false, "printer", "", "documents", documents));
        return obj(courier.optString("printType").equalsIgnoreCase("pdd") ? "pdd" : "tb", task, "waybills", waybills);
    }

    private JSONObject requireCourier(String postId) throws Fail {
        check(!postId.isEmpty(), "请选择电子面单");
        return couriers.stream().filter(courier -> courier.optString("id").equals(postId)).findFirst()
                .orElseThrow(() -> new Fail("快递不存在: " + postId));
    }

    private JSONObject requireLine(int id) throws Fail {
        return pickLines.stream().filter(line -> line.optInt("id") == id).findFirst()
                .orElseThrow(() -> new Fail("拣货明细不存在: " + id));
    }

    private List<JSONObject> batchLines(String pickBatch) {
        return pickLines.stream().filter(line -> line.optString("pickBatch").equals(pickBatch)).toList();
    }

    private static boolean matchesCode(JSONObject line, String code) {
        return line.optString("goodsSn").equalsIgnoreCase(code) || line.optString("barcode").equalsIgnoreCase(code);
    }

    /** A copy of the line with its status described, as the pick screens read it. */
    private static JSONObject lineView(JSONObject line) {
        String[] status = PICK_STATUSES.getOrDefault(line.optString("pickStatus"), new String[] {"", ""});
        return with(copy(line), "pickStatusDesc", status[0], "pickStatusColor", status[1]);
    }

    // ------------------------------------------------------------------------------ helpers

    private static JSONObject envelope(int code, String message, boolean success, Object data) {
        return obj("code", code, "message", message, "success", success, "data", data == null ? JSONObject.NULL : data);
    }

    /** A new JSON object from key/value pairs; see {@link #with}. */
    private static JSONObject obj(Object... keysAndValues) {
        return with(new JSONObject(), keysAndValues);
    }

    /** Puts the key/value pairs into o and returns it: a null value removes the key, a list becomes an array. */
    private static JSONObject with(JSONObject o, Object... keysAndValues) {
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                Object value = keysAndValues[i + 1];
                o.put((String) keysAndValues[i], value instanceof List<?> l ? new JSONArray(l) : value);
            }
            return o;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The objects of a JSON array, as a mutable list. */
    private static List<JSONObject> list(JSONArray array) {
        return IntStream.range(0, array.length()).mapToObj(array::optJSONObject)
                .collect(Collectors.toCollection(ArrayList::new));
    }

    private static <T> List<T> page(List<T> all, int page, int size) {
        int from = Math.min(all.size(), (page - 1) * size);
        return all.subList(from, Math.min(all.size(), from + size));
    }

    private static void respond(HttpExchange ex, String type, int status, Object body) throws IOException {
        byte[] bytes = body.toString().getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private static Pattern label(String names) {
        return Pattern.compile("(?:" + names + ")\\s*[:：]\\s*(\\S[^\\r\\n]*)");
    }

    /** ISBN-13 check digit of the first twelve digits. */
    private static String checkDigit(CharSequence digits) {
        int sum = IntStream.range(0, 12).map(i -> (digits.charAt(i) - '0') * (i % 2 == 0 ? 1 : 3)).sum();
        return String.valueOf((10 - sum % 10) % 10);
    }

    private static String normalize(String isbn) {
        return isbn == null ? "" : isbn.replaceAll("[\\s-]", "");
    }

    private static String pick(String chars, int index) {
        return String.valueOf(chars.charAt(index % chars.length()));
    }

    private static double firstPositive(double... values) {
        return DoubleStream.of(values).filter(value -> value > 0).findFirst().orElse(0);
    }

    private static double round2(double value) {
        return Math.round(value * 100) / 100.0;
    }

    private static String now() {
        return LocalDateTime.now().format(TIME);
    }
}
