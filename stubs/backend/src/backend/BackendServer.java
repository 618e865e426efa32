/*
 * Stand-in for the app's REST backend (the server RestHelper talks to: authentication, lookup data,
 * routes, contractor data and the queued stop/item/exception/checklist uploads) and for the
 * JIRA-style issue tracker the feedback screen posts to (served under /jira/ of the same server).
 * It is its own program, not part of the app build. Its data comes from seed.json and lives in
 * memory; uploads change that data, and uploaded images and attachments go to a temp directory.
 *
 * Start: java -cp <json-simple-1.1.1.jar> stubs/backend/src/backend/BackendServer.java [port] [seed file]
 * (or -Dbackend.port / -Dbackend.seed; defaults 8080 and stubs/backend/seed.json). It listens on
 * 127.0.0.1 only. In the app, pick the "Custom" environment with http://127.0.0.1:PORT/.
 *
 * Instruction manuals (PDF) are served, without login, from the directory "manuals" beside the seed;
 * their paths in the seed are relative to this server.
 *
 * Dates in the seed may be written "+Nd HH:mm" (N days from today, server time zone) or "+Nm" (N minutes
 * after this server started); they are turned into the app's "yyyy-MM-dd HH:mm:ssZ" form each time they are sent.
 *
 * After each upload's request line it prints a one-line summary of the body it received (long texts,
 * such as image data, shortened; saved images and attachments as their file).
 */
package backend;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@SuppressWarnings({"unchecked", "rawtypes"})
public class BackendServer {

    private static final long TICKS_AT_UNIX_EPOCH = 621355968000000000L;
    private static final Pattern RELATIVE_DATE = Pattern.compile("([+-]?\\d+)d (\\d{1,2}):(\\d{2})");
    private static final Pattern RELATIVE_MINUTES = Pattern.compile("([+-]?\\d+)m");
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ssZ";

    public final JSONObject data;
    private final Path uploadDir;
    /** Instruction manuals (PDF) served under /manuals/: the directory "manuals" beside the seed. */
    private Path manualDir;
    public String baseUrl;
    private HttpServer server;
    private long nextKey;
    private int fileCount;
    /** When this server started: "+Nm" dates count from it. */
    private final long startedAt = System.currentTimeMillis();
    /** The body of the upload being answered, for its summary line. */
    private Object upload;

