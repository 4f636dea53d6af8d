/*
 * The site's replacement server (stubs/server): the forum site can't be had, so this small
 * server answers the calls the app makes, over plain HTTP with JSON, from data held in memory.
 * Only reference data (cities, categories) is seeded; everything else is made through the calls.
 * Mail and push (FCM) can't be had either: what the site would send is logged in mails and pushes.
 *
 *   java site.SiteServer [port]      (default: system property site.port, else 443; on 127.0.0.1)
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class SiteServer {

    public interface Handler {
        JSONObject handle(Req r) throws Exception;
    }

    /** A message the site would push through FCM to the device that registered the token. */
    public static class Push {
        public final int uid;
        public final String token;
        public final String json;

        Push(int uid, String token, String json) {
            this.uid = uid;
            this.token = token;
            this.json = json;
        }
    }

    private final HttpServer mServer;
    private final Map<String, Handler> mRoutes = new HashMap<>();
    /** stored files by their site path (uploads, avatars) */
    final Map<String, byte[]> files = Collections.synchronizedMap(new HashMap<>());
    /** what the site would have mailed: "to: text" */
    public final List<String> mails = Collections.synchronizedList(new ArrayList<>());
    public final List<Push> pushes = Collections.synchronizedList(new ArrayList<>());

    public Accounts accounts;
    public Forum forum;
    public Notes notes;
    public Users users;
    public Settings settings;
    public Profiles profiles;
    public ForumLists lists;
    public Pm pm;
    public Topics topics;
    private int mFileNo = 0;

    public SiteServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::serve);
        mServer.setExecutor(Executors.newCachedThreadPool());
        reset();
        for (String kind : new String[]{"img", "gif", "video", "audio", "record"}) {
            route("/api/action/upload_" + kind + ".php", r -> upload(r, kind));
        }
    }

    /** Forgets all data: back to the seeded reference data only. */
    public synchronized void reset() {
        files.clear();
        mails.clear();
        pushes.clear();
        accounts = new Accounts(this);
        forum = new Forum(this);
        notes = new Notes(this);
        users = new Users(this);
        settings = new Settings(this);
        new NewTopics(this);
        profiles = new Profiles(this);
        lists = new ForumLists(this);
        pm = new Pm(this);
        topics = new Topics(this);
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    public void route(String path, Handler handler) {
        mRoutes.put(path, handler);
    }

    public void mail(String to, String text) {
        String line = to + ": " + text;
        mails.add(line);
        System.out.println("[site mail] " + line);
    }

    /** The last mail sent to that address, or null. */
    public String lastMail(String to) {
        synchronized (mails) {
            for (int i = mails.size() - 1; i >= 0; i--) {
                if (mails.get(i).startsWith(to + ": ")) return mails.get(i).substring(to.length() + 2);
            }
        }
        return null;
    }

    /**
     * Queues an FCM data message ("data" = {"type":…,"data":…}) for a user's device; a user whose
     * app sent no token gets none.
     */
    public void push(int uid, String type, JSONObject data) {
        Account a = accounts.byUid.get(uid);
        if (a == null || a.pushToken == null) return;
        try {
            pushes.add(new Push(uid, a.pushToken, new JSONObject().put("type", type).put("data", data).toString()));
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static long sLastStamp = 0;

    /**
     * The time of a change in unix seconds, never the same twice: the lists' updates_for finds
     * every change made after the newest one a client has seen.
     */
    public static synchronized long stamp() {
        sLastStamp = Math.max(System.currentTimeMillis() / 1000, sLastStamp + 1);
        return sLastStamp;
    }

    static JSONObject ok() {
        return result("ok");
    }

    static JSONObject result(String result) {
        try {
            return new JSONObject().put("result", result);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONObject error(String text) {
        try {
            return result("error").put("text", text);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stores an uploaded file under a new name; the name goes back to the app. */
    private JSONObject upload(Req r, String kind) throws Exception {
        if (r.user == null) return error("Нужна авторизация");
        byte[] bytes = r.files.values().stream().findFirst().orElse(null);
        if (bytes == null || bytes.length == 0) return error("Файл не получен");
        String ext = kind.equals("img") ? (isPng(bytes) ? "png" : "jpg")
                : kind.equals("video") ? "mp4" : kind.equals("audio") ? "mp3" : kind.equals("record") ? "aac" : kind;
        String name;
        synchronized (this) {
            name = (++mFileNo) + "_" + Long.toString(System.nanoTime() % 100000000L, 36) + "." + ext;
        }
        files.put(FILES + name, bytes);
        return new JSONObject().put("name", name);
    }

    /** Whether the site serves a file at that path. */
    public boolean fileExists(String path) {
        return file(path) != null;
    }

    /** Where uploaded files are served from; every attaches_path is this folder. */
    public static final String FILES = "/static/files/";

    private static boolean isPng(byte[] b) {
        return b.length > 4 && b[0] == (byte) 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
    }

    /**
     * A stored file by the path the app builds: size folders ("-x600/", "800x800/" …) and the
     * ".jpg" of a preview are the file itself here.
     */
    byte[] file(String path) {
        byte[] b = files.get(path);
        if (b == null) b = files.get(path = path.replaceAll("/?-x\\d+/|/\\d+xc?\\d+/", "/"));
        if (b == null && path.endsWith(".jpg")) b = files.get(path.substring(0, path.length() - 4));
        return b;
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/static/")) {
                byte[] b = file(path);
                send(ex, b == null ? 404 : 200, b == null ? new byte[0] : b);
                return;
            }
            Handler h = mRoutes.get(path);
            if (h == null) {
                send(ex, 404, new byte[0]);
                return;
            }
            Req r = new Req(ex.getRequestMethod(), path, accounts.bySession(cookie(ex)));
            parseQuery(ex.getRequestURI().getRawQuery(), r.params);
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), r);
            } else if (body.length > 0) {
                parseQuery(new String(body, StandardCharsets.UTF_8), r.params);
            }
            JSONObject answer;
            synchronized (this) {
                answer = h.handle(r);
            }
            send(ex, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, new byte[0]);
        }
    }

    private static String cookie(HttpExchange ex) {
        String c = ex.getRequestHeaders().getFirst("Cookie");
        if (c == null) return null;
        for (String part : c.split(";")) {
            part = part.trim();
            if (part.startsWith("u=")) return part.substring(2);
        }
        return null;
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", code == 200 && body.length > 0 && body[0] == '{' ? "application/json; charset=utf-8" : "application/octet-stream");
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
        ex.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void parseQuery(String q, Map<String, String> into) {
        if (q == null || q.isEmpty()) return;
        for (String pair : q.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Req r) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delim, start);
            if (headEnd < 0 || next < 0) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int dataEnd = next - 2; // the CRLF before the delimiter
            byte[] data = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, dataEnd));
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            String name = m.find() ? m.group(1) : "file";
            if (head.contains("filename=")) r.files.put(name, data);
            else r.params.put(name, new String(data, StandardCharsets.UTF_8));
            pos = next;
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("site.port", 443);
        new SiteServer(port).start();
        System.out.println("site replacement on http://127.0.0.1:" + port);
    }
}
