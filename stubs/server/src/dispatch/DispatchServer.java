/*
 * Stand-in for the dispatch server and Google Directions, used for tests and manual runs.
 * State lives in memory and is seeded from a JSON data file (stubs/server/data.json by default).
 * Every answer is computed from the request and that state. Run:
 *   java -cp <classes>:<gson jar> dispatch.DispatchServer [port] [dataFile]
 */
package dispatch;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DispatchServer {

    // ---- error codes the client knows ----
    static final int OK = 0;
    static final int SERVER_ERROR = 1;
    static final int INVALID_PARAMETERS = 2;
    static final int INVALID_TOKEN = 5;
    static final int DRIVER_NOT_FOUND = 6;
    static final int ORDER_NOT_FOUND = 7;
    static final int MESSAGE_NOT_FOUND = 9;
    static final int QUESTION_NOT_FOUND = 10;

    // ---- enums, sent by constant name like the client's ----
    enum OrderState { Free, Arriving, AtAddress, Notified, InTransit, Cancelled, FailedByClient, FailedByFirm, Done, Transferred, Other }

    enum DriverState { Reserved, Free, InTransit, UnderRepair, Break, Banned, Arriving, AtAddress, DateBanned, BillBanned, ComingHome, ToOffice, BannedFor2Hours, Other }

    enum CarClass { Economic, Comfort, Universal, Business, VIP, Minivan, Minibus, Bus, Driving }

    private static final List<OrderState> CHAIN =
            List.of(OrderState.Arriving, OrderState.AtAddress, OrderState.Notified, OrderState.InTransit, OrderState.Done);
    private static final Set<DriverState> SELECTABLE =
            Set.of(DriverState.Free, DriverState.Break, DriverState.ComingHome, DriverState.ToOffice);
    private static final Set<DriverState> BANNED =
            Set.of(DriverState.Banned, DriverState.DateBanned, DriverState.BillBanned, DriverState.BannedFor2Hours);

    // ---- state; non-transient fields are what the client sees, transient ones stay on the server ----
    static class Config {
        String latestVersion = "";
        String minVersion = "";
        String updateFile = "";
        String advertisedHost = "";
        int advertisedPort;
        String initPath = "/init";
        List<String> yandexRadiuses = new ArrayList<>();
        List<String> yandexTimes = new ArrayList<>();
        double commissionRate = 0.15;
        double citySpeedKmH = 30;
        double routeFactor = 1.3;
        String defaultTariff;
    }

    static class Location {
        double latitude;
        double longitude;
    }

    static class Tariff {
        String name;
        double minimalPrice;
        int delayInMinutes;
        double minutePrice;
        double pricePerKmAfterMkad;
        double freeDistanceKm;
        double pricePerKm;
        double minServeKmRegion;
        double servePricePerKmRegion;
        boolean addPricePerKmRegion;
        double thresholdSpeedKmH;
        double pricePerKmForSpeedLowerThenThresholdSpeed;
        double pricePerKmForSpeedHigherThenThresholdSpeed;
    }

    /** A catalogue entry, as prepareClose sends it (plus id and selected). */
    static class Service {
        int code;
        String name;
        int price;
        boolean editable;
        boolean deletable;
    }

    /** A service as it appears inside an Order. */
    static class OrderService {
        int code;
        String name;
        int price;
    }

    static class Close {
        int total;
        String discountMargin;
        String services;
    }

    static class Order {
        int id;
        OrderState orderState;
        long serveDate;
        Long taximeterTime;
        String fromAddress;
        Location fromLocation;
        String toAddress;
        Location toLocation;
        String comment;
        String driverComment;
        String clientName;
        String clientType;
        boolean isCashless;
        boolean isFuture;
        boolean isConfirmed;
        List<CarClass> carClasses = new ArrayList<>();
        int discountAbsolute;
        double discountRelative;
        List<OrderService> services = new ArrayList<>();
        Tariff tariff;
        // server side only
        transient String driver;
        transient String source;
        transient Integer serveInMinutes;
        transient String tariffName;
        transient List<Integer> serviceCodes;
        transient boolean changePending;
        transient Close pendingClose;
    }

    static class Driver {
        String login;
        String password;
        String name;
        long balance;
        DriverState state = DriverState.Free;
        int yandexRadius;
        int yandexTime;
        boolean canEditServices;
        transient String token;
        transient Double latitude;
        transient Double longitude;
        transient Double speed;
        transient long lastSeen;
        transient int closedOrders;
        transient long fare;
        transient long commission;
        transient List<String> events = new ArrayList<>();
    }

    static class Message {
        int id;
        String message;
        long sendTime;
        transient String driver;
        transient Integer sentMinutesAgo;
        transient boolean read;
    }

    static class Answer {
        int id;
        String message;
    }

    static class Question {
        int id;
        String title;
        String message;
        int timeoutInSeconds;
        List<Answer> answers = new ArrayList<>();
        transient String driver;
        transient boolean closed;
    }

    static class Data {
        Config config = new Config();
        List<Tariff> tariffs = new ArrayList<>();
        List<Service> services = new ArrayList<>();
        List<Driver> drivers = new ArrayList<>();
        List<Order> orders = new ArrayList<>();
        List<Message> messages = new ArrayList<>();
        List<Question> questions = new ArrayList<>();
    }

    /** A failed call: answered with HTTP 200 and this code. */
    static class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** Reads the data file: transient fields included, so server-side values can be seeded. */
    private static final Gson SEED = new GsonBuilder().excludeFieldsWithModifiers(Modifier.STATIC).create();
    /** Writes answers: transient fields left out, nulls left out, keys = field names. */
    private static final Gson WIRE = new GsonBuilder().disableHtmlEscaping().create();

    private final Config config;
    private final File dataDir;
    private final Map<String, Tariff> tariffs = new LinkedHashMap<>();
    private final Map<Integer, Service> catalogue = new LinkedHashMap<>();
    private final Map<String, Driver> drivers = new LinkedHashMap<>();
    private final Map<Integer, Order> orders = new LinkedHashMap<>();
    private final List<Message> messages = new ArrayList<>();
    private final List<Question> questions = new ArrayList<>();
    private int nextOrderId = 1;
    private int nextMessageId = 1;
    private int nextQuestionId = 1;
    private int nextAnswerId = 1;
    private HttpServer http;
    private ExecutorService executor;
    private boolean verbose;

    private DispatchServer(Data data, File dataDir) {
        this.config = data.config != null ? data.config : new Config();
        this.dataDir = dataDir;
        for (Tariff t : data.tariffs) {
            tariffs.put(t.name, t);
        }
        for (Service s : data.services) {
            catalogue.put(s.code, s);
        }
        for (Driver d : data.drivers) {
            if (d.state == null) {
                throw new IllegalArgumentException("driver " + d.login + ": unknown state");
            }
            drivers.put(d.login, d);
        }
        for (Order o : data.orders) {
            nextOrderId = Math.max(nextOrderId, o.id + 1);
        }
        for (Order o : data.orders) {
            putOrder(o, o.id > 0 ? o.id : nextOrderId++);
        }
        for (Message m : data.messages) {
            nextMessageId = Math.max(nextMessageId, m.id + 1);
        }
        for (Message m : data.messages) {
            if (m.id <= 0) {
                m.id = nextMessageId++;
            }
            if (m.sendTime == 0) {
                m.sendTime = System.currentTimeMillis() - 60_000L * (m.sentMinutesAgo != null ? m.sentMinutesAgo : 0);
            }
            driver(m.driver);
            messages.add(m);
        }
        for (Question q : data.questions) {
            nextQuestionId = Math.max(nextQuestionId, q.id + 1);
            for (Answer a : q.answers != null ? q.answers : List.<Answer>of()) {
                nextAnswerId = Math.max(nextAnswerId, a.id + 1);
            }
        }
        Set<Integer> answerIds = new HashSet<>();
        for (Question q : data.questions) {
            if (q.id <= 0) {
                q.id = nextQuestionId++;
            }
            if (q.answers == null || q.answers.isEmpty()) {
                throw new IllegalArgumentException("question " + q.id + " has no answers");
            }
            for (Answer a : q.answers) {
                if (a.id <= 0) {
                    a.id = nextAnswerId++;
                }
                if (!answerIds.add(a.id)) {
                    throw new IllegalArgumentException("answer id " + a.id + " is used twice");
                }
            }
            driver(q.driver);
            questions.add(q);
        }
    }

    private Driver driver(String login) {
        Driver d = drivers.get(login);
        if (d == null) {
            throw new IllegalArgumentException("unknown driver " + login);
        }
        return d;
    }

    /** Checks an order from the data file or a test, fills the computed fields and stores it. */
    private void putOrder(Order o, int id) {
        o.id = id;
        if (o.driver != null) {
            driver(o.driver);
        }
        if (o.orderState == null) {
            o.orderState = o.driver == null ? OrderState.Free : OrderState.Arriving;
        }
        if (o.fromAddress == null) {
            throw new IllegalArgumentException("order " + id + " has no fromAddress");
        }
        if (o.carClasses == null) {
            o.carClasses = new ArrayList<>();
        }
        if (o.carClasses.contains(null)) {
            throw new IllegalArgumentException("order " + id + " has an unknown car class");
        }
        if (o.serveInMinutes != null) {
            o.serveDate = System.currentTimeMillis() + 60_000L * o.serveInMinutes;
            o.serveInMinutes = null;
        } else if (o.serveDate == 0) {
            o.serveDate = System.currentTimeMillis();
        }
        if (o.orderState == OrderState.InTransit && o.taximeterTime == null) {
            o.taximeterTime = Math.min(o.serveDate, System.currentTimeMillis());
        }
        if (o.tariffName != null) {
            o.tariff = tariffs.get(o.tariffName);
            if (o.tariff == null) {
                throw new IllegalArgumentException("order " + id + ": unknown tariff " + o.tariffName);
            }
            o.tariffName = null;
        } else if (o.tariff == null) {
            o.tariff = defaultTariff();
        }
        if (o.serviceCodes != null) {
            o.services = new ArrayList<>();
            for (int code : o.serviceCodes) {
                Service s = catalogue.get(code);
                if (s == null) {
                    throw new IllegalArgumentException("order " + id + ": unknown service " + code);
                }
                OrderService os = new OrderService();
                os.code = s.code;
                os.name = s.name;
                os.price = s.price;
                o.services.add(os);
            }
            o.serviceCodes = null;
        } else if (o.services == null) {
            o.services = new ArrayList<>();
        }
        orders.put(id, o);
    }

    private Tariff defaultTariff() {
        if (config.defaultTariff != null && tariffs.containsKey(config.defaultTariff)) {
            return tariffs.get(config.defaultTariff);
        }
        return tariffs.isEmpty() ? null : tariffs.values().iterator().next();
    }

    // =====================================================================================
    // Programmatic API
    // =====================================================================================

    /** Starts on the given port (0 = a free one) with the state read from dataFile. */
    public static DispatchServer start(int port, File dataFile) throws IOException {
        String json = Files.readString(dataFile.toPath(), StandardCharsets.UTF_8);
        Data data = SEED.fromJson(json, Data.class);
        File dir = dataFile.getAbsoluteFile().getParentFile();
        DispatchServer server = new DispatchServer(data, dir);
        server.http = HttpServer.create(new InetSocketAddress(port), 0);
        server.http.createContext("/", server::handle);
        server.executor = Executors.newFixedThreadPool(8);
        server.http.setExecutor(server.executor);
        server.http.start();
        return server;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /**
     * Adds an order as a dispatcher would, in the data file's order format, e.g.
     * {"fromAddress":"...","fromLocation":{...},"serveInMinutes":15,"tariffName":"...","serviceCodes":[1]}.
     * Without "driver" it is a free order; with "driver":"login" it is assigned (Arriving, unconfirmed
     * unless "isConfirmed" is given). Returns the new order id.
     */
    public synchronized int addOrder(String json) {
        Order o = SEED.fromJson(json, Order.class);
        putOrder(o, nextOrderId++);
        return o.id;
    }

    /**
     * Changes an order's fields as a dispatcher would; the keys are the order format's (e.g.
     * "toAddress", "comment", "serveInMinutes", "isCashless", "orderState":"Cancelled", "driver").
     * The client sees the change on its next getState and is asked to confirm it (confirmOrder).
     */
    public synchronized void editOrder(int orderId, String json) {
        Order old = orders.get(orderId);
        if (old == null) {
            throw new IllegalArgumentException("unknown order " + orderId);
        }
        JsonObject tree = SEED.toJsonTree(old).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : SEED.fromJson(json, JsonObject.class).entrySet()) {
            tree.add(e.getKey(), e.getValue());
        }
        Order edited = SEED.fromJson(tree, Order.class);
        edited.changePending = true;
        putOrder(edited, orderId);
    }

    /** Sends a dispatcher message to the driver; returns its id. */
    public synchronized int addMessage(String login, String text) {
        Message m = new Message();
        m.id = nextMessageId++;
        m.driver = driver(login).login;
        m.message = text;
        m.sendTime = System.currentTimeMillis();
        messages.add(m);
        return m.id;
    }

    /** Asks the driver a question with the given answer texts; returns the question id. */
    public synchronized int addQuestion(String login, String title, String message, int timeoutInSeconds,
                                        String... answers) {
        if (answers.length == 0) {
            throw new IllegalArgumentException("a question needs answers");
        }
        Question q = new Question();
        q.id = nextQuestionId++;
        q.driver = driver(login).login;
        q.title = title;
        q.message = message;
        q.timeoutInSeconds = timeoutInSeconds;
        for (String text : answers) {
            Answer a = new Answer();
            a.id = nextAnswerId++;
            a.message = text;
            q.answers.add(a);
        }
        questions.add(q);
        return q.id;
    }

    /** Publishes a release: the versions the update flags are computed from and its file. */
    public synchronized void setUpdate(String latestVersion, String minVersion, String updateFile) {
        config.latestVersion = latestVersion;
        config.minVersion = minVersion;
        config.updateFile = updateFile;
    }

    /** What the driver did that leaves no other trace: commands, answers, closes. */
    public synchronized List<String> getEvents(String login) {
        return new ArrayList<>(driver(login).events);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File data = new File(args.length > 1 ? args[1] : "stubs/server/data.json");
        DispatchServer server = start(port, data);
        server.verbose = true;
        System.out.println("dispatch stand-in on port " + server.getPort() + ", data " + data
                + ", init path " + server.config.initPath + ", directions " + Directions.PATH);
    }

    // =====================================================================================
    // HTTP
    // =====================================================================================

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            String rawQuery = ex.getRequestURI().getRawQuery();
            if (verbose) {
                System.out.println(ex.getRequestMethod() + " " + path + (rawQuery != null ? "?" + rawQuery : ""));
            }
            if (path.equals(Directions.PATH)) {
                send(ex, 200, "application/json; charset=UTF-8",
                        WIRE.toJson(Directions.reply(rawQuery, config.citySpeedKmH, config.routeFactor)));
                return;
            }
            if (path.equals("/driver/getAppUpdate")) {
                sendUpdate(ex);
                return;
            }
            Map<String, Object> answer;
            String version = null;
            try {
                Map<String, String> q = parseQuery(rawQuery);
                version = q.get("version");
                synchronized (this) {
                    answer = call(path, q, ex);
                }
            } catch (ApiError e) {
                answer = result(e.code);
                answer.put("serviceMessage", e.getMessage());
            } catch (RuntimeException e) {
                e.printStackTrace();
                answer = result(SERVER_ERROR);
                answer.put("serviceMessage", String.valueOf(e));
            }
            addUpdateFlags(answer, version);
            send(ex, 200, "application/json; charset=UTF-8", WIRE.toJson(answer));
        }
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** Raw bytes of the configured update file, or 404 (the client treats any failure alike). */
    private void sendUpdate(HttpExchange ex) throws IOException {
        File file = null;
        if (config.updateFile != null && !config.updateFile.isBlank()) {
            file = new File(config.updateFile);
            if (!file.isAbsolute()) {
                file = new File(dataDir, config.updateFile);
            }
        }
        if (file == null || !file.isFile()) {
            send(ex, 404, "text/plain; charset=UTF-8", "no update file configured");
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /**
     * The client form-encodes each value and java.net.URI then quotes every '%' again, so each
     * value is decoded twice. A repeated name keeps its last value.
     */
    static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> q = new HashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return q;
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                value = URLDecoder.decode(URLDecoder.decode(value, StandardCharsets.UTF_8), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                throw new ApiError(INVALID_PARAMETERS, "Неверная кодировка параметра " + name);
            }
            q.put(name, value);
        }
        return q;
    }

    private static Map<String, Object> result(int code) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("errorCode", code);
        return r;
    }

    private void addUpdateFlags(Map<String, Object> answer, String version) {
        boolean exists = false;
        boolean required = false;
        if (version != null && !version.isBlank()) {
            exists = !config.latestVersion.isBlank() && compareVersions(version, config.latestVersion) < 0;
            required = !config.minVersion.isBlank() && compareVersions(version, config.minVersion) < 0;
        }
        answer.put("updateExists", exists);
        answer.put("updateRequired", required);
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Long.compare(versionPart(x, i), versionPart(y, i));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static long versionPart(String[] parts, int i) {
        if (i >= parts.length) {
            return 0;
        }
        String digits = parts[i].replaceAll("[^0-9].*$", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    private Map<String, Object> call(String path, Map<String, String> q, HttpExchange ex) {
        if (path.equals(config.initPath)) {
            return init(ex);
        }
        switch (path) {
            case "/driver/login": return login(q);
            case "/driver/getState": return getState(auth(q), q);
            case "/driver/updateState": return updateDriverState(auth(q), q);
            case "/order/updateState": return updateOrderState(auth(q), q);
            case "/order/take": return take(auth(q), q);
            case "/driver/confirmOrderAssignment": return confirmAssignment(auth(q), q);
            case "/driver/confirmOrder": return confirmChange(auth(q), q);
            case "/driver/roadOrder": return roadOrder(auth(q), q);
            case "/driver/command": return command(auth(q), q);
            case "/driver/setYandexOrders": return setYandexOrders(auth(q), q);
            case "/driver/setAdvancedOrders": return setAdvancedOrders(auth(q), q);
            case "/driver/answerQuestion": return answerQuestion(auth(q), q);
            case "/driver/cancelQuestion": return cancelQuestion(auth(q), q);
            case "/driver/readMessage": return readMessage(auth(q), q);
            case "/driver/messages": return messageHistory(auth(q));
            case "/order/prepareClose": return prepareClose(auth(q), q);
            case "/order/completeClose": return completeClose(auth(q), q);
            case "/driver/getBalance": return balance(auth(q), false);
            case "/driver/getTotalBalance": return balance(auth(q), true);
            default: throw new ApiError(INVALID_PARAMETERS, "unknown method");
        }
    }

    // ---- parameters ----

    private Driver auth(Map<String, String> q) {
        String token = q.get("token");
        if (token != null && !token.isEmpty() && !token.equals("null")) {
            for (Driver d : drivers.values()) {
                if (token.equals(d.token)) {
                    return d;
                }
            }
        }
        throw new ApiError(INVALID_TOKEN, "Сессия истекла, войдите снова");
    }

    private static String param(Map<String, String> q, String name) {
        String v = q.get(name);
        if (v == null) {
            throw new ApiError(INVALID_PARAMETERS, "Нет параметра " + name);
        }
        return v;
    }

    private static int intParam(Map<String, String> q, String name) {
        try {
            return Integer.parseInt(param(q, name).trim());
        } catch (NumberFormatException e) {
            throw new ApiError(INVALID_PARAMETERS, "Неверный параметр " + name);
        }
    }

    private static double doubleParam(Map<String, String> q, String name, double fallback) {
        String v = q.get(name);
        if (v == null) {
            return fallback;
        }
        try {
            return Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            throw new ApiError(INVALID_PARAMETERS, "Неверный параметр " + name);
        }
    }

    private static boolean boolParam(Map<String, String> q, String name) {
        String v = param(q, name);
        if (!v.equals("true") && !v.equals("false")) {
            throw new ApiError(INVALID_PARAMETERS, "Неверный параметр " + name);
        }
        return v.equals("true");
    }

    private static Double finite(Map<String, String> q, String name) {
        try {
            double v = Double.parseDouble(q.getOrDefault(name, "NaN"));
            return Double.isFinite(v) ? v : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ---- order helpers ----

    private static boolean active(Order o) {
        int rank = CHAIN.indexOf(o.orderState);
        return rank >= 0 && o.orderState != OrderState.Done;
    }

    /** The driver's own order that is still in work, or 7. */
    private Order ownOrder(Driver d, Map<String, String> q) {
        Order o = orders.get(intParam(q, "orderId"));
        if (o == null || !d.login.equals(o.driver) || !active(o)) {
            throw new ApiError(ORDER_NOT_FOUND, "Заказ не найден");
        }
        return o;
    }

    private List<Order> ownOrders(Driver d) {
        List<Order> list = new ArrayList<>();
        for (Order o : orders.values()) {
            if (d.login.equals(o.driver) && active(o)) {
                list.add(o);
            }
        }
        return list;
    }

    /** Free orders: future ones only with advance orders on, "partner" ones only within the chosen radius. */
    private boolean visibleFree(Order o, Driver d, long now) {
        if (o.orderState != OrderState.Free || o.driver != null) {
            return false;
        }
        if (o.isFuture && (d.yandexTime <= 0 || o.serveDate > now + d.yandexTime * 3_600_000L)) {
            return false;
        }
        if ("partner".equals(o.source)) {
            if (d.yandexRadius <= 0 || d.latitude == null || o.fromLocation == null) {
                return false;
            }
            double km = Directions.distanceMeters(d.latitude, d.longitude,
                    o.fromLocation.latitude, o.fromLocation.longitude) / 1000.0;
            return km <= d.yandexRadius;
        }
        return true;
    }

    /** Follows the furthest-advanced current (non-future) order; otherwise the state the driver chose. */
    private DriverState driverState(Driver d) {
        int best = -1;
        for (Order o : ownOrders(d)) {
            if (!o.isFuture) {
                best = Math.max(best, CHAIN.indexOf(o.orderState));
            }
        }
        switch (best) {
            case 0: return DriverState.Arriving;
            case 1:
            case 2: return DriverState.AtAddress;
            case 3: return DriverState.InTransit;
            default: return d.state;
        }
    }

    private static String rub(double amount) {
        return Math.round(amount) + " руб.";
    }

    // =====================================================================================
    // Endpoints
    // =====================================================================================

    private Map<String, Object> init(HttpExchange ex) {
        String host = config.advertisedHost;
        if (host == null || host.isBlank()) {
            host = ex.getRequestHeaders().getFirst("Host");
            if (host == null || host.isBlank()) {
                host = ex.getLocalAddress().getAddress().getHostAddress();
            } else if (host.lastIndexOf(':') > host.lastIndexOf(']')) {
                host = host.substring(0, host.lastIndexOf(':'));
            }
        }
        Map<String, Object> r = result(OK);
        r.put("server", host);
        r.put("port", config.advertisedPort > 0 ? config.advertisedPort : getPort());
        return r;
    }

    private Map<String, Object> login(Map<String, String> q) {
        Driver d = drivers.get(q.getOrDefault("login", ""));
        if (d == null || !d.password.equals(q.getOrDefault("password", ""))) {
            throw new ApiError(DRIVER_NOT_FOUND, "Неверный логин или пароль");
        }
        if (d.token == null) {
            d.token = UUID.randomUUID().toString();
        }
        d.events.add("login device=" + q.get("deviceId") + " (" + q.get("deviceName") + ", "
                + q.get("resolution") + ", sdk " + q.get("sdk") + ", android " + q.get("android") + ")");
        Map<String, Object> r = result(OK);
        r.put("token", d.token);
        return r;
    }

    private Map<String, Object> getState(Driver d, Map<String, String> q) {
        long now = System.currentTimeMillis();
        Double lat = finite(q, "latitude");
        Double lon = finite(q, "longitude");
        if (lat != null && lon != null && !(lat == 0 && lon == 0)) {
            d.latitude = lat;
            d.longitude = lon;
        }
        d.speed = finite(q, "speed");
        d.lastSeen = now;

        List<Order> view = new ArrayList<>();
        for (Order o : orders.values()) {
            if (visibleFree(o, d, now)) {
                view.add(o);
            }
        }
        view.addAll(ownOrders(d));
        List<Message> unread = new ArrayList<>();
        for (Message m : messages) {
            if (m.driver.equals(d.login) && !m.read) {
                unread.add(m);
            }
        }
        List<Question> pending = new ArrayList<>();
        for (Question x : questions) {
            if (x.driver.equals(d.login) && !x.closed) {
                pending.add(x);
            }
        }
        Map<String, Object> r = result(OK);
        r.put("driverState", driverState(d));
        r.put("orders", view);
        r.put("messages", unread);
        r.put("questions", pending);
        r.put("forceSignIn", false);
        r.put("canEditServices", d.canEditServices);
        r.put("yandexRadiuses", config.yandexRadiuses);
        r.put("yandexRadius", d.yandexRadius);
        r.put("yandexTimes", config.yandexTimes);
        r.put("yandexTime", d.yandexTime);
        return r;
    }

    private Map<String, Object> updateDriverState(Driver d, Map<String, String> q) {
        DriverState target;
        try {
            target = DriverState.valueOf(param(q, "state"));
        } catch (IllegalArgumentException e) {
            throw new ApiError(INVALID_PARAMETERS, "Неизвестный статус");
        }
        if (!SELECTABLE.contains(target)) {
            throw new ApiError(INVALID_PARAMETERS, "Этот статус нельзя выбрать");
        }
        if (BANNED.contains(d.state)) {
            throw new ApiError(INVALID_PARAMETERS, "Действует запрет на заказы");
        }
        d.state = target;
        return result(OK);
    }

    private Map<String, Object> updateOrderState(Driver d, Map<String, String> q) {
        Order o = ownOrder(d, q);
        OrderState target;
        try {
            target = OrderState.valueOf(param(q, "state"));
        } catch (IllegalArgumentException e) {
            throw new ApiError(INVALID_PARAMETERS, "Неизвестный статус заказа");
        }
        int from = CHAIN.indexOf(o.orderState);
        int to = CHAIN.indexOf(target);
        if (to <= from) {
            throw new ApiError(INVALID_PARAMETERS, "Нельзя перевести заказ из «" + o.orderState + "» в «" + target + "»");
        }
        if (target == OrderState.Done && o.orderState != OrderState.InTransit) {
            throw new ApiError(INVALID_PARAMETERS, "Заказ ещё не в рейсе");
        }
        if (target == OrderState.InTransit && o.taximeterTime == null) {
            o.taximeterTime = System.currentTimeMillis();
        }
        if (target == OrderState.Done) {
            int total = o.pendingClose != null ? o.pendingClose.total
                    : (int) Math.ceil(o.tariff != null ? o.tariff.minimalPrice : 0);
            long commission = Math.round(total * config.commissionRate);
            d.balance += o.isCashless ? total - commission : -commission;
            d.closedOrders++;
            d.fare += total;
            d.commission += commission;
            d.events.add("done order=" + o.id + " total=" + total + " commission=" + commission);
        }
        o.orderState = target;
        return result(OK);
    }

    private Map<String, Object> take(Driver d, Map<String, String> q) {
        Order o = orders.get(intParam(q, "orderId"));
        if (o == null) {
            throw new ApiError(ORDER_NOT_FOUND, "Заказ не найден");
        }
        if (BANNED.contains(d.state)) {
            throw new ApiError(INVALID_PARAMETERS, "Действует запрет на заказы");
        }
        if (o.orderState != OrderState.Free || o.driver != null) {
            throw new ApiError(INVALID_PARAMETERS, "Заказ уже взят");
        }
        o.driver = d.login;
        o.orderState = OrderState.Arriving;
        o.isConfirmed = true;
        return result(OK);
    }

    private Map<String, Object> confirmAssignment(Driver d, Map<String, String> q) {
        ownOrder(d, q).isConfirmed = true;
        return result(OK);
    }

    private Map<String, Object> confirmChange(Driver d, Map<String, String> q) {
        ownOrder(d, q).changePending = false;
        return result(OK);
    }

    private Map<String, Object> roadOrder(Driver d, Map<String, String> q) {
        double lat = doubleParam(q, "latitude", 0);
        double lon = doubleParam(q, "longitude", 0);
        Order o = new Order();
        o.driver = d.login;
        o.orderState = OrderState.InTransit;
        o.isConfirmed = true;
        o.fromAddress = "Клиент с улицы";
        if (Double.isFinite(lat) && Double.isFinite(lon) && !(lat == 0 && lon == 0)) {
            o.fromLocation = new Location();
            o.fromLocation.latitude = lat;
            o.fromLocation.longitude = lon;
        }
        putOrder(o, nextOrderId++);
        d.events.add("roadOrder order=" + o.id);
        return result(OK);
    }

    private Map<String, Object> command(Driver d, Map<String, String> q) {
        int type = intParam(q, "type");
        if (type < 1 || type > 4) {
            throw new ApiError(INVALID_PARAMETERS, "Неизвестная команда");
        }
        String body = q.get("body");
        Integer orderId = null;
        boolean general = type == 1 || type == 4 && q.getOrDefault("orderId", "0").equals("0");
        if (!general) {
            orderId = ownOrder(d, q).id;
        }
        if (type == 3) {
            try {
                Integer.parseInt(body == null ? "" : body.trim());
            } catch (NumberFormatException e) {
                throw new ApiError(INVALID_PARAMETERS, "Неверное время подстраховки");
            }
        }
        d.events.add("command type=" + type + " order=" + orderId + " body=" + body);
        return result(OK);
    }

    private Map<String, Object> setYandexOrders(Driver d, Map<String, String> q) {
        d.yandexRadius = modeValue(q, "radius", config.yandexRadiuses);
        return result(OK);
    }

    private Map<String, Object> setAdvancedOrders(Driver d, Map<String, String> q) {
        d.yandexTime = modeValue(q, "interval", config.yandexTimes);
        return result(OK);
    }

    private static int modeValue(Map<String, String> q, String name, List<String> allowed) {
        if (!boolParam(q, "enabled")) {
            return 0;
        }
        String value = param(q, name);
        if (!allowed.contains(value)) {
            throw new ApiError(INVALID_PARAMETERS, "Недопустимое значение " + value);
        }
        return Integer.parseInt(value);
    }

    private Map<String, Object> answerQuestion(Driver d, Map<String, String> q) {
        int answerId = intParam(q, "answerId");
        for (Question x : questions) {
            if (x.driver.equals(d.login) && !x.closed) {
                for (Answer a : x.answers) {
                    if (a.id == answerId) {
                        x.closed = true;
                        d.events.add("answer question=" + x.id + " answer=" + a.id + " " + a.message);
                        return result(OK);
                    }
                }
            }
        }
        throw new ApiError(QUESTION_NOT_FOUND, "Вопрос не найден");
    }

    private Map<String, Object> cancelQuestion(Driver d, Map<String, String> q) {
        int questionId = intParam(q, "questionId");
        for (Question x : questions) {
            if (x.id == questionId && x.driver.equals(d.login) && !x.closed) {
                x.closed = true;
                d.events.add("cancel question=" + x.id);
                return result(OK);
            }
        }
        throw new ApiError(QUESTION_NOT_FOUND, "Вопрос не найден");
    }

    private Map<String, Object> readMessage(Driver d, Map<String, String> q) {
        int messageId = intParam(q, "messageId");
        for (Message m : messages) {
            if (m.id == messageId && m.driver.equals(d.login)) {
                m.read = true;
                return result(OK);
            }
        }
        throw new ApiError(MESSAGE_NOT_FOUND, "Сообщение не найдено");
    }

    private Map<String, Object> messageHistory(Driver d) {
        List<Message> list = new ArrayList<>();
        for (Message m : messages) {
            if (m.driver.equals(d.login)) {
                list.add(m);
            }
        }
        list.sort((a, b) -> Long.compare(b.sendTime, a.sendTime));
        Map<String, Object> r = result(OK);
        r.put("messages", list);
        return r;
    }

    private Order inTransit(Driver d, Map<String, String> q) {
        Order o = ownOrder(d, q);
        if (o.orderState != OrderState.InTransit) {
            throw new ApiError(INVALID_PARAMETERS, "Заказ ещё не в рейсе");
        }
        return o;
    }

    private Map<String, Object> prepareClose(Driver d, Map<String, String> q) {
        Order o = inTransit(d, q);
        Set<Integer> selected = new HashSet<>();
        for (OrderService s : o.services) {
            selected.add(s.code);
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (Service s : catalogue.values()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", s.code);
            m.put("code", s.code);
            m.put("name", s.name);
            m.put("price", s.price);
            m.put("editable", s.editable);
            m.put("deletable", s.deletable);
            m.put("selected", selected.contains(s.code));
            list.add(m);
        }
        long start = o.taximeterTime != null ? o.taximeterTime : System.currentTimeMillis();
        Map<String, Object> r = result(OK);
        r.put("services", list);
        r.put("minutesInTransit", (int) Math.max(0, (System.currentTimeMillis() - start) / 60_000L));
        return r;
    }

    /**
     * total = sum + sumkm + region serve price (tariff), less the order's discount; services
     * ("id=<code>;sum=<price>;"...) must be in the catalogue, and fixed-price ones at that price.
     */
    private Map<String, Object> completeClose(Driver d, Map<String, String> q) {
        Order o = inTransit(d, q);
        int sum = intParam(q, "sum");
        int sumKm = intParam(q, "sumkm");
        double serveKmRegion = doubleParam(q, "serveDistanceKmRegion", 0);
        for (String name : List.of("distanceKmCity", "distanceKmRegion", "paidDistanceKm",
                "distanceKmWithSpeedLowerThenThresholdSpeed", "distanceKmWithSpeedHigherThenThresholdSpeed")) {
            doubleParam(q, name, 0);
        }
        String services = q.getOrDefault("services", "");
        int servicesTotal = 0;
        String[] parts = services.isEmpty() ? new String[0] : services.split(";");
        if (parts.length % 2 != 0) {
            throw new ApiError(INVALID_PARAMETERS, "Неверный список услуг");
        }
        for (int i = 0; i < parts.length; i += 2) {
            if (!parts[i].startsWith("id=") || !parts[i + 1].startsWith("sum=")) {
                throw new ApiError(INVALID_PARAMETERS, "Неверный список услуг");
            }
            int code;
            int price;
            try {
                code = Integer.parseInt(parts[i].substring(3));
                price = Integer.parseInt(parts[i + 1].substring(4));
            } catch (NumberFormatException e) {
                throw new ApiError(INVALID_PARAMETERS, "Неверный список услуг");
            }
            Service s = catalogue.get(code);
            if (s == null) {
                throw new ApiError(INVALID_PARAMETERS, "Неизвестная услуга " + code);
            }
            if (!s.editable && price != s.price) {
                throw new ApiError(INVALID_PARAMETERS, "Цену услуги «" + s.name + "» менять нельзя");
            }
            servicesTotal += price;
        }
        double servePrice = o.tariff != null ? o.tariff.servePricePerKmRegion : 0;
        double gross = sum + sumKm + Math.round(serveKmRegion * servePrice);
        double discount = o.discountAbsolute + o.discountRelative * gross;
        Close c = new Close();
        c.total = (int) Math.max(0, Math.ceil(gross - discount));
        c.discountMargin = Math.round(discount) != 0 ? rub(discount) : "0";
        c.services = services;
        o.pendingClose = c;
        d.events.add("completeClose order=" + o.id + " sum=" + sum + " sumkm=" + sumKm + " services=" + servicesTotal
                + " total=" + c.total);
        Map<String, Object> r = result(OK);
        r.put("discountMargin", c.discountMargin);
        r.put("total", c.total);
        return r;
    }

    private Map<String, Object> balance(Driver d, boolean total) {
        String info = "Баланс: " + rub(d.balance);
        if (total) {
            info += "\nЗаказов за смену: " + d.closedOrders + " на " + rub(d.fare)
                    + "\nКомиссия за смену: " + rub(d.commission)
                    + "\nИтого на счёте: " + rub(d.balance);
        }
        Map<String, Object> r = result(OK);
        r.put("info", info);
        return r;
    }
}