    /** Issued login tokens: token -> user entry of the seed. */
    private final Map<String, JSONObject> tokens = new HashMap<>();
    /** Every upload received, in order, with its images replaced by the saved file. */
    public final JSONArray received = new JSONArray();
    /** Per stop: notes, service answers, checklist answers, photos, signature, transitions. */
    private final Map<Long, JSONObject> stopRecords = new HashMap<>();
    /** Per item: scan statuses. */
    private final Map<Long, JSONObject> itemRecords = new HashMap<>();
    /** Per contractor: signature and locations. */
    private final Map<String, JSONObject> contractorRecords = new HashMap<>();
    /** Exceptions and item conditions issued by this server, by their new key. */
    private final Map<Long, JSONObject> exceptions = new HashMap<>();
    private final Map<Long, JSONObject> conditions = new HashMap<>();
    /** Signs the chat tokens. */
    private final byte[] chatKey = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);
    /** Issue tracker: issues by key. */
    public final Map<String, JSONObject> issues = new HashMap<>();

    /** An answer: HTTP status and JSON body. */
    private static class Reply {
        final int status;
        final Object body;

        Reply(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    /** A request the server cannot act on; becomes an answer with the given status. */
    private static class Refused extends RuntimeException {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("backend.port", "8080"));
        String seed = args.length > 1 ? args[1] : System.getProperty("backend.seed", "stubs/backend/seed.json");
        BackendServer backend = start(port, seed);
        System.out.println("Backend listening on " + backend.baseUrl + " (uploads in " + backend.uploadDir + ")");
    }

    /** Starts a server on 127.0.0.1 (port 0: a free one) with the seed's data; baseUrl is its URL. */
    public static BackendServer start(int port, String seed) throws Exception {
        JSONObject data = (JSONObject) new JSONParser().parse(new String(Files.readAllBytes(Paths.get(seed)), StandardCharsets.UTF_8));
        BackendServer backend = new BackendServer(data, Files.createTempDirectory("backend-uploads"));
        backend.manualDir = Paths.get(seed).toAbsolutePath().getParent().resolve("manuals");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        backend.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/", backend::handle);
        server.start();
        backend.server = server;
        return backend;
    }

    public void stop() {
        server.stop(0);
    }

    BackendServer(JSONObject data, Path uploadDir) {
        this.data = data;
        this.uploadDir = uploadDir;
        this.nextKey = Math.max(highestKey(data) + 1, 100000);
    }

    // ---- HTTP plumbing

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Reply reply;
        upload = null;
        try {
            byte[] body = readAll(exchange.getRequestBody());
            reply = dispatch(method, segments(path), body, exchange.getRequestHeaders());
        } catch (Refused e) {
            reply = new Reply(e.status, result(false, e.getMessage()));
        } catch (Exception e) {
            reply = new Reply(400, result(false, "Bad request: " + e));
        }
        boolean file = reply.body instanceof byte[];
        byte[] bytes = file ? (byte[]) reply.body : toJson(reply.body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", file ? "application/pdf" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        System.out.println(method + " " + path + " " + reply.status);
        if (upload != null) {
            System.out.println("  " + toJson(shortened(upload)).replace("\\/", "/"));
        }
    }

    private static String[] segments(String path) {
        String trimmed = path.replaceAll("^/+|/+$", "");
        return trimmed.isEmpty() ? new String[0] : trimmed.split("/+");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String toJson(Object value) {
        return value instanceof JSONArray ? ((JSONArray) value).toJSONString() : ((JSONObject) value).toJSONString();
    }

    /** A copy of the JSON with each text longer than 80 characters cut to its start and its length. */
    private static Object shortened(Object node) {
        return mapLeaves(node, leaf -> leaf instanceof String && ((String) leaf).length() > 80
                ? ((String) leaf).substring(0, 40) + "...(" + ((String) leaf).length() + " characters)" : leaf);
    }

    /** A copy of the JSON with each value that is no object or array replaced by what the function gives for it. */
    private static Object mapLeaves(Object node, UnaryOperator<Object> leaf) {
        if (node instanceof JSONObject) {
            JSONObject copy = new JSONObject();
            for (Object e : ((JSONObject) node).entrySet()) {
                copy.put(((Map.Entry) e).getKey(), mapLeaves(((Map.Entry) e).getValue(), leaf));
            }
            return copy;
        }
        if (node instanceof JSONArray) {
            JSONArray copy = new JSONArray();
            for (Object o : (JSONArray) node) {
                copy.add(mapLeaves(o, leaf));
            }
            return copy;
        }
        return leaf.apply(node);
    }

    private Reply dispatch(String method, String[] p, byte[] rawBody, Headers headers) throws Exception {
        String path = String.join("/", p);
        boolean post = method.equals("POST");
        if (p.length > 0 && p[0].equals("jira")) {
            return issueTracker(post, p, rawBody, headers);
        }
        Object body = post && rawBody.length > 0 ? parseBody(rawBody) : null;
        // Calls that need no login
        if (!post && path.equals("noop")) {
            return ok(result(true, "OK"));
        }
        if (!post && p.length == 2 && p[0].equals("manuals")) {
            Path manual = manualDir.resolve(p[1]);
            if (!manual.getParent().equals(manualDir) || !Files.isRegularFile(manual)) {
                throw new Refused(404, "No manual " + p[1]);
            }
            return ok(Files.readAllBytes(manual));
        }
        if (post && path.equals("authentication/contractcarrier")) {
            return login((JSONObject) body);
        }
        if (post && path.equals("authentication/verify")) {
            boolean known = tokens.containsKey(str(((JSONObject) body).get("token")));
            return new Reply(known ? 200 : 401, result(known, known ? "Token is valid" : "Unknown or expired token"));
        }
        if (post && path.equals("authentication/forgotpassword")) {
            return forgotPassword((JSONObject) body);
        }
        if (post && path.equals("contractor/appinfo")) {
            return appInfo((JSONObject) body);
        }
        if (post && path.equals("error/logrequest")) {
            record(path, body, headers);
            return ok(result(true, ""));
        }

        JSONObject user = tokens.get(headers.getFirst("XX-AUTH-TOKEN"));
        if (user == null) {
            throw new Refused(401, "Unknown or expired token");
        }
        JSONObject contractor = contractor(str(user.get("ContractorId")));
        if (p.length >= 3 && p[0].equals("contractor") && !p[1].equals(contractor.get("ContractorId"))) {
            throw new Refused(401, "Token does not belong to contractor " + p[1]);
        }
        if (post) {
            record(path, body, headers);
        }

        if (!post) {
            if (path.equals("contractor/lookupdata")) {
                return ok(lookupData());
            }
            if (path.equals("contractor/getRefreshSettings")) {
                return ok(object("TimeInterval", data.get("LocationRefreshRate")));
            }
            if (path.equals("contractor/errorLogEmailSettings")) {
                return ok(object("EmailId", data.get("ErrorLogEmail")));
            }
            if (p.length == 3 && p[0].equals("contractor") && p[2].equals("routesHeader")) {
                return ok(routeHeaders(contractor));
            }
            if (p.length == 4 && p[0].equals("contractor") && p[2].equals("routesDetails")) {
                JSONObject route = route(contractor, Long.parseLong(p[3]));
                if (route == null) {
                    throw new Refused(404, "No route " + p[3]);
                }
                return ok(withManualUrls((JSONObject) resolveDates(route)));
            }
            if (p.length == 3 && p[0].equals("contractor") && p[2].equals("details")) {
                JSONObject details = new JSONObject();
                details.putAll(contractor);
                details.remove("Routes");
                return ok(resolveDates(details));
            }
            if (p.length == 3 && p[0].equals("contractor") && p[2].equals("openroutes")) {
                return ok(openRoutes(contractor));
            }
            throw new Refused(404, "Unknown call GET " + path);
        }

        if (p.length == 3 && p[0].equals("contractor")) {
            JSONObject record = recordFor(contractorRecords, str(contractor.get("ContractorId")));
            switch (p[2]) {
                case "authenticateForChat":
                    JSONObject chat = (JSONObject) ((JSONObject) lookup().get("Settings")).get("Chat");
                    boolean canChat = chat != null && Boolean.TRUE.equals(chat.get("CanChat"));
                    JSONObject answer = result(canChat, canChat ? "" : "Chat is not enabled");
                    // The chat user's uid is the driver's session token: the app keeps users/<uid> and removes
                    // users/<session token> when it signs out.
                    answer.put("ChatToken", canChat ? chatToken(headers.getFirst("XX-AUTH-TOKEN")) : null);
                    return ok(answer);
                case "signature":
                    record.put("Signature", body);
                    return ok(result(true, ""));
                case "location":
                    listIn(record, "Locations").add(body);
                    return ok(result(true, ""));
                case "subscribeNotification":
                    // Push registration: the device's token for the contractor's push messages.
                    record.put("PushRegistration", body);
                    return ok(result(true, ""));
                default:
                    break;
            }
        }
        if (p.length == 3 && p[0].equals("stops") && p[2].equals("images")) {
            JSONObject stop = stop(contractor, Long.parseLong(p[1]));
            listIn(recordFor(stopRecords, stop.get("PKey")), "Photos").add(body);
            return ok(result(true, ""));
        }
        if (p.length == 4 && p[0].equals("stops") && p[2].equals("pallets")) {
            return pallets(contractor, Long.parseLong(p[1]), p[3].equals("create"), (JSONArray) body);
        }
        if (p.length == 5 && p[0].equals("items") && p[2].equals("conditions") && p[4].equals("images")) {
            JSONObject condition = conditions.get(Long.parseLong(p[3]));
            if (condition == null || num(condition.get("ItemPKey")) != Long.parseLong(p[1])) {
                throw new Refused(404, "No condition " + p[3] + " on item " + p[1]);
            }
            listIn(condition, "Images").add(body);
            return ok(result(true, ""));
        }
        switch (path) {
            case "stops/precallhistory":
                return precallHistory(contractor, (JSONArray) body);
            case "items/addItem":
                return addItem(contractor, (JSONObject) body);
            case "stops/saveDriverTransition":
                return stopTransitions(contractor, (JSONArray) body);
            case "stops/arrive":
                return arrive(contractor, (JSONArray) body);
            case "stops/complete":
                return complete(contractor, (JSONArray) body);
            case "stops/attempt":
                return attempt(contractor, (JSONArray) body);
            case "stops/notes":
                return stopLists(contractor, (JSONArray) body, "Notes");
            case "stops/serviceResponse":
                return stopLists(contractor, (JSONArray) body, "ServiceResponses");
            case "stops/estimatedTimes":
                return estimatedTimes(contractor, (JSONArray) body);
            case "stops/precall":
                return enRoutePrecall(contractor, (JSONArray) body);
            case "stops/manualPrecall":
                return manualPrecall(contractor, (JSONObject) body);
            case "stops/customer/signature":
                return customerSignature(contractor, (JSONObject) body);
            case "exceptions":
                return stopExceptions(contractor, (JSONArray) body);
            case "exceptions/images":
                return exceptionImages((JSONObject) body);
            case "items/conditions":
                return itemConditions(contractor, (JSONArray) body);
            case "stops/return":
                return returns(contractor, (JSONArray) body);
            case "items/trackingNumber":
                return trackingNumbers(contractor, (JSONArray) body);
            case "items/updateItemDimension":
                return itemDimensions(contractor, (JSONArray) body);
            case "items/status":
                return itemStatuses(contractor, (JSONArray) body);
            case "checklists/contractor":
                return checklistAnswers(contractor, (JSONArray) body, "Contractor");
            case "checklists/customer":
                return checklistAnswers(contractor, (JSONArray) body, "Customer");
            case "checklists/contractor/image":
                return checklistFile(contractor, (JSONObject) body, "Image");
            case "checklists/customer/signature":
                return checklistFile(contractor, (JSONObject) body, "Signature");
            default:
                throw new Refused(404, "Unknown call POST " + path);
        }
    }

    /** Parses a JSON body and moves any top-level ImageData into a file, leaving ImageFile. */
    private Object parseBody(byte[] rawBody) throws Exception {
        Object body = new JSONParser().parse(new String(rawBody, StandardCharsets.UTF_8));
        if (body instanceof JSONObject && ((JSONObject) body).get("ImageData") instanceof String) {
            JSONObject object = (JSONObject) body;
            byte[] image = Base64.getMimeDecoder().decode((String) object.remove("ImageData"));
            boolean png = image.length > 3 && image[1] == 'P' && image[2] == 'N' && image[3] == 'G';
            object.put("ImageFile", saveFile("image" + (png ? ".png" : ".jpg"), image));
        }
        return body;
    }

    private String saveFile(String name, byte[] content) throws IOException {
        Path file = uploadDir.resolve(String.format("%04d-%s", ++fileCount, name.replaceAll("[^A-Za-z0-9._-]", "_")));
        Files.write(file, content);
        return file.toString();
    }

    /** Keeps an upload, with the retry count the app sends on a retry (XX-RETRY-COUNT). */
    private void record(String path, Object body, Headers headers) {
        JSONObject upload = object("Path", path, "ReceivedOn", format(new Date()), "Body", body);
        if (headers.getFirst("XX-RETRY-COUNT") != null) {
            upload.put("RetryCount", Long.parseLong(headers.getFirst("XX-RETRY-COUNT")));
        }
        received.add(upload);
        this.upload = body;
    }

    // ---- Authentication and app-level calls

    private Reply login(JSONObject body) {
        JSONObject user = null;
        for (Object u : (JSONArray) data.get("Users")) {
            JSONObject candidate = (JSONObject) u;
            if (str(candidate.get("UserName")).equalsIgnoreCase(str(body.get("userName")))
                    && str(candidate.get("Password")).equals(str(body.get("password")))) {
                user = candidate;
            }
        }
        JSONObject answer;
        if (user == null) {
            answer = result(false, "Invalid user name or password.");
            answer.put("Token", null);
            answer.put("SystemUrl", null);
            answer.put("ContractorId", null);
        } else {
            String token = UUID.randomUUID().toString();
            tokens.put(token, user);
            JSONObject contractor = contractor(str(user.get("ContractorId")));
            answer = result(true, "Welcome " + contractor.get("Name"));
            answer.put("Token", token);
            answer.put("SystemUrl", baseUrl);
            answer.put("ContractorId", contractor.get("ContractorId"));
            answer.put("ContractorName", contractor.get("Name"));
        }
        return ok(answer);
    }

    /** A chat sign-in token in the form of a Firebase custom token (a JWT, signed here with this server's key). */
    private String chatToken(String uid) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        // Firebase accepts only custom tokens signed RS256 by a service account key and carrying
        // iss, sub and aud claims; this token is HS256 with a random per-run key and only uid, iat
        // and exp, so Firebase itself would reject it.
        String content = encoder.encodeToString(toJson(object("alg", "HS256", "typ", "JWT")).getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(toJson(object("uid", uid, "iat", now, "exp", now + 3600)).getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(chatKey, "HmacSHA256"));
        return content + "." + encoder.encodeToString(mac.doFinal(content.getBytes(StandardCharsets.UTF_8)));
    }

    private Reply forgotPassword(JSONObject body) {
        String name = str(body.get("userName"));
        JSONObject user = null;
        for (Object u : (JSONArray) data.get("Users")) {
            JSONObject candidate = (JSONObject) u;
            if (name.equalsIgnoreCase(str(candidate.get("UserName"))) || name.equalsIgnoreCase(str(candidate.get("Email")))) {
                user = candidate;
            }
        }
        JSONObject answer = user == null
                ? result(false, "No driver account was found for '" + name + "'.")
                : result(true, "Instructions to reset your password were sent to " + user.get("Email") + ".");
        answer.put("ContactUrl", data.get("ContactUrl"));
        return ok(answer);
    }

    /** Upgrade status: 1 if a newer mandatory version exists, 2 if only optional newer ones, else 0. */
    private Reply appInfo(JSONObject body) {
        String current = str(body.get("VersionNumber"));
        int status = 0;
        JSONArray versions = new JSONArray();
        for (Object v : (JSONArray) data.get("AppVersions")) {
            JSONObject version = (JSONObject) v;
            if (compareVersions(str(version.get("VersionNumber")), current) > 0) {
                status = Boolean.TRUE.equals(version.get("Mandatory")) ? 1 : (status == 0 ? 2 : status);
            }
            versions.add(resolveDates(object("ChangeLog", version.get("ChangeLog"), "ReleaseDate", version.get("ReleaseDate"),
                    "VersionNumber", version.get("VersionNumber"), "MinOSVersion", version.get("MinOSVersion"),
                    "VersionName", version.get("VersionName"))));
        }
        return ok(object("AppUpgradeStatus", status, "SupportUrl", data.get("SupportUrl"), "Versions", versions));
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int difference = Integer.compare(i < x.length ? Integer.parseInt(x[i].replaceAll("\\D", "0")) : 0,
                    i < y.length ? Integer.parseInt(y[i].replaceAll("\\D", "0")) : 0);
            if (difference != 0) {
                return difference;
            }
        }
        return 0;
    }

    private JSONObject lookup() {
        return (JSONObject) data.get("Lookup");
    }

    /** The lookup data, with the feedback tracker pointing at this server's /jira/. */
    private JSONObject lookupData() {
        JSONObject answer = (JSONObject) resolveDates(lookup());
        JSONObject tracker = (JSONObject) data.get("IssueTracker");
        if (tracker != null && answer.get("Settings") != null) {
            ((JSONObject) answer.get("Settings")).put("JiraMobileConnect", object("AuthToken", tracker.get("AuthToken"),
                    "ProjectKey", tracker.get("ProjectKey"), "Url", baseUrl + "jira/"));
        }
        return answer;
    }

    // ---- Routes

    private JSONObject contractor(String contractorId) {
        for (Object c : (JSONArray) data.get("Contractors")) {
            if (contractorId.equals(((JSONObject) c).get("ContractorId"))) {
                return (JSONObject) c;
            }
        }
        throw new Refused(404, "No contractor " + contractorId);
    }

    private static JSONArray routes(JSONObject contractor) {
        return (JSONArray) contractor.get("Routes");
    }

    private static JSONObject route(JSONObject contractor, long routePKey) {
        return find(routes(contractor), "PKey", routePKey);
    }

    private JSONArray routeHeaders(JSONObject contractor) {
        JSONArray headers = new JSONArray();
        for (Object r : routes(contractor)) {
            JSONObject route = (JSONObject) r;
            headers.add(resolveDates(object("Id", route.get("Id"), "PKey", route.get("PKey"), "Start", route.get("Start"),
                    "End", route.get("End"), "Miles", route.get("Miles"), "FailedShipments", route.get("FailedShipments"))));
        }
        return headers;
    }

    /** Routes that still have stops pending or arrived, with the shipment numbers of those stops. */
    private JSONArray openRoutes(JSONObject contractor) {
        JSONArray open = new JSONArray();
        for (Object r : routes(contractor)) {
            JSONObject route = (JSONObject) r;
            JSONArray jobs = new JSONArray();
            for (Object s : (JSONArray) route.get("Stops")) {
                JSONObject stop = (JSONObject) s;
                if (stop.get("Status").equals("Pending") || stop.get("Status").equals("Arrived")) {
                    jobs.add(object("JobNumber", find((JSONArray) route.get("Shipments"), "PKey", num(stop.get("ShipmentPKey"))).get("Number")));
                }
            }
            if (!jobs.isEmpty()) {
                open.add(resolveDates(object("RouteID", route.get("Id"), "Start", route.get("Start"), "End", route.get("End"), "OpenJobs", jobs)));
            }
        }
        return open;
    }

    /** The stop with this key on one of the contractor's routes; a 404 if there is none. */
    private static JSONObject stop(JSONObject contractor, long stopPKey) {
        for (Object r : routes(contractor)) {
            JSONObject stop = find((JSONArray) ((JSONObject) r).get("Stops"), "PKey", stopPKey);
            if (stop != null) {
                return stop;
            }
        }
        throw new Refused(404, "No stop " + stopPKey);
    }

    private static JSONObject shipmentOf(JSONObject contractor, JSONObject stop) {
        for (Object r : routes(contractor)) {
            JSONObject shipment = find((JSONArray) ((JSONObject) r).get("Shipments"), "PKey", num(stop.get("ShipmentPKey")));
            if (shipment != null) {
                return shipment;
            }
        }
        throw new Refused(404, "No shipment " + stop.get("ShipmentPKey"));
    }

    private static JSONObject item(JSONObject contractor, long itemPKey) {
        for (Object r : routes(contractor)) {
            for (Object s : (JSONArray) ((JSONObject) r).get("Shipments")) {
                JSONObject item = find((JSONArray) ((JSONObject) s).get("Items"), "PKey", itemPKey);
                if (item != null) {
                    return item;
                }
            }
        }
        throw new Refused(404, "No item " + itemPKey);
    }

    /** Manual paths in the seed are relative to this server; the app downloads a manual by its absolute URL. */
    private JSONObject withManualUrls(JSONObject route) {
        for (Object s : (JSONArray) route.get("Shipments")) {
            absoluteManualPaths((JSONObject) s);
            for (Object i : listIn((JSONObject) s, "Items")) {
                absoluteManualPaths((JSONObject) i);
            }
        }
        return route;
    }

    private void absoluteManualPaths(JSONObject owner) {
        if (owner.get("InstructionsManual") instanceof JSONArray) {
            for (Object m : (JSONArray) owner.get("InstructionsManual")) {
                JSONObject manual = (JSONObject) m;
                if (!str(manual.get("Path")).startsWith("http")) {
                    manual.put("Path", baseUrl + manual.get("Path"));
                }
            }
        }
    }

    private static String jobStatus(JSONObject stop, String stopStatus) {
        JSONObject flow = find((JSONArray) stop.get("StatusFlow"), "StopStatus", stopStatus);
        return flow == null ? "" : str(flow.get("JobStatus"));
    }

    private static boolean isClosed(JSONObject stop) {
        return stop.get("Status").equals("Completed") || stop.get("Status").equals("Attempted");
    }

    // ---- Direct calls on stops and items

    private Reply precallHistory(JSONObject contractor, JSONArray body) {
        JSONArray precalls = new JSONArray();
        for (Object entry : body) {
            JSONObject stop = stop(contractor, num(((JSONObject) entry).get("PKey")));
            precalls.addAll((JSONArray) resolveDates(listIn(stop, "PrecallHistory")));
        }
        return ok(object("Precalls", precalls));
    }

    private Reply addItem(JSONObject contractor, JSONObject body) {
        JSONObject stop = stop(contractor, num(body.get("StopPKey")));
        long itemPKey = nextKey++;
        JSONObject item = object("PKey", itemPKey, "BarCode", body.get("TrackingNumber"), "Description", body.get("Description"),
                "MasterBarCode", "", "Quantity", 1L, "RequiresAssembly", false,
                "StockKeepingUnit", ((JSONObject) lookup().get("Settings")).get("SkuForAddItem"),
                "TrackingNumber", body.get("TrackingNumber"), "ModelNumber", body.get("ModelNumber"));
        if (body.get("ItemDimension") != null) {
            item.put("Dimensions", body.get("ItemDimension"));
        }
        listIn(shipmentOf(contractor, stop), "Items").add(item);
        JSONObject answer = result(true, "Item added");
        answer.put("ItemPKey", itemPKey);
        return ok(answer);
    }

    // ---- Queued uploads. Each answers with the keys it took, so the app can mark them processed.

    private Reply stopTransitions(JSONObject contractor, JSONArray body) {
        JSONArray stopPKeys = new JSONArray();
        for (Object e : body) {
            JSONObject entry = (JSONObject) e;
            JSONObject stop = stop(contractor, num(entry.get("StopPKey")));
            listIn(recordFor(stopRecords, stop.get("PKey")), "GeofenceTransitions").add(object("EnteredAt", fromTicks(entry.get("GeofenceEnteredAt")),
                    "ExitedAt", fromTicks(entry.get("GeofenceExitedAt")), "Timestamp", fromTicks(entry.get("Timestamp"))));
            stopPKeys.add(stop.get("PKey"));
        }
        return withList(result(true, ""), "StopPKeys", stopPKeys);
    }

    private Reply arrive(JSONObject contractor, JSONArray body) {
        JSONArray stopPKeys = new JSONArray();
        for (Object e : body) {
            JSONObject entry = (JSONObject) e;
            JSONObject stop = stop(contractor, num(entry.get("StopPKey")));
            if (stop.get("Status").equals("Pending")) {
                stop.put("Status", "Arrived");
                String shipmentStatus = str(entry.get("ShipmentStatus"));
                shipmentOf(contractor, stop).put("StatusCode", shipmentStatus.isEmpty() ? jobStatus(stop, "Arrived") : shipmentStatus);
            }
            recordFor(stopRecords, stop.get("PKey")).put("Arrival", object("Time", fromTicks(entry.get("Timestamp")),
                    "Mode", entry.get("ArrivalMode"), "Latitude", entry.get("Latitude"), "Longitude", entry.get("Longitude")));
            stopPKeys.add(stop.get("PKey"));
        }
        return withList(result(true, ""), "StopPKeys", stopPKeys);
    }

    private Reply complete(JSONObject contractor, JSONArray body) {
        JSONArray stopPKeys = new JSONArray();
        for (Object e : body) {
            JSONObject entry = (JSONObject) e;
            JSONObject stop = stop(contractor, num(entry.get("StopPKey")));
            if (!isClosed(stop)) {
                stop.put("Status", "Completed");
                String shipmentStatus = str(entry.get("ShipmentStatus"));
                shipmentOf(contractor, stop).put("StatusCode", shipmentStatus.isEmpty() ? jobStatus(stop, "Completed") : shipmentStatus);
                stop.put("ProofOfDelivery", str(entry.get("ProofOfDelivery")));
                stop.put("DepartureTime", fromTicks(entry.get("Timestamp")));
                if (entry.containsKey("NotificationEmailIds")) {
                    stop.put("NotificationEmailIds", str(entry.get("NotificationEmailIds")));
                }
                for (Object a : listIn(entry, "AccesorialList")) {
                    JSONObject used = (JSONObject) a;
                    JSONObject assigned = find(listIn(stop, "AssignedAccessorialTypes"), "AccessorialPkey", num(used.get("AccessorialPkey")));
                    if (assigned == null) {
                        assigned = object("AccessorialPkey", num(used.get("AccessorialPkey")), "CanAdd", true, "CanView", true, "CanEdit", true);
                        listIn(stop, "AssignedAccessorialTypes").add(assigned);
                    }
                    assigned.put("Availedquantity", num(used.get("Quantity")));
                }
            }
            recordFor(stopRecords, stop.get("PKey")).put("Completion", object("Time", fromTicks(entry.get("Timestamp")),
                    "Mode", entry.get("CompletionMode"), "SurveyCallTypeId", entry.get("SurveyCallTypeId"), "CheckoutBarcode", entry.get("CheckoutBarcode")));
            stopPKeys.add(stop.get("PKey"));
        }
        return withList(result(true, ""), "StopPKeys", stopPKeys);
    }

    private Reply attempt(JSONObject contractor, JSONArray body) {
        JSONArray tokensOut = new JSONArray();
        for (Object e : body) {
            JSONObject entry = (JSONObject) e;
            JSONObject stop = stop(contractor, num(entry.get("StopPKey")));
            if (!isClosed(stop)) {
                stop.put("Status", "Attempted");
                shipmentOf(contractor, stop).put("StatusCode", jobStatus(stop, "Attempted"));
                stop.put("DepartureTime", fromTicks(entry.get("Timestamp")));
            }
            long exceptionPKey = addStopException(stop, entry, entry.get("Timestamp"));
            tokensOut.add(object("Token", str(entry.get("Token")), "ExceptionPKey", exceptionPKey));
        }
        return withList(result(true, ""), "ExceptionTokens", tokensOut);
    }

    private Reply stopExceptions(JSONObject contractor, JSONArray body) {
        JSONArray tokensOut = new JSONArray();
        for (Object e : body) {
            JSONObject entry = (JSONObject) e;
            long exceptionPKey = addStopException(stop(contractor, num(entry.get("StopPKey"))), entry, entry.get("AddedOn"));
            tokensOut.add(object("Token", str(entry.get("Token")), "ExceptionPKey", exceptionPKey));
        }
        return withList(result(true, ""), "ExceptionTokens", tokensOut);
    }

    private long addStopException(JSONObject stop, JSONObject entry, Object ticks) {
        long exceptionPKey = nextKey++;
        listIn(stop, "Exceptions").add(object("ExceptionTypePKey", num(entry.get("ExceptionTypePKey")),
                "AddedOn", fromTicks(ticks), "LocationId", str(entry.get("LocationId"))));
        exceptions.put(exceptionPKey, object("StopPKey", stop.get("PKey"), "ExceptionTypePKey", num(entry.get("ExceptionTypePKey"))));
        return exceptionPKey;
    }

    private Reply exceptionImages(JSONObject body) {
        JSONArray exceptionPKeys = new JSONArray();
        for (Object k : listIn(body, "ExceptionPKeys")) {
            JSONObject exception = exceptions.get(num(k));
            if (exception != null) {
                listIn(exception, "Images").add(body.get("ImageFile"));
                exceptionPKeys.add(num(k));
            }
        }
        return withList(result(!exceptionPKeys.isEmpty(), exceptionPKeys.isEmpty() ? "Unknown exceptions" : ""), "ExceptionPKeys", exceptionPKeys);
    }

    /** Notes and service answers: kept per stop, answered with the tokens they carried. */
    private Reply stopLists(JSONObject contractor, JSONArray body, String listName) {
        JSONArray tokensOut = new JSONArray();
        for (Object e : body) {
            JSONObject entry = (JSONObject) e;
            JSONObject stop = stop(contractor, num(entry.get("StopPKey")));
            listIn(recordFor(stopRecords, stop.get("PKey")), listName).add(entry);
            tokensOut.add(num(entry.get("Token")));
        }
        return withList(result(true, ""), "Tokens", tokensOut);
    }

    private Reply estimatedTimes(JSONObject contractor, JSONArray body) {
        JSONArray stopPKeys = new JSONArray();
        for (Object e : body) {
            JSONObject entry = (JSONObject) e;
            JSONObject stop = stop(contractor, num(entry.get("StopPKey")));
            JSONObject times = (JSONObject) stop.get("EstimatedTimeInfo");
            times.put("EstimatedTimeOfArrival", fromTicks(entry.get("EstimatedTimeOfArrival")));
            times.put("EstimatedTimeOfDeparture", fromTicks(entry.get("EstimatedTimeOfDeparture")));
            stopPKeys.add(stop.get("PKey"));
        }
        return withList(result(true, ""), "StopPKeys", stopPKeys);
    }

    /** En-route pre-call: recorded as made for the stop's current ETA. */
    private Reply enRoutePrecall(JSONObject contractor, JSONArray body) {
        JSONArray stopPKeys = new JSONArray();
        for (Object e : body) {
            JSONObject entry = (JSONObject) e;
            JSONObject stop = stop(contractor, num(entry.get("StopPKey")));
            JSONObject times = (JSONObject) stop.get("EstimatedTimeInfo");
            times.put("CallingWindowIntervalStart", num(entry.get("CallingWindowIntervalStart")));
            times.put("CallingWindowIntervalEnd", num(entry.get("CallingWindowIntervalEnd")));
            times.put("LastEnRoutePreCallMadeForEta", times.get("EstimatedTimeOfArrival"));
            stop.put("PreCallStatus", "Succeeded");
            listIn(stop, "PrecallHistory").add(object("Type", "EnRoute", "Message", "Customer told the driver arrives in "
                    + entry.get("CallingWindowIntervalStart") + "-" + entry.get("CallingWindowIntervalEnd") + " minutes",
                    "Updated", format(new Date()), "Result", "Succeeded", "StopPKey", stop.get("PKey")));
            stopPKeys.add(stop.get("PKey"));
        }
        return withList(result(true, ""), "StopPKeys", stopPKeys);
    }

    private Reply manualPrecall(JSONObject contractor, JSONObject body) {
        JSONObject stop = stop(contractor, num(body.get("StopPKey")));
        stop.put("PreCallStatus", "Succeeded");
        listIn(stop, "PrecallHistory").add(object("Type", "Manual", "Message", "Driver called " + str(body.get("CustomerName")),
                "Updated", fromTicks(body.get("CreatedOn")), "Result", "Succeeded", "StopPKey", stop.get("PKey")));
        JSONArray stopPKeys = new JSONArray();
        stopPKeys.add(stop.get("PKey"));
        return withList(result(true, ""), "StopPKeys", stopPKeys);
    }

    private Reply customerSignature(JSONObject contractor, JSONObject body) {
        JSONArray stopPKeys = new JSONArray();
        for (Object k : listIn(body, "StopPKey")) {
            JSONObject stop = stop(contractor, num(k));
            recordFor(stopRecords, stop.get("PKey")).put("CustomerSignature", body.get("ImageFile"));
            stopPKeys.add(stop.get("PKey"));
        }
        return withList(result(true, ""), "StopPKeys", stopPKeys);
    }

    private JSONObject addItemCondition(JSONObject contractor, JSONObject entry, String locationId) {
        JSONObject item = item(contractor, num(entry.get("ItemPKey")));
        long conditionPKey = nextKey++;
        JSONArray sets = new JSONArray();
        for (Object s : listIn(entry, "LocationCodes")) {
            JSONArray codes = new JSONArray();
            for (Object code : (JSONArray) s) {
                JSONObject known = find((JSONArray) lookup().get("ConditionLocationCodes"), "PKey", num(code));
                codes.add(object("Description", known == null ? String.valueOf(code) : known.get("Description")));
            }
            sets.add(object("ConditionLocationCodes", codes));
        }
        listIn(item, "ItemConditions").add(object("PKey", conditionPKey, "LocationId", locationId,
                "ExceptionTypePKey", num(entry.get("ExceptionTypePKey")), "AddedOn", fromTicks(entry.get("AddedOn")),
                "ConditionLocationCodeSets", sets));
        JSONObject condition = object("PKey", conditionPKey, "ItemPKey", item.get("PKey"), "Quantity", entry.get("Quantity"), "RANumber", entry.get("RANumber"));
        conditions.put(conditionPKey, condition);
        return condition;
    }

    private Reply itemConditions(JSONObject contractor, JSONArray body) {
        JSONArray pairs = new JSONArray();
        for (Object e : body) {
            JSONObject entry = (JSONObject) e;
            JSONObject condition = addItemCondition(contractor, entry, str(entry.get("LocationId")));
            pairs.add(object("Key", str(entry.get("Token")), "Value", condition.get("PKey")));
        }
        return withList(result(true, ""), "ConditionPKeys", pairs);
    }

    /** Returned (rejected) items: each becomes an item condition; the item is marked rejected. */
    private Reply returns(JSONObject contractor, JSONArray body) {
        JSONArray tokensOut = new JSONArray();
        for (Object e : body) {
            JSONObject stopEntry = (JSONObject) e;
            stop(contractor, num(stopEntry.get("StopPKey")));
            for (Object i : listIn(stopEntry, "Items")) {
                JSONObject entry = (JSONObject) i;
                JSONObject condition = addItemCondition(contractor, entry, str(stopEntry.get("LocationId")));
                listIn(recordFor(itemRecords, condition.get("ItemPKey")), "Statuses").add(object("Status", "Rejected",
                        "Timestamp", fromTicks(entry.get("AddedOn")), "StopPKey", stopEntry.get("StopPKey")));
                tokensOut.add(object("Token", str(entry.get("Token")), "ExceptionPKey", condition.get("PKey")));
            }
        }
        return withList(result(true, ""), "ExceptionTokens", tokensOut);
    }

    private Reply trackingNumbers(JSONObject contractor, JSONArray body) {
        JSONArray itemPKeys = new JSONArray();
        for (Object e : body) {
            JSONObject entry = (JSONObject) e;
            JSONObject item = item(contractor, num(entry.get("ItemPKey")));
            item.put("TrackingNumber", str(entry.get("TrackingNumber")));
            itemPKeys.add(item.get("PKey"));
        }
        return withList(result(true, ""), "ItemPKeys", itemPKeys);
    }

    private Reply itemDimensions(JSONObject contractor, JSONArray body) {
        JSONArray itemPKeys = new JSONArray();
        for (Object e : body) {
            for (Object d : listIn((JSONObject) e, "AllItemDimensionData")) {
                JSONObject entry = (JSONObject) d;
                JSONObject item = item(contractor, num(entry.get("ItemPKey")));
                item.put("Dimensions", object("Length", num(entry.get("Length")), "Width", num(entry.get("Width")),
                        "Height", num(entry.get("Height")), "Weight", num(entry.get("Weight"))));
                itemPKeys.add(item.get("PKey"));
            }
        }
        return withList(result(true, ""), "ItemPKeys", itemPKeys);
    }

    private Reply itemStatuses(JSONObject contractor, JSONArray body) {
        JSONArray itemPKeys = new JSONArray();
        for (Object e : body) {
            JSONObject stopEntry = (JSONObject) e;
            for (Object i : listIn(stopEntry, "Items")) {
                JSONObject entry = (JSONObject) i;
                JSONObject item = item(contractor, num(entry.get("ItemPKey")));
                listIn(recordFor(itemRecords, item.get("PKey")), "Statuses").add(object("Status", entry.get("Status"),
                        "Timestamp", fromTicks(entry.get("Timestamp")), "SerialNumber", entry.get("SerialNumber"), "StopPKey", stopEntry.get("StopPKey")));
                itemPKeys.add(item.get("PKey"));
            }
        }
        return withList(result(true, ""), "ItemPKeys", itemPKeys);
    }

    /** Created pallets put their items on the pallet; unpacked ones take all items off it. */
    private Reply pallets(JSONObject contractor, long stopPKey, boolean create, JSONArray body) {
        JSONObject shipment = shipmentOf(contractor, stop(contractor, stopPKey));
        JSONArray used = listIn(shipment, "UsedPallets");
        JSONArray palletIds = new JSONArray();
        for (Object e : body) {
            JSONObject entry = (JSONObject) e;
            String palletId = str(entry.get("PalletId"));
            if (create) {
                for (Object k : listIn(entry, "ItemPKeys")) {
                    item(contractor, num(k)).put("PalletId", palletId);
                }
                if (!used.contains(palletId)) {
                    used.add(palletId);
                }
            } else {
                for (Object i : listIn(shipment, "Items")) {
                    if (palletId.equals(((JSONObject) i).get("PalletId"))) {
                        ((JSONObject) i).put("PalletId", null);
                    }
                }
                used.remove(palletId);
            }
            palletIds.add(palletId);
        }
        return withList(result(true, ""), "PalletIds", palletIds);
    }

    private Reply checklistAnswers(JSONObject contractor, JSONArray body, String answeredBy) {
        JSONArray checklistPKeys = new JSONArray();
        for (Object e : body) {
            JSONObject entry = (JSONObject) e;
            JSONObject stop = stop(contractor, num(entry.get("StopPKey")));
            JSONObject answers = objectIn(recordFor(stopRecords, stop.get("PKey")), "Checklists");
            answers.put(String.valueOf(num(entry.get("ChecklistItemPKey"))), object("AnsweredBy", answeredBy,
                    "SelectedValue", entry.get("SelectedValue"), "Notes", entry.get("Notes"), "Timestamp", fromTicks(entry.get("Timestamp"))));
            checklistPKeys.add(num(entry.get("ChecklistItemPKey")));
        }
        return withList(result(true, ""), "ChecklistItemPKey", checklistPKeys);
    }

    private Reply checklistFile(JSONObject contractor, JSONObject body, String kind) {
        JSONObject stop = stop(contractor, num(body.get("StopPKey")));
        JSONObject answers = objectIn(recordFor(stopRecords, stop.get("PKey")), "Checklists");
        objectIn(answers, String.valueOf(num(body.get("ChecklistItemPKey")))).put(kind, body.get("ImageFile"));
        return ok(result(true, ""));
    }

    // ---- Issue tracker (JIRA REST v2 shape) under /jira/

    private Reply issueTracker(boolean post, String[] p, byte[] rawBody, Headers headers) throws Exception {
        JSONObject tracker = (JSONObject) data.get("IssueTracker");
        if (tracker == null || !("Basic " + tracker.get("AuthToken")).equals(headers.getFirst("authorization"))) {
            // Every refusal under /jira/ answers with IsSucceed and Message, not with the
            // errorMessages and errors body that JIRA returns.
            throw new Refused(401, "Issue tracker: not authorized");
        }
        String path = String.join("/", p);
        if (post && path.equals("jira/rest/api/2/issue")) {
            JSONObject body = (JSONObject) new JSONParser().parse(new String(rawBody, StandardCharsets.UTF_8));
            // JIRA answers 400 when project, issuetype or summary is missing. Here no field is
            // checked: a missing project falls back to the tracker's ProjectKey, and a missing
            // fields object ends in the generic 400.
            JSONObject project = (JSONObject) ((JSONObject) body.get("fields")).get("project");
            // Key numbers here count all issues of every project together, while JIRA numbers each
            // project's issues separately.
            String id = String.valueOf(10000 + issues.size() + 1);
            String key = str(project == null ? tracker.get("ProjectKey") : project.get("key")) + "-" + (issues.size() + 1);
            String self = baseUrl + "jira/rest/api/2/issue/" + id;
            issues.put(key, object("id", id, "key", key, "self", self, "fields", body.get("fields"), "attachments", new JSONArray()));
            upload = body;
            return new Reply(201, object("id", id, "key", key, "self", self));
        }
        // JIRA refuses attachment uploads without the X-Atlassian-Token: no-check header; this
        // handler never reads it.
        if (post && p.length == 7 && path.startsWith("jira/rest/api/2/issue/") && p[6].equals("attachments")) {
            JSONObject issue = issues.get(p[5]);
            if (issue == null) {
                throw new Refused(404, "Issue does not exist: " + p[5]);
            }
            JSONArray added = new JSONArray();
            for (Map.Entry<String, byte[]> file : multipartFiles(headers.getFirst("Content-Type"), rawBody).entrySet()) {
                String saved = saveFile(file.getKey(), file.getValue());
                // In JIRA, content is a URL to download the attachment and the entry also has
                // self, author, created and mimeType. Here content is a path on this machine, and
                // only id, filename and size are set besides it.
                JSONObject attachment = object("id", String.valueOf(nextKey++), "filename", file.getKey(), "size", (long) file.getValue().length, "content", saved);
                listIn(issue, "attachments").add(attachment);
                added.add(attachment);
            }
            upload = added;
            return ok(added);
        }
        throw new Refused(404, "Unknown issue tracker call " + path);
    }

    /** The parts of a multipart/form-data body that carry a file, by file name. */
    private static Map<String, byte[]> multipartFiles(String contentType, byte[] body) {
        Map<String, byte[]> files = new HashMap<>();
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (!boundary.find()) {
            throw new Refused(400, "No multipart boundary");
        }
        byte[] delimiter = ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, delimiter, headersStart);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String partHeaders = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(partHeaders);
            if (fileName.find()) {
                byte[] content = new byte[Math.max(0, next - 2 - (headersEnd + 4))];
                System.arraycopy(body, headersEnd + 4, content, 0, content.length);
                files.put(fileName.group(1), content);
            }
            start = next;
        }
        return files;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---- JSON helpers

    private static Reply ok(Object body) {
        return new Reply(200, body);
    }

    private static JSONObject result(boolean succeeded, String message) {
        return object("IsSucceed", succeeded, "Message", message);
    }

    private static Reply withList(JSONObject answer, String key, JSONArray list) {
        answer.put(key, list);
        return ok(answer);
    }

    private static JSONObject object(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            object.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return object;
    }

    private static JSONObject recordFor(Map records, Object key) {
        Object k = key instanceof Number ? (Object) ((Number) key).longValue() : key;
        JSONObject record = (JSONObject) records.get(k);
        if (record == null) {
            record = new JSONObject();
            records.put(k, record);
        }
        return record;
    }

    /** The array under this key, created empty when missing. */
    private static JSONArray listIn(JSONObject object, String key) {
        if (!(object.get(key) instanceof JSONArray)) {
            object.put(key, new JSONArray());
        }
        return (JSONArray) object.get(key);
    }

    private static JSONObject objectIn(JSONObject object, String key) {
        if (!(object.get(key) instanceof JSONObject)) {
            object.put(key, new JSONObject());
        }
        return (JSONObject) object.get(key);
    }

    /** The first object of the list whose key equals the value (numbers compared as longs). */
    private static JSONObject find(JSONArray list, String key, Object value) {
        if (list != null) {
            for (Object o : list) {
                Object v = ((JSONObject) o).get(key);
                if (v != null && (value instanceof Long ? v instanceof Number && ((Number) v).longValue() == (Long) value : v.equals(value))) {
                    return (JSONObject) o;
                }
            }
        }
        return null;
    }

    /** A whole number sent as a JSON number or as text. */
    private static long num(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value == null) {
            throw new Refused(400, "A number is missing");
        }
        return Long.parseLong(value.toString().trim());
    }

    private static String str(Object value) {
        return value == null ? "" : value.toString();
    }

    /** Highest number under any key ending in "PKey"/"Pkey" in the seed, so new keys never clash. */
    private static long highestKey(Object node) {
        long highest = 0;
        if (node instanceof JSONObject) {
            for (Object e : ((JSONObject) node).entrySet()) {
                Map.Entry entry = (Map.Entry) e;
                if (entry.getKey().toString().toLowerCase().endsWith("pkey") && entry.getValue() instanceof Number) {
                    highest = Math.max(highest, ((Number) entry.getValue()).longValue());
                }
                highest = Math.max(highest, highestKey(entry.getValue()));
            }
        } else if (node instanceof JSONArray) {
            for (Object o : (JSONArray) node) {
                highest = Math.max(highest, highestKey(o));
            }
        }
        return highest;
    }

    // ---- Dates

    private static String format(Date date) {
        return new SimpleDateFormat(DATE_FORMAT).format(date);
    }

    /** .NET ticks (as the app sends them) to the app's date text; 0 or missing gives null. */
    private static String fromTicks(Object ticks) {
        if (ticks == null || str(ticks).isEmpty() || num(ticks) <= 0) {
            return null;
        }
        return format(new Date((num(ticks) - TICKS_AT_UNIX_EPOCH) / 10000));
    }

    /** A copy of the JSON with every "+Nd HH:mm" text replaced by that date and time. */
    private Object resolveDates(Object node) {
        return mapLeaves(node, this::resolveDate);
    }

    private Object resolveDate(Object node) {
        if (node instanceof String && RELATIVE_MINUTES.matcher((String) node).matches()) {
            return format(new Date(startedAt + Long.parseLong(((String) node).replace("+", "").replace("m", "")) * 60000));
        }
        if (node instanceof String) {
            Matcher relative = RELATIVE_DATE.matcher((String) node);
            if (relative.matches()) {
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.DAY_OF_MONTH, Integer.parseInt(relative.group(1).replace("+", "")));
                calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(relative.group(2)));
                calendar.set(Calendar.MINUTE, Integer.parseInt(relative.group(3)));
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                return format(calendar.getTime());
            }
        }
        return node;
    }
}
