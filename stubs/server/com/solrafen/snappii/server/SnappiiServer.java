package com.solrafen.snappii.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the Snappii request processor, the server behind NewSnappiiRequestor, SnappiiApiClient and the
 * notification registration. Test code (stubs/server): a small HTTP server on 127.0.0.1 that answers the commands
 * the app sends ("cmd", plain or in the AES "request" field that utils.Encryptor writes) from state kept in memory,
 * in JSON or XML as "format" asks, gzipped when "useCompression" is set. Errors are {"error": {code, message}}
 * with an HTTP error status, as SnappiiApiExceptionHelper reads them.
 */
public class SnappiiServer {
    public static final String PATH = "/RequestProcessor.ashx";
    private static final File FILES = new File("stubs/server/files").getAbsoluteFile();
    private static final Charset UTF8 = StandardCharsets.UTF_8;
    private static final byte[] KEY = "Snappii-AppKey16".getBytes(UTF8);
    private static final byte[] IV = "Snappii-InitVec1".getBytes(UTF8);
    private static final int COMMUNITY_PAGE_SIZE = 10;
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    public static class User {
        public int id;
        public String email;
        public String password;
        public String name;
        public String userType = "registered";
        public String memberId = "";
        public String company = "";
        public String companyId = "";
        public String guid = UUID.randomUUID().toString();
        public String latitude = "0";
        public String longitude = "0";
        public boolean activated = true;
    }

    public static class SubmittedForm {
        public String formId;
        public String appId;
        public String userId;
        public String data;
        public final List<String> reportUrls = new ArrayList<>();
    }

    public static class Mail {
        public final String to;
        public final String subject;
        public final String text;

        Mail(String to, String subject, String text) {
            this.to = to;
            this.subject = subject;
            this.text = text;
        }
    }

    private static class Coupon {
        String id;
        String tag;
        String text;
        String url;
        int scansToUnlock;
        int scanCount;
        boolean redeemed;
    }

    private static class Reply {
        final String type;
        final byte[] body;

        Reply(String type, byte[] body) {
            this.type = type;
            this.body = body;
        }
    }

    private static class ApiError extends RuntimeException {
        final int status;
        final int code;

        ApiError(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private HttpServer http;
    private ExecutorService executor;
    private int nextId = 1;
    private JsonObject config;
    private boolean paymentsAccepted;

    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Integer> sessions = new HashMap<>();
    private final Map<Integer, List<Map<String, String>>> tables = new HashMap<>();
    private final Map<String, Supplier<String>> links = new HashMap<>();
    private final Set<String> oauthGrants = new HashSet<>();
    private final Map<String, Reply> files = new HashMap<>();
    private final Map<String, String> reportUrls = new HashMap<>();
    private final Map<String, String> localizableStrings = new LinkedHashMap<>();
    private final List<SubmittedForm> submittedForms = new ArrayList<>();
    private final List<Mail> outbox = new ArrayList<>();
    private final List<Map<String, String>> payments = new ArrayList<>();
    private final Map<String, Map<String, String>> cards = new LinkedHashMap<>();
    private final List<Map<String, String>> notificationRegistrations = new ArrayList<>();
    private final List<Map<String, String>> subscriptionInfos = new ArrayList<>();
    private final List<String> postedActions = new ArrayList<>();
    private final List<JsonObject> reviews = new ArrayList<>();
    private final List<JsonObject> questions = new ArrayList<>();
    private final Map<Integer, List<JsonObject>> responses = new HashMap<>();
    private final List<JsonObject> qrCodes = new ArrayList<>();
    private final Map<String, Coupon> coupons = new HashMap<>();
    private final List<JsonObject> deals = new ArrayList<>();
    private final Map<String, List<JsonObject>> categories = new HashMap<>();
    private final Map<String, List<JsonObject>> businesses = new HashMap<>();
    private BigDecimal taxPercent = BigDecimal.ZERO;
    private BigDecimal shippingAmount = BigDecimal.ZERO;

    // ---------------------------------------------------------------- life cycle

    /** Starts on 127.0.0.1; port 0 takes any free port (see port()). */
    public synchronized SnappiiServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "snappii-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
            http = null;
        }
    }

    public synchronized int port() {
        return http.getAddress().getPort();
    }

    /** The processor URL the app's config (requestProcessorUrl) must hold. */
    public String url() {
        return "http://127.0.0.1:" + port() + PATH;
    }

    private String base() {
        return "http://127.0.0.1:" + port();
    }

    // ---------------------------------------------------------------- what tests and the start command hand it

    /** The app definition answered to getAppConfigExt (its requestProcessorUrl then points here), getAppVersion, getAppInfo. */
    public synchronized void setConfig(String json) {
        config = new JsonParser().parse(json).getAsJsonObject();
    }

    public synchronized User addUser(String email, String password, String name) {
        User user = new User();
        user.id = nextId++;
        user.email = email;
        user.password = password == null ? "" : password;
        user.name = name == null ? "" : name;
        users.put(user.id, user);
        return user;
    }

    public synchronized User findUser(String email) {
        return userByEmail(email);
    }

    /** Adds a row as if the app had added it; returns its snappii_primary_key. */
    public synchronized String addRow(int dataSourceId, Map<String, String> values) {
        return insert(dataSourceId, values, "-1");
    }

