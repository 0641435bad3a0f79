/*
 * Every request under /mobile/ goes through handle. It parses the JSON body, taking an empty
 * object when the body is blank, and copies a userId query parameter into it. The reply wraps
 * either answer's data or the error message, always with HTTP status 200. answer picks the
 * endpoint by path, and every endpoint but login looks the user up first, so an unknown id becomes
 * an error reply. Punch ids follow the list's size, and each read sorts a user's punches by time.
 * summary pairs every in with the next out, so 09:00 in and 18:00 out give totalHours 9:00. Users
 * are read once at construction; punches and locations only grow until stop.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * Stand-in for the attendance server, which these machines don't have: the seven endpoints the app calls,
 * written from the app's callers, on the JDK's HTTP server. Users come from users.txt beside this file
 * (read from the project's root); punches and shared locations are kept in memory while it runs.
 * On its own: java -cp target/test-classes:GSON_JAR server.AttendanceServer [port]
 */
public class AttendanceServer {
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-M-d");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm");

    record User(long id, String inputId, String password, String name, long managerId) {
    }

    public record Punch(long id, long userId, LocalDateTime time, int type, double lat, double lng) {
    }

    private final List<User> users = new ArrayList<>();
    public final List<Punch> punches = new CopyOnWriteArrayList<>();
    public final List<JsonObject> locations = new CopyOnWriteArrayList<>();
    private final HttpServer http;

    public AttendanceServer(int port) throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs/host/server/users.txt"))) {
            if (!line.startsWith("#") && !line.isBlank()) {
                String[] f = line.split("\t");
                users.add(new User(Long.parseLong(f[0]), f[1], f[2], f[3], Long.parseLong(f[4])));
            }
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/mobile/", this::handle);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        AttendanceServer server = new AttendanceServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Attendance server stand-in on " + server.url());
    }

    /* Every answer: {isError: false, data} or {isError: true, msg}. */
    private void handle(HttpExchange exchange) throws IOException {
        JsonObject answer = new JsonObject();
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonElement request = body.isBlank() ? new JsonObject() : JsonParser.parseString(body);
            String query = exchange.getRequestURI().getQuery();
            if (query != null && query.startsWith("userId=")) {
                request.getAsJsonObject().addProperty("userId", query.substring(7));
            }
            answer.add("data", answer(exchange.getRequestURI().getPath(), request));
            answer.addProperty("isError", false);
        } catch (RuntimeException e) {
            answer = new JsonObject();
            answer.addProperty("isError", true);
            answer.addProperty("msg", e instanceof IllegalArgumentException ? e.getMessage() : "Bad request: " + e);
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonElement answer(String path, JsonElement request) {
        if (path.equals("/mobile/addAttendance/v1")) {
            for (JsonElement element : request.getAsJsonArray()) {
                JsonObject punch = element.getAsJsonObject();
                punches.add(new Punch(punches.size() + 1, user(punch.get("userId").getAsLong()).id(),
                        LocalDateTime.parse(punch.get("time").getAsString(), TIME), punch.get("type").getAsInt(),
                        punch.get("lat").getAsDouble(), punch.get("lng").getAsDouble()));
            }
            return new JsonPrimitive(request.getAsJsonArray().size());
        }
        JsonObject in = request.getAsJsonObject();
        switch (path) {
            case "/mobile/login/v1":
                for (User user : users) {
                    if (user.inputId().equals(in.get("inputId").getAsString()) && user.password().equals(in.get("password").getAsString())) {
                        JsonObject data = new JsonObject();
                        data.addProperty("userId", user.id());
                        return data;
                    }
                }
                throw new IllegalArgumentException("Invalid Input Id or Password");
            case "/mobile/lastAttendance/v1": {
                List<Punch> own = punchesOf(user(in.get("userId").getAsLong()).id(), null);
                JsonObject data = new JsonObject();
                // with no punch yet the next one is "in", as after an "out"
                data.addProperty("TYPE", own.isEmpty() ? 1 : own.get(own.size() - 1).type());
                return data;
            }
            case "/mobile/addLocation/v1":
                user(in.get("userId").getAsLong());
                locations.add(in);
                return new JsonObject();
            case "/mobile/attendanceFetch/v1": {
                long userId = user(in.get("userId").getAsLong()).id();
                String start = in.get("startDate").getAsString();
                String end = in.get("endDate").getAsString();
                Map<LocalDate, List<Punch>> days = new TreeMap<>(Comparator.reverseOrder());
                days.putAll(punchesOf(userId, null).stream().filter(p -> start.isEmpty() || !p.time().toLocalDate().isBefore(LocalDate.parse(start, DAY)))
                        .filter(p -> end.isEmpty() || !p.time().toLocalDate().isAfter(LocalDate.parse(end, DAY)))
                        .collect(Collectors.groupingBy(p -> p.time().toLocalDate())));
                JsonArray data = new JsonArray();
                days.forEach((day, dayPunches) -> {
                    JsonObject row = summary(dayPunches);
                    row.addProperty("day", day.toString());
                    data.add(row);
                });
                return data;
            }
            case "/mobile/attendanceDetail/v1": {
                JsonArray data = new JsonArray();
                for (Punch punch : punchesOf(user(in.get("userId").getAsLong()).id(), LocalDate.parse(in.get("date").getAsString(), DAY))) {
                    JsonObject row = new JsonObject();
                    row.addProperty("TIME", punch.time().format(TIME));
                    data.add(row);
                }
                return data;
            }
            case "/mobile/employeeAttendances/v1": {
                long managerId = user(in.get("userId").getAsLong()).id();
                LocalDate date = LocalDate.parse(in.get("date").getAsString(), DAY);
                JsonArray data = new JsonArray();
                for (User user : users) {
                    if (user.managerId() != managerId) {
                        continue;
                    }
                    List<Punch> dayPunches = punchesOf(user.id(), date);
                    JsonObject row = dayPunches.isEmpty() ? new JsonObject() : summary(dayPunches);
                    row.addProperty("userId", user.id());
                    row.addProperty("name", user.name());
                    if (!dayPunches.isEmpty()) {
                        JsonArray attendance = new JsonArray();
                        for (Punch punch : dayPunches) {
                            JsonObject a = new JsonObject();
                            a.addProperty("ATTENDANCE_ID", punch.id());
                            a.addProperty("USER_ID", punch.userId());
                            a.addProperty("TYPE", punch.type());
                            a.addProperty("TIME", punch.time().format(TIME));
                            a.addProperty("LATITUDE", punch.lat());
                            a.addProperty("LONGITUDE", punch.lng());
                            attendance.add(a);
                        }
                        row.add("attendance", attendance);
                    }
                    data.add(row);
                }
                return data;
            }
            default:
                throw new IllegalArgumentException("No such service: " + path);
        }
    }

    private User user(long userId) {
        return users.stream().filter(u -> u.id() == userId).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown user " + userId));
    }

    /* A user's punches in time order, of one day or of all. */
    private List<Punch> punchesOf(long userId, LocalDate day) {
        return punches.stream().filter(p -> p.userId() == userId && (day == null || p.time().toLocalDate().equals(day)))
                .sorted(Comparator.comparing(Punch::time)).collect(Collectors.toList());
    }

    /* First in, last out ("0" when none) and the hours between each in and the out after it. */
    private static JsonObject summary(List<Punch> dayPunches) {
        String inTime = "0";
        String outTime = "0";
        Duration total = Duration.ZERO;
        LocalDateTime open = null;
        for (Punch punch : dayPunches) {
            if (punch.type() == 0) {
                if (inTime.equals("0")) {
                    inTime = punch.time().format(CLOCK);
                }
                if (open == null) {
                    open = punch.time();
                }
            } else {
                outTime = punch.time().format(CLOCK);
                if (open != null) {
                    total = total.plus(Duration.between(open, punch.time()));
                    open = null;
                }
            }
        }
        JsonObject row = new JsonObject();
        row.addProperty("inTime", inTime);
        row.addProperty("outTime", outTime);
        row.addProperty("totalHours", String.format("%d:%02d", total.toHours(), total.toMinutesPart()));
        return row;
    }
}
