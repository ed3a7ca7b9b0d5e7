/*
 * Stand-in for the course platform's HTTP API, which can't be had here. A small server on this
 * machine's loopback address that answers every endpoint the app calls, in the JSON shapes the app
 * reads. The catalogue (categories, payment options, courses, lectures, slides, vouchers and the
 * minimum app version) comes from catalogue.json beside this file; users, codes, tokens and
 * invoices live in memory. Activation and recovery codes are printed on standard output, in place
 * of SMS and email. Billing is a stand-in too: a purchase answers with a payment page on this
 * server, and nothing on it ever pays, so purchases stay unpaid.
 */
package platform;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

public class PlatformServer {

    /** A new activation or recovery code is refused until this long after the last one. */
    public static final long RESEND_WAIT_MILLIS = 5 * 60 * 1000;

    public static class Account {
        public final String id = UUID.randomUUID().toString();
        public String fullName;
        public String country;
        public String email;
        public String mobile;
        public String password;
        public boolean active;
        public String activationCode;
        public long activationSentAt;
        public String recoveryCode;
        public long recoverySentAt;
        public String pushToken;
        /** Paid course and category ids; only code outside this server adds to them. */
        public final Set<String> paidCourses = ConcurrentHashMap.newKeySet();
        public final Set<String> paidCategories = ConcurrentHashMap.newKeySet();
    }

    public static class Invoice {
        public final String id = UUID.randomUUID().toString();
        public final Account account;
        public final String item;
        public final long amount;

        Invoice(Account account, String item, long amount) {
            this.account = account;
            this.item = item;
            this.amount = amount;
        }
    }

    /** An answer: a status and a JSON body, or raw bytes of a content type. */
    private static class Answer {
        final int status;
        final JsonElement json;
        final byte[] bytes;
        final String type;

        Answer(int status, JsonElement json) {
            this(status, json, null, "application/json; charset=utf-8");
        }

        Answer(int status, JsonElement json, byte[] bytes, String type) {
            this.status = status;
            this.json = json;
            this.bytes = bytes;
            this.type = type;
        }
    }

    public final JsonObject catalogue;
    public volatile String minimumAppVersion;
    /** While set, every request is dropped unanswered, as on a lost connection. */
    public volatile boolean dropRequests;
    /** While set, every answer stops halfway through its body, as on a connection lost mid-read. */
    public volatile boolean cutBodies;
    public final List<Account> accounts = new CopyOnWriteArrayList<>();
    public final Map<String, Invoice> invoices = new ConcurrentHashMap<>();
    private final Map<String, Account> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final byte[] placeholderImage;
    private final HttpServer http;