    /** Copies of the rows of a data source, system fields (snappii_*) included. */
    public synchronized List<Map<String, String>> rows(int dataSourceId) {
        List<Map<String, String>> copy = new ArrayList<>();
        for (Map<String, String> row : table(dataSourceId)) {
            copy.add(new LinkedHashMap<>(row));
        }
        return copy;
    }

    public synchronized void putLocalizableString(String key, String value) {
        localizableStrings.put(key, value);
    }

    /** Payments are declined until a test accepts them. */
    public synchronized void setPaymentsAccepted(boolean accepted) {
        paymentsAccepted = accepted;
    }

    /** getTaxAndShippingAmount answers taxPercent of the amount and a flat shipping amount; both 0 by default. */
    public synchronized void setTaxAndShipping(BigDecimal taxPercent, BigDecimal shippingAmount) {
        this.taxPercent = taxPercent;
        this.shippingAmount = shippingAmount;
    }

    public synchronized void addDeal(String text, String imageUrl, String url) {
        deals.add(obj("notificationText", text, "notificationImage", imageUrl, "notificationURL", url));
    }

    public synchronized void addQRCode(String tag, String content) {
        qrCodes.add(obj("tag", tag, "content", content));
    }

    /** A coupon unlocked after scansToUnlock scans; returns the URL its QR code holds (this server's scanCoupon). */
    public synchronized String addCoupon(String tag, String text, int scansToUnlock) {
        Coupon coupon = new Coupon();
        coupon.id = String.valueOf(nextId++);
        coupon.tag = tag;
        coupon.text = text;
        coupon.scansToUnlock = scansToUnlock;
        coupon.url = url() + "?request=" + encode(encrypt("cmd=scanCoupon&qrCodeId=" + coupon.id));
        coupons.put(coupon.id, coupon);
        addQRCode(tag, coupon.url);
        return coupon.url;
    }

    public synchronized void addNearbyCategory(String controlId, String name, String query) {
        categories.computeIfAbsent(controlId, k -> new ArrayList<>()).add(obj("name", name, "query", query));
    }

    /** fields: name, description, url, logo, phone, email, street, city, region, country, postalCode, latitude, longitude */
    public synchronized void addBusiness(String controlId, Map<String, String> fields) {
        String id = String.valueOf(nextId++);
        JsonObject business = obj("id", id, "appId", configString("appId"), "name", fields.get("name"),
                "url", fields.get("url"), "logo", fields.get("logo"), "description", fields.get("description"));
        if (fields.containsKey("phone")) {
            business.add("phones", obj("phone", obj("id", id, "businessId", id, "number", fields.get("phone"), "type", "work")));
        }
        if (fields.containsKey("email")) {
            business.add("emails", obj("email", obj("id", id, "businessId", id, "email", fields.get("email"))));
        }
        if (fields.containsKey("latitude")) {
            business.add("addresses", obj("address", obj("id", id, "businessId", id, "street", fields.get("street"),
                    "city", fields.get("city"), "region", fields.get("region"), "country", fields.get("country"),
                    "postalCode", fields.get("postalCode"), "latitude", fields.get("latitude"),
                    "longitude", fields.get("longitude"))));
        }
        businesses.computeIfAbsent(controlId, k -> new ArrayList<>()).add(business);
    }

    public synchronized List<SubmittedForm> submittedForms() {
        return new ArrayList<>(submittedForms);
    }

    public synchronized List<Mail> outbox() {
        return new ArrayList<>(outbox);
    }

    public synchronized List<Map<String, String>> payments() {
        return new ArrayList<>(payments);
    }

    public synchronized List<Map<String, String>> notificationRegistrations() {
        return new ArrayList<>(notificationRegistrations);
    }

    /** The purchases the app reported (sendSubscriptionInfo); they open nothing by themselves. */
    public synchronized List<Map<String, String>> subscriptionInfos() {
        return new ArrayList<>(subscriptionInfos);
    }

