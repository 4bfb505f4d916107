// A stand-in for the app's server (the real one can't be had), used by the tests and by the README's start command.
package com.brimerex.installs.server;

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

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers the app's requests (Search, Update, FileUpdater, RetrievePictures, RetrieveForms,
 * SubmitForms) on /app/service/mobile2 from an in-memory copy of a JSON data file, and serves the
 * uploaded photos at /files/&lt;name&gt;.
 */
public class InstallsServer {

    private static final String SERVICE_PATH = "/app/service/mobile2";
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("MM-dd-yyyy");
    /** The start of a window, "MM-dd-yyyy h:mm:ss a" in UTC. */
    private static final DateTimeFormatter WINDOW_START = DateTimeFormatter.ofPattern("MM-dd-yyyy h:mm:ss a", Locale.US);
    /** The app's timestamp, with its offset as "+05:00" or "+0500". */
    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss[XXX][XX]");
    /** How far from the given point a job may be to be near it. */
    private static final double NEAR_ME_KM = 25;
    private static final List<String> NO_EXCEPTION = Arrays.asList("no_issues", "skip", "accept", "equipment_returned");
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private final HttpServer http;
    private final ExecutorService executor;
    private final Path fileDir;
    private final JsonObject data;
    private final Map<String, JsonArray> submittedForms = new HashMap<>();
    private final Map<String, List<String>> updateFiles = new HashMap<>();
    private final Map<String, Integer> requestCounts = new HashMap<>();
    private int fileCounter;

    /** A file part of a multipart body. */
    private static final class Upload {
        final String filename;
        final byte[] bytes;

        Upload(String filename, byte[] bytes) {
            this.filename = filename;
            this.bytes = bytes;
        }
    }

    /** The fields and files of one request. */
    private static final class Params {
        final Map<String, String> fields = new LinkedHashMap<>();
        final List<Upload> files = new ArrayList<>();

        String get(String name) {
            String value = fields.get(name);
            return value == null ? "" : value;
        }
    }