    private PlatformServer() throws IOException {
        try (InputStream in = PlatformServer.class.getResourceAsStream("catalogue.json")) {
            catalogue = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        try (InputStream in = PlatformServer.class.getResourceAsStream("media.png")) {
            placeholderImage = readAll(in);
        }
        minimumAppVersion = catalogue.get("minimumAppVersion").getAsString();

        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "platform-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        http.createContext("/", this::handle);
    }

    /** Starts a server on a free loopback port. */
    public static PlatformServer start() throws IOException {
        PlatformServer server = new PlatformServer();
        server.http.start();
        System.out.println("[platform] stand-in API at " + server.url());
        return server;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** The account registered with this email or mobile, or null. */
    public Account account(String emailOrMobile) {
        for (Account account : accounts) {
            if (emailOrMobile.equals(account.email) || emailOrMobile.equals(account.mobile)) {
                return account;
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (dropRequests) {
            exchange.close();
            return;
        }
        Answer answer;
        try {
            answer = answer(exchange);
        } catch (RuntimeException e) {
            e.printStackTrace();
            answer = message(500, "server error");
        }
        byte[] body = answer.bytes != null ? answer.bytes
                : absolute(answer.json).toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer.type);
        exchange.sendResponseHeaders(answer.status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body, 0, cutBodies ? body.length / 2 : body.length);
        }
    }

    private synchronized Answer answer(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String[] raw = exchange.getRequestURI().getRawPath().replaceAll("^/+", "").split("/");
        List<String> path = Arrays.asList(new String[raw.length]);
        for (int i = 0; i < raw.length; i++) {
            path.set(i, URLDecoder.decode(raw[i], "UTF-8"));
        }

        if (method.equals("GET") && path.get(0).equals("media")) {
            return new Answer(200, null, placeholderImage, "image/png");
        }
        if (method.equals("GET") && path.get(0).equals("payment") && path.size() == 2) {
            return paymentPage(invoices.get(path.get(1)));
        }

        String version = exchange.getRequestHeaders().getFirst("VOD-Application-Version");
        if (compareVersions(version == null ? "0" : version, minimumAppVersion) < 0) {
            return message(426, "a newer version of the app is needed");
        }

        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Account user = authorization == null ? null : sessions.get(authorization.replaceFirst("^Bearer ", ""));
        byte[] bytes = readAll(exchange.getRequestBody());
        JsonObject body = bytes.length == 0 ? new JsonObject()
                : new JsonParser().parse(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
        String route = method + " " + String.join("/", path);

        if (route.equals("GET home")) return home(user);
        if (route.equals("GET categories")) return categories(user);
        if (route.equals("GET courses/purchased/list")) return purchasedCourses(user);
        if (route.matches("GET courses/category/[^/]+")) return categoryCourses(path.get(2), user);
        if (route.matches("GET courses/search(/.*)?")) return search(path.size() > 2 ? path.get(2) : "", user);
        if (route.matches("GET courses/[^/]+")) return course(path.get(1), user);
        if (route.matches("GET courses/[^/]+/curriculum")) return curriculum(path.get(1), user);
        if (route.matches("GET courses/[^/]+/description")) return description(path.get(1));
        if (route.matches("GET lectures/[^/]+/stream")) return stream(path.get(1), user);
        if (route.matches("POST courses/[^/]+/purchase")) return purchaseCourse(path.get(1), user);
        if (route.matches("POST categories/[^/]+/purchase/[^/]+")) return purchaseCategory(path.get(1), path.get(3), body, user);
        if (route.equals("POST payment/voucher")) return data(voucher(string(body, "code")));
        if (route.equals("POST auth/register")) return register(body);
        if (route.equals("POST user/mobileActivation")) return activate(body);
        if (route.equals("POST user/activation/resend")) return resendActivation(body);
        if (route.equals("POST auth/login")) return login(body);
        if (route.equals("POST auth/forgotPasswordMobile")) return sendRecoveryCode(body);
        if (route.equals("POST auth/forgotPassword")) return resetPassword(body);
        if (route.equals("POST auth/changePassword")) return changePassword(body, user);
        if (route.equals("PUT user/push-token")) return pushToken(body, user);
        return message(404, "no such endpoint");
    }

    // ---- catalogue

    private Answer home(Account user) {
        JsonObject data = new JsonObject();
        JsonArray topCategories = new JsonArray();
        for (JsonObject category : all("categories")) {
            if (category.get("top").getAsBoolean()) topCategories.add(categoryView(category, user));
        }
        JsonArray topCourses = new JsonArray();
        for (JsonObject course : all("courses")) {
            if (course.get("top").getAsBoolean()) topCourses.add(courseView(course, user));
        }
        data.add("topCategories", topCategories);
        data.add("topCourses", topCourses);
        data.add("activeSlides", catalogue.get("slides"));
        return data(data);
    }

    private Answer categories(Account user) {
        JsonArray categories = new JsonArray();
        for (JsonObject category : all("categories")) categories.add(categoryView(category, user));
        JsonObject data = new JsonObject();
        data.add("categories", categories);
        return data(data);
    }

    private Answer categoryCourses(String categoryId, Account user) {
        JsonObject category = find("categories", categoryId);
        if (category == null) return message(404, "no such category");
        JsonObject data = coursesWhere(user, course -> course.get("category").getAsString().equals(categoryId));
        data.add("category", categoryView(category, user));
        return data(data);
    }

    private Answer search(String text, Account user) {
        String query = text.trim().toLowerCase();
        return data(coursesWhere(user, course -> !query.isEmpty() && course.get("title").getAsString().toLowerCase().contains(query)));
    }

    private Answer purchasedCourses(Account user) {
        if (user == null) return message(401, "sign in first");
        return data(coursesWhere(user, course -> isPurchased(course, user)));
    }

    private Answer course(String courseId, Account user) {
        JsonObject course = find("courses", courseId);
        if (course == null) return message(404, "no such course");
        JsonObject data = lectureTotals(course);
        data.add("course", courseView(course, user));
        return data(data);
    }

    private Answer curriculum(String courseId, Account user) {
        JsonObject course = find("courses", courseId);
        if (course == null) return message(404, "no such course");
        JsonObject data = lectureTotals(course);
        data.add("lectures", courseView(course, user).get("lectures"));
        return data(data);
    }

    private Answer description(String courseId) {
        JsonObject course = find("courses", courseId);
        if (course == null) return message(404, "no such course");
        JsonObject data = new JsonObject();
        data.add("description", course.get("description"));
        return data(data);
    }

    private Answer stream(String lectureId, Account user) {
        for (JsonObject course : all("courses")) {
            for (JsonElement element : course.getAsJsonArray("lectures")) {
                JsonObject lecture = element.getAsJsonObject();
                if (!lecture.get("_id").getAsString().equals(lectureId)) continue;
                if (!lecture.get("isFree").getAsBoolean() && !isPurchased(course, user)) {
                    return user == null ? message(401, "sign in first") : message(403, "this lecture is not purchased");
                }
                JsonObject data = new JsonObject();
                data.add("lectureUrl", lecture.get("path"));
                return data(data);
            }
        }
        return message(404, "no such lecture");
    }

    // ---- billing: invoices only, never paid here

    private Answer purchaseCourse(String courseId, Account user) {
        if (user == null) return message(401, "sign in first");
        JsonObject course = find("courses", courseId);
        if (course == null) return message(404, "no such course");
        return invoice(user, "course " + courseId, course.get("price").getAsLong());
    }

    private Answer purchaseCategory(String categoryId, String optionId, JsonObject body, Account user) {
        if (user == null) return message(401, "sign in first");
        JsonObject category = find("categories", categoryId);
        JsonObject option = category == null ? null : find(category.getAsJsonArray("purchaseMethods"), optionId);
        if (option == null) return message(404, "no such payment option");
        long amount = option.get("price").getAsLong();
        JsonObject voucher = voucher(string(body, "voucher"));
        if (voucher.get("valid").getAsBoolean() && !voucher.get("expired").getAsBoolean()) {
            amount = Math.max(0, amount - voucher.get("value").getAsLong());
        }
        return invoice(user, "category " + categoryId + " option " + optionId, amount);
    }

    private Answer invoice(Account user, String item, long amount) {
        Invoice invoice = new Invoice(user, item, amount);
        invoices.put(invoice.id, invoice);
        JsonObject data = new JsonObject();
        data.addProperty("payment_url", url() + "/payment/" + invoice.id);
        return data(data);
    }

    private Answer paymentPage(Invoice invoice) {
        String text = invoice == null ? "No such invoice."
                : "Invoice for " + invoice.item + ": " + invoice.amount + " rials. This stand-in takes no payments.";
        return new Answer(invoice == null ? 404 : 200, null,
                ("<html><body><p>" + text + "</p></body></html>").getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
    }

    private JsonObject voucher(String code) {
        JsonObject result = new JsonObject();
        JsonObject voucher = null;
        for (JsonObject candidate : all("vouchers")) {
            if (candidate.get("code").getAsString().equalsIgnoreCase(code)) voucher = candidate;
        }
        result.addProperty("valid", voucher != null);
        result.addProperty("expired", voucher != null && LocalDate.parse(voucher.get("expiresAt").getAsString()).isBefore(LocalDate.now()));
        result.addProperty("value", voucher == null ? 0 : voucher.get("value").getAsLong());
        return result;
    }

    // ---- accounts

    private Answer register(JsonObject body) {
        String email = string(body, "email");
        String mobile = string(body, "mobile");
        String contact = email.isEmpty() ? mobile : email;
        if (string(body, "fullName").isEmpty() || string(body, "password").isEmpty() || contact.isEmpty()) {
            return message(422, "full name, password and an email or mobile are needed");
        }
        if (!email.isEmpty() && !email.contains("@")) return message(422, "the email is not valid");
        if (account(contact) != null) return message(400, "a user with this email or mobile exists");

        Account account = new Account();
        account.fullName = string(body, "fullName");
        account.country = string(body, "country");
        account.email = email.isEmpty() ? null : email;
        account.mobile = mobile.isEmpty() ? null : mobile;
        account.password = string(body, "password");
        accounts.add(account);
        sendActivationCode(account, contact);
        JsonObject data = new JsonObject();
        data.add("user", userView(account));
        return data(data);
    }

    private Answer activate(JsonObject body) {
        Account account = accountOf(body);
        if (account == null) return message(404, "no such user");
        if (account.activationCode == null || !account.activationCode.equals(string(body, "mobileActivationCode"))) {
            return message(400, "wrong activation code");
        }
        account.active = true;
        account.activationCode = null;
        return signedIn(account);
    }

    private Answer resendActivation(JsonObject body) {
        Account account = accountOf(body);
        if (account == null) return message(404, "no such user");
        if (account.active) return message(400, "this user is active already");
        if (System.currentTimeMillis() - account.activationSentAt < RESEND_WAIT_MILLIS) {
            return message(403, "wait five minutes between codes");
        }
        sendActivationCode(account, contactOf(body));
        return data(new JsonObject());
    }

    private Answer login(JsonObject body) {
        Account account = accountOf(body);
        if (account == null || !account.password.equals(string(body, "password"))) {
            return message(401, "wrong email, mobile or password");
        }
        if (!account.active) return message(403, "this user is not activated");
        return signedIn(account);
    }

    private Answer sendRecoveryCode(JsonObject body) {
        Account account = accountOf(body);
        if (account == null) return message(404, "no such user");
        if (System.currentTimeMillis() - account.recoverySentAt < RESEND_WAIT_MILLIS) {
            return message(403, "wait five minutes between codes");
        }
        account.recoveryCode = code();
        account.recoverySentAt = System.currentTimeMillis();
        System.out.println("[platform] recovery code for " + contactOf(body) + ": " + account.recoveryCode);
        return data(new JsonObject());
    }

    private Answer resetPassword(JsonObject body) {
        Account account = accountOf(body);
        if (account == null) return message(404, "no such user");
        if (account.recoveryCode == null || !account.recoveryCode.equals(string(body, "recoveryCode"))
                || string(body, "password").isEmpty()) {
            return message(400, "wrong recovery code");
        }
        account.password = string(body, "password");
        account.recoveryCode = null;
        return data(new JsonObject());
    }

    private Answer changePassword(JsonObject body, Account user) {
        if (user == null) return message(401, "sign in first");
        String newPassword = string(body, "newPassword");
        boolean success = user.password.equals(string(body, "currentPassword")) && !newPassword.isEmpty()
                && newPassword.equals(string(body, "newPasswordConfirm"));
        if (success) user.password = newPassword;
        JsonObject data = new JsonObject();
        data.addProperty("success", success);
        JsonObject answer = new JsonObject();
        answer.add("data", data);
        return new Answer(success ? 200 : 400, answer);
    }

    private Answer pushToken(JsonObject body, Account user) {
        if (user == null) return message(401, "sign in first");
        user.pushToken = string(body, "token");
        return data(new JsonObject());
    }

    private void sendActivationCode(Account account, String contact) {
        account.activationCode = code();
        account.activationSentAt = System.currentTimeMillis();
        System.out.println("[platform] activation code for " + contact + ": " + account.activationCode);
    }

    private Answer signedIn(Account account) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, account);
        JsonObject data = new JsonObject();
        data.addProperty("token", token);
        data.add("user", userView(account));
        return data(data);
    }

    private JsonObject userView(Account account) {
        String[] names = account.fullName.trim().split("\\s+", 2);
        JsonObject user = new JsonObject();
        user.addProperty("_id", account.id);
        user.addProperty("firstName", names[0]);
        user.addProperty("lastName", names.length > 1 ? names[1] : "");
        user.addProperty("fullName", account.fullName);
        user.add("email", account.email == null ? JsonNull.INSTANCE : new JsonPrimitive(account.email));
        user.add("mobile", account.mobile == null ? JsonNull.INSTANCE : new JsonPrimitive(account.mobile));
        return user;
    }

    private String contactOf(JsonObject body) {
        return string(body, "email").isEmpty() ? string(body, "mobile") : string(body, "email");
    }

    private Account accountOf(JsonObject body) {
        String contact = contactOf(body);
        return contact.isEmpty() ? null : account(contact);
    }

    private String code() {
        return String.valueOf(10000 + random.nextInt(90000));
    }

    // ---- views of the catalogue for one user

    private boolean isPurchased(JsonObject course, Account user) {
        return user != null && (user.paidCourses.contains(course.get("_id").getAsString())
                || user.paidCategories.contains(course.get("category").getAsString()));
    }

    private JsonObject categoryView(JsonObject category, Account user) {
        JsonObject view = category.deepCopy();
        view.remove("top");
        boolean purchased = user != null && user.paidCategories.contains(category.get("_id").getAsString());
        view.addProperty("isPurchased", purchased);
        view.addProperty("isPurchasable", category.get("isPurchasable").getAsBoolean() && !purchased);
        for (JsonElement element : view.getAsJsonArray("purchaseMethods")) {
            JsonObject option = element.getAsJsonObject();
            option.add("customerPrice", option.get("price"));
            option.add("customerOriginalPrice", option.get("originalPrice"));
            option.addProperty("customerCurrency", "IRR");
        }
        return view;
    }

    private JsonObject courseView(JsonObject course, Account user) {
        JsonObject view = course.deepCopy();
        view.remove("top");
        view.remove("category");
        JsonObject category = new JsonObject();
        category.add("_id", course.get("category"));
        JsonArray categories = new JsonArray();
        categories.add(category);
        view.add("categories", categories);
        boolean purchased = isPurchased(course, user);
        view.addProperty("isPurchased", purchased);
        view.addProperty("isPurchasable", course.get("isPurchasable").getAsBoolean() && !purchased);
        // A locked lecture's address is given only by the stream endpoint.
        for (JsonElement element : view.getAsJsonArray("lectures")) {
            JsonObject lecture = element.getAsJsonObject();
            if (!purchased && !lecture.get("isFree").getAsBoolean()) lecture.addProperty("path", "");
        }
        return view;
    }

    /** {"courses": [...]}: the catalogue's courses that pass the test, as this user sees them. */
    private JsonObject coursesWhere(Account user, Predicate<JsonObject> test) {
        JsonArray courses = new JsonArray();
        for (JsonObject course : all("courses")) {
            if (test.test(course)) courses.add(courseView(course, user));
        }
        JsonObject data = new JsonObject();
        data.add("courses", courses);
        return data;
    }

    private JsonObject lectureTotals(JsonObject course) {
        JsonArray lectures = course.getAsJsonArray("lectures");
        int total = 0;
        for (JsonElement lecture : lectures) total += lecture.getAsJsonObject().get("duration").getAsInt();
        JsonObject data = new JsonObject();
        data.addProperty("lecturesCount", lectures.size());
        data.addProperty("lecturesTotalDuration", total);
        return data;
    }

    // ---- helpers

    private List<JsonObject> all(String key) {
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement element : catalogue.getAsJsonArray(key)) items.add(element.getAsJsonObject());
        return items;
    }

    private JsonObject find(String key, String id) {
        return find(catalogue.getAsJsonArray(key), id);
    }

    private static JsonObject find(JsonArray items, String id) {
        for (JsonElement element : items) {
            if (element.getAsJsonObject().get("_id").getAsString().equals(id)) return element.getAsJsonObject();
        }
        return null;
    }

    private static String string(JsonObject body, String key) {
        return body.has(key) && !body.get(key).isJsonNull() ? body.get(key).getAsString() : "";
    }

    /** Media paths in the catalogue are relative; answers carry them as addresses on this server. */
    private JsonElement absolute(JsonElement element) {
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString() && element.getAsString().startsWith("/media/")) {
            return new JsonPrimitive(url() + element.getAsString());
        }
        if (element.isJsonArray()) {
            JsonArray array = new JsonArray();
            for (JsonElement item : element.getAsJsonArray()) array.add(absolute(item));
            return array;
        }
        if (element.isJsonObject()) {
            JsonObject object = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                object.add(entry.getKey(), absolute(entry.getValue()));
            }
            return object;
        }
        return element;
    }

    static int compareVersions(String a, String b) {
        String[] left = a.split("\\."), right = b.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int l = i < left.length ? number(left[i]) : 0;
            int r = i < right.length ? number(right[i]) : 0;
            if (l != r) return Integer.compare(l, r);
        }
        return 0;
    }

    private static int number(String part) {
        String digits = part.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    private static Answer data(JsonObject data) {
        JsonObject answer = new JsonObject();
        answer.add("data", data);
        return new Answer(200, answer);
    }

    private static Answer message(int status, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("message", message);
        return new Answer(status, answer);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