    public synchronized List<String> postedActions() {
        return new ArrayList<>(postedActions);
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String type;
        byte[] body;
        try {
            Map<String, String> p = new HashMap<>();
            Map<String, byte[]> uploads = new HashMap<>();
            readParams(exchange, p, uploads);
            String path = exchange.getRequestURI().getPath();
            Object answer;
            synchronized (this) {
                answer = path.startsWith("/files/") ? file(path.substring("/files/".length()))
                        : path.startsWith("/link/") ? link(path.substring("/link/".length()))
                        : command(p.get("cmd") == null ? "" : p.get("cmd"), p, uploads);
            }
            if (answer instanceof Reply) {
                type = ((Reply) answer).type;
                body = ((Reply) answer).body;
            } else {
                boolean xml = answer instanceof JsonElement && !"json".equalsIgnoreCase(p.get("format"));
                type = xml ? "text/xml; charset=utf-8" : "application/json; charset=utf-8";
                String text = answer instanceof String ? (String) answer
                        : xml ? Documents.xml((JsonElement) answer) : GSON.toJson((JsonElement) answer);
                body = text.getBytes(UTF8);
                if ("true".equalsIgnoreCase(p.get("useCompression"))) {
                    type = "application/octet-stream";
                    body = gzip(body);
                }
            }
        } catch (ApiError e) {
            status = e.status;
            type = "application/json; charset=utf-8";
            body = GSON.toJson(error(e)).getBytes(UTF8);
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            type = "application/json; charset=utf-8";
            body = GSON.toJson(error(new ApiError(500, 0, String.valueOf(e)))).getBytes(UTF8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void readParams(HttpExchange exchange, Map<String, String> p, Map<String, byte[]> uploads)
            throws IOException {
        parseQuery(exchange.getRequestURI().getRawQuery(), p);
        byte[] body = Documents.read(exchange.getRequestBody());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            String boundary = contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
            parseMultipart(body, boundary.replace("\"", ""), p, uploads);
        } else if (body.length > 0) {
            parseQuery(new String(body, UTF8), p);
        }
        String request = p.remove("request");
        if (request != null) {
            parseQuery(decrypt(request), p);
        }
    }

    static void parseQuery(String query, Map<String, String> p) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int i = pair.indexOf('=');
            p.put(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Map<String, String> p, Map<String, byte[]> uploads) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Pattern name = Pattern.compile("(?:^|[;\\s])name=\"([^\"]*)\"");
        Pattern fileName = Pattern.compile("filename=\"([^\"]*)\"");
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length + 2;
            int next = indexOf(body, delimiter, start);
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headersEnd < 0) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
            byte[] data = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            Matcher n = name.matcher(headers);
            if (n.find()) {
                if (fileName.matcher(headers).find()) {
                    uploads.put(n.group(1), data);
                } else if (!uploads.containsKey(n.group(1))) {
                    p.put(n.group(1), new String(data, UTF8));
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- the encrypted "request" field (utils.Encryptor)

    static String decrypt(String request) {
        return new String(crypt(Cipher.DECRYPT_MODE, Base64.getUrlDecoder().decode(request)), UTF8);
    }

    static String encrypt(String query) {
        return Base64.getUrlEncoder().encodeToString(crypt(Cipher.ENCRYPT_MODE, query.getBytes(UTF8)));
    }

    private static byte[] crypt(int mode, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- commands

    private Object command(String cmd, Map<String, String> p, Map<String, byte[]> uploads) throws Exception {
        switch (cmd) {
            case "login":
                return login(p.get("email"), p.get("password"), p);
            case "customLogin": {
                JsonObject fields = json(new JsonPrimitive(p.get("setClause")));
                return login(str(fields, "login"), str(fields, "password"), p);
            }
            case "addUser":
                return signup(p);
            case "updateUser":
                return updateUser(p);
            case "removeUser":
                users.remove(user(p).id);
                return ok();
            case "forgotPassword":
                return forgotPassword(p.get("email"));
            case "resendConfirmation":
                return resendConfirmation(p.get("email"));
            case "logout":
                sessions.remove(p.get("deviceId"));
                return ok();
            case "logoutOAuth":
                oauthGrants.removeIf(g -> g.startsWith(p.get("userId") + ":")
                        && (p.get("datasourceId") == null || g.equals(p.get("userId") + ":" + p.get("datasourceId"))));
                return ok();
            case "startOAuth": {
                String grant = p.get("userId") + ":" + p.get("datasourceId");
                String link = newLink(() -> {
                    oauthGrants.add(grant);
                    return "Authorized. You can return to the app.";
                });
                return obj("result", obj("authenticationUrl", link));
            }
            case "verifyOAuth":
                return obj("result", obj("value", oauthGrants.contains(p.get("userId") + ":" + p.get("dataSourceId")) ? "True" : "False"));
            case "getAppInfo":
                return obj("info", obj("version", appVersion(), "iTunesVersion", configString("iTunesVersion")));
            case "getAppVersion":
                return obj("version", obj("value", appVersion(),
                        "forceUpdate", config != null && config.has("forceUpdate") && config.get("forceUpdate").getAsBoolean()));
            case "getAppConfigExt":
                return appConfig();
            case "getLocalizableStrings":
                return obj("strings", obj("value", GSON.toJson(localizableStrings)));
            case "registerForNotification":
                notificationRegistrations.add(new HashMap<>(p));
                return ok();
            case "postActions":
                postedActions.add(p.get("actions"));
                return ok();
            case "listOperation":
                return query(paramsObject(p), p, uploads);
            case "packageRequest":
                return packageRequest(p, uploads);
            case "listCustomOperation":
                return obj("result", obj("code", -100, "message",
                        "The custom operation " + p.get("operation") + " is not available on this server"));
            case "submitForm":
                return submitForm(p);
            case "pdfFormSubmit":
                return pdfFormSubmit(p, uploads);
            case "getReportLink": {
                String url = reportUrls.get(p.get("reportId"));
                if (url == null) {
                    throw new ApiError(404, 0, "No report " + p.get("reportId"));
                }
                return obj("result", obj("downloadUrl", url));
            }
            case "sendDataItemsPDF":
                return sendDataItemsPdf(p);
            case "getReviews":
                return getReviews(p);
            case "addReview":
                return addReview(p);
            case "getQuestions":
                return getQuestions(p);
            case "addQuestion":
                return addQuestion(p);
            case "getResponses":
                return obj("responses", obj("community", obj("response",
                        array(responses.getOrDefault(intOf(p.get("questionId"), -1), Collections.emptyList())))));
            case "addResponse":
                return addResponse(p);
            case "getQRCodes":
                return obj("qrCodes", obj("qrCode", array(page(qrCodes, intOf(p.get("start"), 0), intOf(p.get("pageSize"), 25)))));
            case "getCoupon":
            case "scanCoupon":
                return coupon(p.get("qrCodeId"), "scanCoupon".equals(cmd) && "1".equals(p.get("redeem")));
            case "getDeals":
                return array(deals);
            case "getNearbyCategories":
                return obj("categories", obj("category", array(categories.getOrDefault(p.get("controlId"), Collections.emptyList()))));
            case "getBusinesses": {
                List<JsonObject> list = businesses.getOrDefault(p.get("controlId"), Collections.emptyList());
                return obj("businesses", obj("total", list.size(), "business", array(list)));
            }
            case "getTaxAndShippingAmount": {
                BigDecimal amount = new BigDecimal(p.get("amount") == null ? "0" : p.get("amount"));
                BigDecimal tax = amount.multiply(taxPercent).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP);
                return obj("result", obj("taxAmount", tax.toPlainString(),
                        "shippingAmount", shippingAmount.setScale(2, RoundingMode.HALF_UP).toPlainString()));
            }
            case "getUserCards":
                return userCards(p.get("userId"));
            case "saveCard": {
                String id = "card_" + nextId++;
                Map<String, String> card = new LinkedHashMap<>();
                card.put("cardId", id);
                card.put("userId", p.get("userId"));
                card.put("stripeToken", p.get("stripeToken"));
                cards.put(id, card);
                return obj("cardId", obj("value", id));
            }
            case "editCard": {
                Map<String, String> card = card(p);
                for (String key : Arrays.asList("addressCity", "addressCountry", "addressLine1", "addressLine2",
                        "addressState", "addressZip", "expirationMonth", "expirationYear", "cardholderName")) {
                    if (p.get(key) != null && !"null".equals(p.get(key))) {
                        card.put(key, p.get(key));
                    }
                }
                return ok();
            }
            case "deleteSavedCard":
                cards.remove(card(p).get("cardId"));
                return ok();
            case "makePayment":
                return makePayment(p);
            case "sendSubscriptionInfo":
                subscriptionInfos.add(new HashMap<>(p));
                return obj("response", "Success");
            case "getAmazonToken": {
                // the device's Cognito identity and the token that Cognito issues the server for it (AmazonServer)
                String identityId = "us-east-1:" + UUID.nameUUIDFromBytes((p.get("appDbId") + ":" + p.get("deviceId")).getBytes(UTF8));
                return obj("result", obj("identityId", identityId, "token", AmazonServer.openIdToken(identityId)));
            }
            default:
                throw new ApiError(400, 0, "Unknown command " + cmd);
        }
    }

    // ---------------------------------------------------------------- users

    private Object login(String email, String password, Map<String, String> p) {
        User user = userByEmail(email);
        if (user == null || !user.password.equals(password)) {
            return obj("result", obj("code", 1, "info", "Invalid e-mail or password"));
        }
        sessions.put(p.get("deviceId"), user.id);
        return userJson(user);
    }

    private Object signup(Map<String, String> p) {
        String email = p.get("email");
        checkEmail(email);
        User user = addUser(email, p.get("password"), p.get("name"));
        user.memberId = or(p.get("memberId"), "");
        user.company = or(p.get("company"), "");
        user.companyId = or(p.get("companyId"), "");
        user.latitude = or(p.get("latitude"), "0");
        user.longitude = or(p.get("longitude"), "0");
        sessions.put(p.get("deviceId"), user.id);
        return userJson(user);
    }

    private Object updateUser(Map<String, String> p) {
        User user = user(p);
        if (!user.password.equals(p.get("oldPassword"))) {
            return obj("result", obj("code", 1, "info", "The current password is incorrect"));
        }
        String email = p.get("newEmail");
        if (email != null && !email.isEmpty() && !email.equalsIgnoreCase(user.email)) {
            checkEmail(email);
            user.email = email;
        }
        if (p.get("newName") != null && !p.get("newName").isEmpty()) {
            user.name = p.get("newName");
        }
        if (p.get("newPassword") != null && !p.get("newPassword").isEmpty()) {
            user.password = p.get("newPassword");
        }
        return userJson(user);
    }

    private void checkEmail(String email) {
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new ApiError(400, 30, "The e-mail address is invalid");
        }
        if (userByEmail(email) != null) {
            throw new ApiError(409, 29, "A user with this e-mail address already exists");
        }
    }

    private Object forgotPassword(String email) {
        User user = userByEmail(email);
        if (user == null) {
            throw new ApiError(404, 0, "No user with the e-mail address " + email);
        }
        String link = newLink(() -> {
            user.password = UUID.randomUUID().toString().substring(0, 8);
            return "Your new password is " + user.password;
        });
        outbox.add(new Mail(user.email, "Password reset", "Open " + link + " to reset your password."));
        return ok();
    }

    private Object resendConfirmation(String email) {
        User user = userByEmail(email);
        if (user == null) {
            throw new ApiError(404, 0, "No user with the e-mail address " + email);
        }
        if (!user.activated) {
            String link = newLink(() -> {
                user.activated = true;
                return "Your account is activated.";
            });
            outbox.add(new Mail(user.email, "Confirm your e-mail address", "Open " + link + " to activate your account."));
        }
        return ok();
    }

    private User userByEmail(String email) {
        for (User user : users.values()) {
            if (user.email.equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    private User user(Map<String, String> p) {
        User user = users.get(intOf(p.get("userId"), -1));
        if (user == null) {
            throw new ApiError(404, 0, "No user " + p.get("userId"));
        }
        return user;
    }

    private static JsonObject userJson(User user) {
        return obj("user", obj("id", user.id, "email", user.email, "name", user.name, "userType", user.userType,
                "userGuid", user.guid, "memberId", user.memberId, "company", user.company, "companyId", user.companyId,
                "location", obj("latitude", user.latitude, "longitude", user.longitude, "locationName", ""),
                "isActivated", user.activated));
    }

    /** A one-time link: opening it runs the action and shows its message. */
    private String newLink(Supplier<String> action) {
        String token = UUID.randomUUID().toString();
        links.put(token, action);
        return base() + "/link/" + token;
    }

    private Reply link(String token) {
        Supplier<String> action = links.remove(token);
        if (action == null) {
            throw new ApiError(404, 0, "This link is no longer valid");
        }
        return new Reply("text/html; charset=utf-8", ("<html><body>" + action.get() + "</body></html>").getBytes(UTF8));
    }

    // ---------------------------------------------------------------- app

    private long appVersion() {
        String version = configString("appVersion");
        return version == null || version.isEmpty() ? 0 : Long.parseLong(version.trim());
    }

    private String configString(String key) {
        return config != null && config.has(key) && !config.get(key).isJsonNull() ? config.get(key).getAsString() : null;
    }

    private String appConfig() {
        if (config == null) {
            throw new ApiError(404, 0, "No app config on this server");
        }
        JsonObject copy = config.deepCopy();
        copy.addProperty("requestProcessorUrl", url());
        return GSON.toJson(copy);
    }

    // ---------------------------------------------------------------- data sources

    private List<Map<String, String>> table(int dataSourceId) {
        return tables.computeIfAbsent(dataSourceId, k -> new ArrayList<>());
    }

    private String insert(int dataSourceId, Map<String, String> values, String userId) {
        Map<String, String> row = new LinkedHashMap<>(values);
        String key = String.valueOf(nextId++);
        row.put("snappii_primary_key", key);
        row.put("snappii_userid", userId == null ? "-1" : userId);
        row.put("snappii_last_update", now());
        row.put("snappii_is_deleted", "false");
        table(dataSourceId).add(row);
        return key;
    }

    private List<Map<String, String>> matching(int dataSourceId, JsonArray where) {
        List<Map<String, String>> result = new ArrayList<>();
        for (Map<String, String> row : table(dataSourceId)) {
            if (Rows.matches(row, where, this::table)) {
                result.add(row);
            }
        }
        return result;
    }

    /** One listOperation, from the request's params or from one query of a packageRequest. */
    private JsonElement query(JsonObject q, Map<String, String> p, Map<String, byte[]> uploads) throws Exception {
        int dataSourceId = intOf(str(q, "datasourceId"), 0);
        String operation = str(q, "operation");
        JsonObject whereClause = json(q.get("whereClause"));
        JsonArray where = whereClause != null && whereClause.has("where") ? whereClause.getAsJsonArray("where") : null;
        if (operation == null || "add".equals(operation)) {
            String key = insert(dataSourceId, values(json(q.get("setClause"))), p.get("userId"));
            return obj("snappii_primary_key", obj("value", key));
        }
        JsonArray ids = new JsonArray();
        switch (operation) {
            case "select":
            case "aggregate":
                return select(q, dataSourceId, matching(dataSourceId, where));
            case "update": {
                Map<String, String> set = values(json(q.get("setClause")));
                set.remove("snappii_primary_key");
                for (Map<String, String> row : matching(dataSourceId, where)) {
                    row.putAll(set);
                    row.put("snappii_last_update", now());
                    ids.add(row.get("snappii_primary_key"));
                }
                return obj("result", obj("id", ids));
            }
            case "delete":
                for (Map<String, String> row : matching(dataSourceId, where)) {
                    table(dataSourceId).remove(row);
                    ids.add(row.get("snappii_primary_key"));
                }
                return obj("result", obj("id", ids));
            case "multipleadd":
                return upload(dataSourceId, p, uploads.get("file"));
            default:
                throw new ApiError(400, 37, "Unknown list operation " + operation);
        }
    }

    private JsonElement select(JsonObject q, int dataSourceId, List<Map<String, String>> rows) {
        Rows.sort(rows, json(q.get("orderBy")));
        String function = str(q, "function");
        if ("aggregate".equals(str(q, "operation")) && function != null) {
            String[] f = Rows.function(function);
            String value = Rows.aggregate(function, rows);
            if (value == null) {
                throw new ApiError(400, 37, "The function " + function + " is not supported on this server");
            }
            if ("first".equals(f[0]) || "last".equals(f[0])) {
                rows = rows.isEmpty() ? rows : Collections.singletonList(rows.get("first".equals(f[0]) ? 0 : rows.size() - 1));
            } else {
                rows = Collections.singletonList(Collections.singletonMap("result", value));
            }
        }
        JsonObject groupBy = json(q.get("groupBy"));
        JsonObject aggregations = json(q.get("aggregations"));
        List<String> fields = strings(json(q.get("fields")), "fields");
        if ((groupBy != null && groupBy.has("fields")) || (aggregations != null && aggregations.has("functions"))) {
            rows = Rows.group(rows, strings(groupBy, "fields"), strings(aggregations, "functions"));
            fields = Collections.emptyList();
        }
        int pageSize = intOf(str(q, "pageSize"), 50);
        long from = Math.max(0, intOf(str(q, "start"), 0)) * (long) pageSize;
        JsonArray items = new JsonArray();
        for (long i = from; i < rows.size() && i < from + pageSize; i++) {
            JsonObject item = new JsonObject();
            for (Map.Entry<String, String> e : rows.get((int) i).entrySet()) {
                if (fields.isEmpty() || fields.contains(e.getKey()) || e.getKey().startsWith("snappii_")) {
                    item.addProperty(e.getKey(), e.getValue());
                }
            }
            items.add(item);
        }
        return obj("list", obj("total", String.valueOf(rows.size()), "item", items));
    }

    /** multipleadd: rows of an .xlsx sheet, columns mapped to fields by uploadTemplate {column: fieldId}. */
    private JsonElement upload(int dataSourceId, Map<String, String> p, byte[] file) {
        List<Map<String, String>> sheet;
        try {
            sheet = Documents.xlsx(file);
        } catch (Exception e) {
            throw new ApiError(400, 25, "The file format is invalid");
        }
        Map<String, String> template = values(json(new JsonPrimitive(or(p.get("uploadTemplate"), "{}"))));
        List<String> missing = new ArrayList<>();
        for (String column : template.keySet()) {
            if (!sheet.isEmpty() && !sheet.get(0).containsKey(column)) {
                missing.add(column);
            }
        }
        if (!missing.isEmpty()) {
            throw new ApiError(400, 24, String.join(", ", missing));
        }
        if ("OVERWRITE".equals(p.get("addType"))) {
            table(dataSourceId).clear();
        }
        for (Map<String, String> line : sheet) {
            Map<String, String> values = new LinkedHashMap<>();
            for (Map.Entry<String, String> mapping : template.entrySet()) {
                values.put(mapping.getValue(), line.get(mapping.getKey()));
            }
            insert(dataSourceId, values, p.get("userId"));
        }
        return obj("result", obj("value", String.valueOf(sheet.size())));
    }

    private JsonObject packageRequest(Map<String, String> p, Map<String, byte[]> uploads) throws Exception {
        JsonObject result = new JsonObject();
        for (JsonElement element : json(new JsonPrimitive(p.get("commands"))).getAsJsonArray("commands")) {
            JsonObject q = element.getAsJsonObject();
            try {
                result.add(str(q, "id"), query(q, p, uploads));
            } catch (ApiError e) {
                result.add(str(q, "id"), error(e));
            }
        }
        return result;
    }

    // ---------------------------------------------------------------- forms and reports

    private Object submitForm(Map<String, String> p) {
        SubmittedForm form = holdForm(p);
        List<String> lines = new ArrayList<>();
        Documents.flatten("", parse(form.data), lines);
        int type = intOf(p.get("userReportType"), 0);
        JsonArray reports = new JsonArray();
        String name = "Report " + form.formId + " " + submittedForms.size();
        if (type != 1) {
            reports.add(report(name, "application/pdf", "pdf", Documents.pdf(name, lines)));
        }
        if (type == 1 || type == 3) {
            reports.add(report(name, "application/vnd.ms-excel", "xls", String.join("\n", lines).replace(": ", "\t").getBytes(UTF8)));
        }
        for (JsonElement report : reports) {
            form.reportUrls.add(str(report.getAsJsonObject(), "reportUrl"));
        }
        return obj("response", obj("result", "Success", "report", reports));
    }

    private SubmittedForm holdForm(Map<String, String> p) {
        SubmittedForm form = new SubmittedForm();
        form.formId = p.get("formId");
        form.appId = p.get("appId");
        form.userId = p.get("userId");
        form.data = p.get("data");
        submittedForms.add(form);
        return form;
    }

    private Object pdfFormSubmit(Map<String, String> p, Map<String, byte[]> uploads) {
        for (Map.Entry<String, byte[]> upload : uploads.entrySet()) {
            files.put(upload.getKey() + "-" + nextId++, new Reply("application/octet-stream", upload.getValue()));
        }
        SubmittedForm form = holdForm(p);
        List<String> lines = new ArrayList<>();
        lines.add("Form: " + p.get("file"));
        for (JsonElement field : json(new JsonPrimitive(form.data)).getAsJsonArray("data")) {
            JsonObject f = field.getAsJsonObject();
            lines.add(or(str(f, "name"), or(str(f, "id"), "")) + ": " + or(str(f, "value"), ""));
        }
        String name = "PDF form " + or(form.formId, "") + " " + submittedForms.size();
        JsonObject report = report(name, "application/pdf", "pdf", Documents.pdf(name, lines));
        form.reportUrls.add(str(report, "reportUrl"));
        return obj("response", obj("result", "Success", "report", report));
    }

    private Object sendDataItemsPdf(Map<String, String> p) {
        List<String> lines = new ArrayList<>();
        int n = 0;
        for (JsonElement item : json(new JsonPrimitive(p.get("data"))).getAsJsonArray("dataItems")) {
            lines.add("Item " + ++n);
            for (JsonElement field : item.getAsJsonObject().getAsJsonArray("fields")) {
                lines.add("  " + str(field.getAsJsonObject(), "name") + ": " + str(field.getAsJsonObject(), "value"));
            }
        }
        String name = or(p.get("reportFileName"), "Items");
        String url = str(report(name, "application/pdf", "pdf", Documents.pdf(name, lines)), "reportUrl");
        if ("true".equals(p.get("sendEmail"))) {
            outbox.add(new Mail(p.get("email"), or(p.get("subject"), name), or(p.get("message"), "") + "\n" + url));
        }
        return obj("result", obj("value", "Success", "downloadUrl", url));
    }

    private JsonObject report(String name, String contentType, String extension, byte[] content) {
        String id = String.valueOf(nextId++);
        String url = base() + "/files/report-" + id + "." + extension;
        files.put("report-" + id + "." + extension, new Reply(contentType, content));
        reportUrls.put(id, url);
        return obj("reportId", id, "reportName", name, "reportContentType", contentType, "reportUrl", url, "isComplete", true);
    }

    /** A file the app uploaded or this server made, else one of the files kept beside it (stubs/server/files). */
    private Reply file(String name) throws IOException {
        Reply file = files.get(name);
        File kept = new File(FILES, name);
        if (file == null && kept.isFile() && kept.getParentFile().equals(FILES)) {
            String type = URLConnection.guessContentTypeFromName(name);
            file = new Reply(type == null ? "application/octet-stream" : type, Files.readAllBytes(kept.toPath()));
        }
        if (file == null) {
            throw new ApiError(404, 0, "No file " + name);
        }
        return file;
    }

    // ---------------------------------------------------------------- community and reviews

    private Object getReviews(Map<String, String> p) {
        List<JsonObject> found = new ArrayList<>();
        double sum = 0;
        for (JsonObject review : reviews) {
            if (review.get("storeName").getAsString().equals(p.get("storeName"))) {
                found.add(review);
                sum += review.get("rating").getAsDouble();
            }
        }
        return obj("reviews", obj("total", found.size(), "averageRating", found.isEmpty() ? 0 : sum / found.size(),
                "review", array(page(found, intOf(p.get("start"), 0) * COMMUNITY_PAGE_SIZE, COMMUNITY_PAGE_SIZE))));
    }

    private Object addReview(Map<String, String> p) {
        JsonObject review = obj("storeName", p.get("storeName"), "date", date(), "rating", p.get("rating"),
                "text", p.get("text"), "user", communityUser(p.get("userId")));
        reviews.add(0, review);
        return obj("review", review);
    }

    private Object getQuestions(Map<String, String> p) {
        List<JsonObject> appQuestions = new ArrayList<>();
        for (JsonObject question : questions) {
            if (question.get("appId").getAsString().equals(or(p.get("appId"), ""))) {
                JsonObject copy = question.deepCopy();
                copy.remove("appId");
                copy.addProperty("responseTotal", responses.getOrDefault(copy.get("id").getAsInt(), Collections.emptyList()).size());
                appQuestions.add(copy);
            }
        }
        int start = intOf(p.get("start"), 0) * COMMUNITY_PAGE_SIZE;
        return obj("questions", obj("total", appQuestions.size(), "question", array(page(appQuestions, start, COMMUNITY_PAGE_SIZE))));
    }

    private Object addQuestion(Map<String, String> p) {
        int id = nextId++;
        questions.add(0, obj("id", id, "appId", or(p.get("appId"), ""), "date", date(), "text", p.get("text"),
                "user", communityUser(p.get("userId"))));
        return obj("question", obj("id", id));
    }

    private Object addResponse(Map<String, String> p) {
        int id = nextId++;
        responses.computeIfAbsent(intOf(p.get("questionId"), -1), k -> new ArrayList<>())
                .add(obj("id", id, "date", date(), "text", p.get("text"), "user", communityUser(p.get("userId"))));
        return obj("response", obj("id", id));
    }

    private JsonObject communityUser(String userId) {
        User user = users.get(intOf(userId, -1));
        return user == null ? obj("id", or(userId, "-1"), "email", "", "name", "", "locationName", "")
                : obj("id", user.id, "email", user.email, "name", user.name, "locationName", "");
    }

    // ---------------------------------------------------------------- QR codes and coupons

    private Object coupon(String id, boolean scan) {
        Coupon coupon = coupons.get(id);
        if (coupon == null) {
            throw new ApiError(404, 0, "No coupon " + id);
        }
        if (scan) {
            if (coupon.scansToUnlock > 0) {
                coupon.scanCount++;
                coupon.scansToUnlock--;
            } else {
                coupon.redeemed = true;
            }
        }
        return obj("qrCode", obj("tag", coupon.tag, "content", coupon.url, "decodedContent", coupon.text,
                "redeemed", coupon.redeemed ? "1" : "0", "scanCount", String.valueOf(coupon.scanCount),
                "scansToUnlock", String.valueOf(coupon.scansToUnlock), "showQRCodeImage", "1"));
    }

    // ---------------------------------------------------------------- billing

    private Object userCards(String userId) {
        JsonArray list = new JsonArray();
        for (Map<String, String> card : cards.values()) {
            if (card.get("userId").equals(userId)) {
                JsonObject c = new JsonObject();
                for (Map.Entry<String, String> e : card.entrySet()) {
                    if (!"stripeToken".equals(e.getKey())) {
                        c.addProperty(e.getKey(), e.getValue());
                    }
                }
                list.add(c);
            }
        }
        return obj("cards", list);
    }

    private Map<String, String> card(Map<String, String> p) {
        Map<String, String> card = cards.get(p.get("stripeCardId"));
        if (card == null || !card.get("userId").equals(p.get("userId"))) {
            throw new ApiError(404, 0, "No card " + p.get("stripeCardId"));
        }
        return card;
    }

    private Object makePayment(Map<String, String> p) {
        if (!paymentsAccepted) {
            throw new ApiError(402, 0, "The payment was declined");
        }
        Map<String, String> payment = new LinkedHashMap<>(p);
        payment.put("chargeId", "ch_" + nextId++);
        payments.add(payment);
        return obj("result", obj("value", "Success", "chargeId", payment.get("chargeId")));
    }

    // ---------------------------------------------------------------- helpers

    private static JsonObject ok() {
        return obj("result", obj("value", "Success"));
    }

    private static JsonObject error(ApiError e) {
        return obj("error", obj("code", e.code, "message", e.getMessage()));
    }

    /** A JSON object of key, value pairs. */
    static JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object v = keysAndValues[i + 1];
            o.add((String) keysAndValues[i], v == null ? JsonNull.INSTANCE : v instanceof JsonElement ? (JsonElement) v
                    : v instanceof Number ? new JsonPrimitive((Number) v)
                    : v instanceof Boolean ? new JsonPrimitive((Boolean) v) : new JsonPrimitive(v.toString()));
        }
        return o;
    }

    private static JsonArray array(List<JsonObject> list) {
        JsonArray array = new JsonArray();
        for (JsonObject o : list) {
            array.add(o);
        }
        return array;
    }

    private static <T> List<T> page(List<T> list, int from, int size) {
        return from >= list.size() ? Collections.<T>emptyList() : list.subList(from, (int) Math.min(list.size(), (long) from + size));
    }

    /** The object of a JSON element that is an object or a JSON text of one; null otherwise. */
    static JsonObject json(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonPrimitive()) {
            JsonElement parsed = parse(element.getAsString());
            return parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        }
        return element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    private static JsonElement parse(String text) {
        return text == null || text.trim().isEmpty() ? JsonNull.INSTANCE : new JsonParser().parse(text);
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static List<String> strings(JsonObject o, String key) {
        List<String> list = new ArrayList<>();
        if (o != null && o.has(key) && o.get(key).isJsonArray()) {
            for (JsonElement e : o.getAsJsonArray(key)) {
                list.add(e.getAsString());
            }
        }
        return list;
    }

    /** Field values of a setClause, as the texts the rows keep. */
    private static Map<String, String> values(JsonObject setClause) {
        Map<String, String> values = new LinkedHashMap<>();
        if (setClause != null) {
            for (Map.Entry<String, JsonElement> e : setClause.entrySet()) {
                values.put(e.getKey(), e.getValue().isJsonNull() ? ""
                        : e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
            }
        }
        return values;
    }

    private static JsonObject paramsObject(Map<String, String> p) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, String> e : p.entrySet()) {
            o.addProperty(e.getKey(), e.getValue());
        }
        return o;
    }

    private static int intOf(String s, int fallback) {
        try {
            return s == null ? fallback : (int) Math.min(Integer.MAX_VALUE, Long.parseLong(s.trim()));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String or(String value, String fallback) {
        return value == null ? fallback : value;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US).format(new Date());
    }

    /** Community and review dates: "M/d/yyyy h:mm:ss a", GMT. */
    private static String date() {
        SimpleDateFormat format = new SimpleDateFormat("M/d/yyyy h:mm:ss a", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date());
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(data);
        }
        return out.toByteArray();
    }

    /**
     * Runs the server on its own: args = [port (0 = any free port), app config file (plain JSON or the encrypted
     * assets/config/control.bin)]. Prints the processor URL it answers on.
     */
    public static void main(String[] args) throws Exception {
        SnappiiServer server = new SnappiiServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        if (args.length > 1) {
            byte[] file = Files.readAllBytes(new File(args[1]).toPath());
            String text = new String(file, UTF8).trim();
            server.setConfig(text.startsWith("{") ? text : new String(crypt(Cipher.DECRYPT_MODE, file), UTF8));
        }
        System.out.println("Snappii server stand-in listening on " + server.url());
    }
}