    private InstallsServer(int port, String dataFile) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement job : data.getAsJsonArray("jobs")) {
            resolveDayOffsets(job.getAsJsonObject().getAsJsonObject("appointment"));
        }
        fileDir = Files.createTempDirectory("installs-server");
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "installs-server");
            thread.setDaemon(true);
            return thread;
        });
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
    }

    public static InstallsServer start(int port, String dataFile) {
        try {
            return new InstallsServer(port, dataFile);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start the server: " + e.getMessage(), e);
        }
    }

    /** Runs the server on the port and data file given until the process is killed. */
    public static void main(String[] args) {
        InstallsServer server = start(Integer.parseInt(args[0]), args[1]);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Serving " + server.endpoint());
        // The server's dispatcher thread is not a daemon, so the process keeps running.
    }

    public String endpoint() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + SERVICE_PATH;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        File[] files = fileDir.toFile().listFiles();
        if (files != null) {
            for (File file : files) file.delete();
        }
        fileDir.toFile().delete();
    }

    public synchronized JsonObject user(String usrObjGuid) {
        for (JsonElement user : data.getAsJsonArray("users")) {
            if (usrObjGuid.equals(text(user.getAsJsonObject(), "usr_obj_guid"))) return user.getAsJsonObject().deepCopy();
        }
        return null;
    }

    /** The live job: changes made to it are what the server answers from then on. */
    public synchronized JsonObject job(String ordObjGuid) {
        for (JsonElement job : data.getAsJsonArray("jobs")) {
            if (ordObjGuid.equals(text(job.getAsJsonObject(), "ord_obj_guid"))) return job.getAsJsonObject();
        }
        return null;
    }

    public synchronized JsonArray submittedForms(String ordObjGuid) {
        JsonArray forms = submittedForms.get(ordObjGuid);
        return forms == null ? new JsonArray() : forms;
    }

    public synchronized int requestCount(String requestName) {
        Integer count = requestCounts.get(requestName);
        return count == null ? 0 : count;
    }

    ////////////////////////////////////
    // Loading
    ////////////////////////////////////

    /** "+0", "-2", ... as the schedule date or the window's first token become that day, MM-dd-yyyy. */
    private static void resolveDayOffsets(JsonObject appointment) {
        if (appointment == null) return;
        String date = text(appointment, "schedule_date");
        if (isOffset(date)) appointment.addProperty("schedule_date", day(date));
        String window = text(appointment, "window");
        if (window != null) {
            String[] tokens = window.trim().split("\\s+", 2);
            if (tokens.length == 2 && isOffset(tokens[0])) appointment.addProperty("window", day(tokens[0]) + " " + tokens[1]);
        }
    }

    private static boolean isOffset(String value) {
        return value != null && value.matches("[+-]\\d+");
    }

    private static String day(String offset) {
        return LocalDate.now().plusDays(Integer.parseInt(offset.replace("+", ""))).format(DAY);
    }

    ////////////////////////////////////
    // HTTP
    ////////////////////////////////////

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals(SERVICE_PATH) || path.equals(SERVICE_PATH + "/")) {
                Params params = readParams(exchange);
                String answer;
                synchronized (this) {
                    answer = GSON.toJson(answer(params));
                }
                send(exchange, 200, "application/json", answer.getBytes(StandardCharsets.UTF_8));
            } else if (path.contains("/files/")) {
                File file = fileDir.resolve(path.substring(path.lastIndexOf("/files/") + 7)).normalize().toFile();
                if (file.getParentFile().equals(fileDir.toFile()) && file.isFile()) {
                    String type = URLConnection.guessContentTypeFromName(file.getName());
                    send(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file.toPath()));
                } else {
                    send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                }
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The query string's fields, then those of an x-www-form-urlencoded or multipart/form-data body. */
    private static Params readParams(HttpExchange exchange) throws IOException {
        Params params = new Params();
        parseUrlEncoded(exchange.getRequestURI().getRawQuery(), params);
        byte[] body = exchange.getRequestBody().readAllBytes();
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType == null || body.length == 0) return params;
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (contentType.toLowerCase().startsWith("multipart/form-data") && boundary.find()) {
            parseMultipart(body, boundary.group(1), params);
        } else if (contentType.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
            parseUrlEncoded(new String(body, StandardCharsets.UTF_8), params);
        }
        return params;
    }

    private static void parseUrlEncoded(String text, Params params) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** Text parts become fields, parts with a filename become uploads. */
    private static void parseMultipart(byte[] body, String boundary, Params params) {
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(data, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < data.length && data[start] == '-' && data[start + 1] == '-') break;
            int headersEnd = indexOf(data, headerEnd, start);
            if (headersEnd < 0) break;
            int next = indexOf(data, delimiter, headersEnd + 4);
            if (next < 0) break;
            String headers = new String(data, start, headersEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(data, headersEnd + 4, next);
            String name = headerAttribute(headers, "name");
            String filename = headerAttribute(headers, "filename");
            if (filename != null) {
                params.files.add(new Upload(filename, content));
            } else if (name != null) {
                params.fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String headerAttribute(String headers, String attribute) {
        Matcher matcher = Pattern.compile(";\\s*" + attribute + "=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE).matcher(headers);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    ////////////////////////////////////
    // Requests (run while holding the server's lock)
    ////////////////////////////////////

    private JsonObject answer(Params params) throws IOException {
        String request = params.get("request");
        requestCounts.merge(request, 1, Integer::sum);
        switch (request) {
            case "Search":
                return search(params);
            case "Update":
                return update(params);
            case "FileUpdater":
                return fileUpdater(params);
            case "RetrievePictures":
                return retrievePictures(params);
            case "RetrieveForms":
                return retrieveForms(params);
            case "SubmitForms":
                return submitForms(params);
            default:
                return result(false, "Unknown request: " + request);
        }
    }

    private JsonObject search(Params params) {
        String installer = params.get("iog");
        String technician = params.get("tog");
        String bucket = params.get("bucket");
        LocalDate today = LocalDate.now();
        JsonArray found = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("jobs")) {
            JsonObject job = element.getAsJsonObject();
            if (!installer.equals(text(job, "inst_obj_guid"))) continue;
            if (!technician.isEmpty() && !technician.equals(text(job, "tech_obj_guid"))) continue;
            if (!bucket.isEmpty() && !inBucket(job, bucket, today, params)) continue;
            found.add(job);
        }
        JsonObject answer = result(true, "");
        answer.add("jobs", found);
        return answer;
    }

    private static boolean inBucket(JsonObject job, String bucket, LocalDate today, Params params) {
        LocalDate date = LocalDate.parse(text(job.getAsJsonObject("appointment"), "schedule_date"), DAY);
        switch (bucket) {
            case "today":
                return date.equals(today);
            case "tomorrow":
                return date.equals(today.plusDays(1));
            case "past_due":
                return date.isBefore(today);
            case "future":
                return date.isAfter(today.plusDays(1));
            case "near_me":
                JsonObject customer = job.getAsJsonObject("customer");
                return kilometres(Double.parseDouble(params.get("latitude")), Double.parseDouble(params.get("longitude")),
                        customer.get("latitude").getAsDouble(), customer.get("longitude").getAsDouble()) <= NEAR_ME_KM;
            case "late_alert":
                return date.equals(today) && !onSiteDone(job)
                        && !windowStart(job).isAfter(OffsetDateTime.parse(params.get("timestamp"), TIMESTAMP).toInstant());
            default:
                return categories(job).contains(bucket);
        }
    }

    /** The great-circle distance between two points. */
    private static double kilometres(double latitude1, double longitude1, double latitude2, double longitude2) {
        double a = Math.pow(Math.sin(Math.toRadians(latitude2 - latitude1) / 2), 2) + Math.cos(Math.toRadians(latitude1))
                * Math.cos(Math.toRadians(latitude2)) * Math.pow(Math.sin(Math.toRadians(longitude2 - longitude1) / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    /** Whether the job's OnSite step is behind it (or it has none). */
    private static boolean onSiteDone(JsonObject job) {
        List<JsonElement> order = job.getAsJsonArray("step_order").asList();
        int open = order.indexOf(job.getAsJsonObject("steps").get("current_open_step"));
        return open < 0 || open > order.indexOf(new JsonPrimitive("OnSite"));
    }

    private static Instant windowStart(JsonObject job) {
        String window = text(job.getAsJsonObject("appointment"), "window");
        return LocalDateTime.parse(window.split(" - ")[0].trim(), WINDOW_START).toInstant(ZoneOffset.UTC);
    }

    private JsonObject update(Params params) throws IOException {
        JsonObject job = job(params.get("oog"));
        if (job == null) return result(false, "No job with order " + params.get("oog"));
        for (Upload upload : params.files) {
            updateFiles.computeIfAbsent(params.get("oog"), k -> new ArrayList<>()).add(saveFile(params.get("oog"), upload));
        }
        JsonObject steps = job.getAsJsonObject("steps");
        String step = params.get("process_step");
        String status = params.get("status");
        String notes = params.get("notes");
        if (status.equals("note")) {
            steps.addProperty("current_step_notes", notes);
            return result(true, "");
        }
        JsonArray categories = job.getAsJsonArray("categories");
        if (step.equals("AcceptJob") && categories(job).contains("new_jobs")) {
            categories.remove(new JsonPrimitive("new_jobs"));
            if (status.equals("reject")) {
                job.getAsJsonObject("status").addProperty("status_name", "Rejected");
                job.getAsJsonObject("status").addProperty("comment_name", notes);
            }
            return result(true, "");
        }
        String open = text(steps, "current_open_step");
        if (open == null || !open.equals(step)) {
            return result(false, "Job " + text(job, "job_number") + " is not at step " + step + " (open step: " + open + ")");
        }
        JsonObject last = new JsonObject();
        last.addProperty("step", step);
        last.addProperty("status_reason", status);
        last.addProperty("exception", NO_EXCEPTION.contains(status) ? "no" : "yes");
        steps.add("last_completed_step", last);
        steps.addProperty("current_step_notes", notes);
        steps.addProperty("current_step_status", status);
        String newOpen = text(steps, "next_step");
        steps.addProperty("current_open_step", newOpen);
        steps.addProperty("next_step", stepAfter(job, newOpen));
        if (step.equals("EnRoute")) steps.addProperty("enroute_complete", true);
        return result(true, "");
    }

    /** The step that follows the given one in the job's step order, null at the end. */
    private static String stepAfter(JsonObject job, String step) {
        if (step == null) return null;
        JsonArray order = job.getAsJsonArray("step_order");
        for (int i = 0; i < order.size() - 1; i++) {
            if (order.get(i).getAsString().equals(step)) return order.get(i + 1).getAsString();
        }
        return null;
    }

    private JsonObject fileUpdater(Params params) throws IOException {
        String oog = params.get("oog");
        JsonObject job = job(oog);
        if (job == null) return result(false, "No job with order " + oog);
        if (params.files.isEmpty()) return result(false, "No file was sent");
        JsonElement categories = null;
        try {
            categories = JsonParser.parseString(params.get("fileCategoryArray"));
        } catch (RuntimeException e) {
            // The file still joins the job's photos when its category list can't be read.
        }
        for (int i = 0; i < params.files.size(); i++) {
            String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/files/" + saveFile(oog, params.files.get(i));
            JsonObject picture = requiredPicture(oog, requiredPictureId(categories, "file_" + (i + 1)));
            if (picture != null) {
                picture.addProperty("has_picture", true);
                picture.addProperty("url", url);
                picture.addProperty("thumbnail_url", url);
            } else {
                JsonObject photo = new JsonObject();
                photo.addProperty("thumbnail_url", url);
                photo.addProperty("url", url);
                jobPhotos(oog).add(photo);
            }
        }
        return result(true, "");
    }

    /**
     * The required_picture_id of the online format's entry for the file, or of the resend format's
     * (one object per file, in order) when it has one.
     */
    private static String requiredPictureId(JsonElement categories, String fileKey) {
        if (categories != null && categories.isJsonArray()) {
            int index = Integer.parseInt(fileKey.substring("file_".length())) - 1;
            JsonElement entry = index < categories.getAsJsonArray().size() ? categories.getAsJsonArray().get(index) : null;
            return entry != null && entry.isJsonObject() && entry.getAsJsonObject().has("required_picture_id")
                    ? entry.getAsJsonObject().get("required_picture_id").getAsString() : null;
        }
        if (categories == null || !categories.isJsonObject() || !categories.getAsJsonObject().has(fileKey)) return null;
        JsonElement entries = categories.getAsJsonObject().get(fileKey);
        if (!entries.isJsonArray()) return null;
        for (JsonElement entry : entries.getAsJsonArray()) {
            if (entry.isJsonObject() && entry.getAsJsonObject().has("required_picture_id")) {
                return entry.getAsJsonObject().get("required_picture_id").getAsString();
            }
        }
        return null;
    }

    /** The live required picture: changes made to it are what the server answers from then on. */
    public synchronized JsonObject requiredPicture(String oog, String id) {
        if (id == null || id.isEmpty()) return null;
        for (Map.Entry<String, JsonElement> heading : requiredPictures(oog).entrySet()) {
            for (JsonElement picture : heading.getValue().getAsJsonArray()) {
                if (id.equals(text(picture.getAsJsonObject(), "required_picture_id"))) return picture.getAsJsonObject();
            }
        }
        return null;
    }

    /** Writes the upload into the server's folder and returns the name it is served under. */
    private String saveFile(String oog, Upload upload) throws IOException {
        String name = (oog + "-" + (++fileCounter) + "-" + new File(upload.filename).getName()).replaceAll("[^A-Za-z0-9._-]", "_");
        Files.write(fileDir.resolve(name), upload.bytes);
        return name;
    }

    private JsonObject retrievePictures(Params params) {
        String oog = params.get("oog");
        JsonObject answer = new JsonObject();
        if (job(oog) == null) {
            answer.addProperty("success", "false");
            answer.addProperty("message", "No job with order " + oog);
            return answer;
        }
        answer.addProperty("success", "true");
        answer.add("RequiredPictures", requiredPictures(oog));
        answer.add("job_photos", jobPhotos(oog));
        return answer;
    }

    private JsonObject requiredPictures(String oog) {
        JsonObject all = data.getAsJsonObject("required_pictures");
        if (!all.has(oog)) all.add(oog, new JsonObject());
        return all.getAsJsonObject(oog);
    }

    private JsonArray jobPhotos(String oog) {
        JsonObject all = data.getAsJsonObject("job_photos");
        if (!all.has(oog)) all.add(oog, new JsonArray());
        return all.getAsJsonArray(oog);
    }

    private JsonObject retrieveForms(Params params) {
        String id = params.get("forms[0][id]");
        String version = params.get("forms[0][version]");
        JsonObject answer = new JsonObject();
        JsonArray forms = new JsonArray();
        for (JsonElement form : data.getAsJsonArray("forms")) {
            JsonObject candidate = form.getAsJsonObject();
            if (id.equals(text(candidate, "form_id")) && version.equals(text(candidate, "form_version"))) {
                JsonArray inner = new JsonArray();
                inner.add(candidate);
                forms.add(inner);
                break;
            }
        }
        answer.addProperty("success", forms.size() > 0);
        answer.add("forms", forms);
        return answer;
    }

    private JsonObject submitForms(Params params) {
        JsonArray submissions;
        try {
            submissions = JsonParser.parseString(params.get("forms")).getAsJsonArray();
        } catch (RuntimeException e) {
            return result(false, "The forms could not be read");
        }
        for (JsonElement submission : submissions) {
            String jobId = submission.isJsonObject() ? text(submission.getAsJsonObject(), "job_id") : null;
            if (jobId == null) return result(false, "A form submission has no job_id");
        }
        for (JsonElement submission : submissions) {
            submittedForms.computeIfAbsent(text(submission.getAsJsonObject(), "job_id"), k -> new JsonArray()).add(submission);
        }
        return result(true, "");
    }

    ////////////////////////////////////
    // Helpers
    ////////////////////////////////////

    private static JsonObject result(boolean success, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", success);
        answer.addProperty("message", message);
        return answer;
    }

    private static String text(JsonObject object, String member) {
        JsonElement value = object == null ? null : object.get(member);
        return value == null || value instanceof JsonNull ? null : value.getAsString();
    }

    private static List<String> categories(JsonObject job) {
        List<String> names = new ArrayList<>();
        JsonArray categories = job.getAsJsonArray("categories");
        if (categories != null) {
            for (JsonElement category : categories) names.add(category.getAsString());
        }
        return names;
    }
}
