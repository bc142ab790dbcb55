/*
 * Stand-in for the app's own server (ServerApi.SERVER_URL), which can't be had. It answers what
 * ServerApi and VerifyCodeLoader send, on loopback only, with the JDK alone: fraud apps, preset
 * lists, news and the current version come from a small data file (stubs/server-data.txt, format
 * described there); records, reports, captchas, feedback and use times are kept in memory.
 * Replies are {"code":"0000","message":...,"data":...}; a refused request gets another code.
 */
package fraudserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class FraudServer {
    private static final String OK = "0000";
    private static final String SAFE = "暂无发现高危内容";
    private static final String CAPTCHA_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
    private static final Pattern JSON_OBJECT = Pattern.compile("\\{[^{}]*\\}");
    private static final Pattern JSON_FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    private final HttpServer server;
    private final String base;
    private final Random random = new Random();
    // Held from the data file.
    private final Map<String, String> typeLabels = new HashMap<>();
    private final List<String[]> fraudApps = new ArrayList<>();          // name, publisher, md5, fraud type
    private final Map<String, String> listVersions = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> lists = new HashMap<>(); // list -> key -> fraud type
    private final Map<String, String> fraudPhones = new HashMap<>();
    private final List<String[]> news = new ArrayList<>();               // type, id, title, abstracts, source, pub_time
    private final Map<String, byte[]> files = new HashMap<>();
    private String[] version;                                           // version, public_time, content, file
    // Stored from requests, per imei.
    private final Map<String, List<Map<String, String>>> records = new HashMap<>();
    private final Map<String, List<Map<String, String>>> reports = new HashMap<>();
    private final Map<String, List<byte[]>> evidence = new HashMap<>();  // query code -> uploaded files
    private final Map<String, String> captchas = new HashMap<>();
    private final Map<String, Object[]> nextAnswers = new ConcurrentHashMap<>(); // path -> status, body
    private final List<Map<String, String>> feedbacks = new ArrayList<>();
    private final List<Map<String, String>> useTimes = new ArrayList<>();

    private FraudServer(int port, File dataFile) throws IOException {
        for (String t : "ab aw ub uw".split(" ")) lists.put(t, new LinkedHashMap<>());
        for (String line : Files.readAllLines(dataFile.toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "type": typeLabels.put(f[1], f[2]); break;
                case "app": fraudApps.add(new String[]{f[1], f[2], f[3].toLowerCase(), f[4]}); break;
                case "list": listVersions.put(f[1], f[2]); break;
                case "item": lists.get(f[1]).put(f[2].toLowerCase(), f[3]); break;
                case "phone": fraudPhones.put(f[1], f[2]); break;
                case "news": news.add(new String[]{f[1], f[2], f[3], f[4], f[5], f[6]}); break;
                case "version": version = new String[]{f[1], f[2], f[3], f[4]}; break;
                case "file": files.put(f[1], f[2].getBytes(StandardCharsets.UTF_8)); break;
                default: throw new IOException("Unknown line in " + dataFile + ": " + line);
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::handle);
    }

    /** Starts the server on 127.0.0.1; port 0 picks a free one (see {@link #getBaseUrl()}). */
    public static FraudServer start(int port, File dataFile) throws IOException {
        System.setProperty("java.awt.headless", "true");
        FraudServer s = new FraudServer(port, dataFile);
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
    }

    public String getBaseUrl() {
        return base;
    }

    /** The captcha last drawn for this imei: what a user reads off the image (for tests). */
    public String captchaOf(String imei) {
        return captchas.get(imei);
    }

    /** Answers the next request to path with this status and body instead (for tests). */
    public void answerNext(String path, int status, String body) {
        nextAnswers.put(path, new Object[]{status, body});
    }

    /** Arguments: [port (default 8889)] [data file (default stubs/server-data.txt)]. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8889;
        File data = new File(args.length > 1 ? args[1] : "stubs/server-data.txt");
        System.out.println("Fraud server stand-in listening on " + start(port, data).getBaseUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Object[] next = nextAnswers.remove(ex.getRequestURI().getPath());
            if (next != null) {
                reply(ex, (Integer) next[0], (String) next[1]);
                return;
            }
            Map<String, String> params = new HashMap<>();
            List<byte[]> parts = new ArrayList<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
                parseMultipart(body, type, params, parts);
            } else {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            }
            String json = route(ex, ex.getRequestURI().getPath(), params, parts);
            if (json != null) reply(ex, 200, json);
        } catch (Exception e) {
            reply(ex, 500, result("9999", "服务器内部错误:" + e, "null"));
        } finally {
            ex.close();
        }
    }

    /** Answers one request: returns the JSON reply, or null when it has replied itself (PNG, file, page). */
    private String route(HttpExchange ex, String path, Map<String, String> params, List<byte[]> parts) throws IOException {
        String imei = params.getOrDefault("imei", ""), code = params.get("queryCode");
        List<String> out = new ArrayList<>();
        switch (path) {
            case "/setting/v/vesion_code":
                listVersions.forEach((t, v) -> out.add(jsonObject("type", t, "version", v)));
                return ok(jsonArray(out));
            case "/setting/v/datas":
                if (!lists.containsKey(params.get("type"))) return result("1002", "未知的预置数据类型", "null");
                lists.get(params.get("type")).forEach((k, t) -> out.add(jsonObject("key", k, "fraud_type", t)));
                return ok(jsonArray(out));
            case "/data/v/queries":
                for (String apk : params.getOrDefault("apks", "").split(",")) {
                    if (apk.trim().isEmpty()) continue;
                    String type = judgeApk(new String(Base64.getDecoder().decode(apk.trim()), StandardCharsets.UTF_8));
                    out.add(jsonObject("apk", apk.trim(), "is_fraud", type == null ? "0" : "1", "desc", type == null ? "" : type));
                }
                return ok("{\"apks\":" + jsonArray(out) + "}");
            case "/record/v/add":
                records.computeIfAbsent(imei, k -> new ArrayList<>()).add(0, params);
                return ok("{}");
            case "/record/v/list":
                for (Map<String, String> r : page(records.getOrDefault(imei, new ArrayList<>()), params)) {
                    out.add(jsonObject("apk_name", r.get("apk_name"), "desc", r.get("desc"),
                            "access_time", r.get("accsess_time"), "apk_version", r.get("apk_version")));
                }
                return ok("{\"list\":" + jsonArray(out) + "}");
            case "/record/v/clean":
                records.remove(imei);
                return ok("{}");
            case "/report/v/getCheckCode":
                reply(ex, 200, "image/png", captcha(imei));
                return null;
            case "/report/v/addReport": {
                String refused = checkCode(imei, params.get("code"));
                if (refused != null) return result("1001", refused, "null");
                do {
                    code = String.format("%08d", random.nextInt(100000000));
                } while (evidence.containsKey(code));
                params.put("queryCode", code);
                params.put("reportDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                params.put("judged", judgeReport(params.getOrDefault("fraudType", "")));
                reports.computeIfAbsent(imei, k -> new ArrayList<>()).add(0, params);
                evidence.put(code, parts);
                return result(OK, "举报成功", jsonObject("queryCode", code));
            }
            case "/report/v/queryReport":
                for (Map<String, String> r : reports.getOrDefault(imei, new ArrayList<>())) {
                    if (code == null || code.isEmpty()) {
                        out.add(jsonObject("queryCode", r.get("queryCode"), "reportDate", r.get("reportDate"), "fraudType", r.get("judged")));
                    } else if (code.equals(r.get("queryCode"))) {
                        // A report with evidence files waits for a person to review them; the rest is judged at once.
                        out.add(jsonObject("progress", evidence.get(code).isEmpty() ? "1" : "0", "reportDate", r.get("reportDate"), "fraudType", r.get("judged")));
                    }
                }
                boolean missing = code != null && !code.isEmpty() && out.isEmpty();
                return missing ? result("1003", "没有找到该举报", "null") : ok(jsonArray(out));
            case "/report/v/cleanReport":
                for (Map<String, String> r : reports.getOrDefault(imei, new ArrayList<>())) {
                    evidence.remove(r.get("queryCode"));
                }
                reports.remove(imei);
                return ok("{}");
            case "/problem/v/addProblemFeedback": {
                String refused = checkCode(imei, params.get("code"));
                if (refused != null) return result("1001", refused, "null");
                feedbacks.add(params);
                return result(OK, "反馈成功", "{}");
            }
            case "/news/v/list":
                List<String[]> ofType = new ArrayList<>();
                for (String[] n : news) {
                    if (n[0].equals(params.get("type"))) ofType.add(n);
                }
                for (String[] n : page(ofType, params)) {
                    out.add(jsonObject("abstracts", n[3], "news_id", n[1], "source", n[4], "pic_src", base + "/pic/" + n[1] + ".png",
                            "pub_time", n[5], "url", base + "/news/v/page?news_id=" + n[1], "title", n[2]));
                }
                return ok("{\"list\":" + jsonArray(out) + "}");
            case "/system/v/app_version":
                return ok(jsonObject("version", version[0], "download_url", base + "/files/" + version[3],
                        "public_time", version[1], "content", version[2]));
            case "/user/v/addUseTime":
                useTimes.add(params);
                return ok("{}");
            case "/news/v/page":
                for (String[] n : news) {
                    if (!n[1].equals(params.get("news_id"))) continue;
                    String html = "<html><head><meta charset=\"utf-8\"><title>" + html(n[2]) + "</title></head><body><h2>"
                            + html(n[2]) + "</h2><p>" + html(n[4]) + " " + html(n[5]) + "</p><p>" + html(n[3]) + "</p></body></html>";
                    reply(ex, 200, "text/html;charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
                    return null;
                }
                break;
            default:
                if (path.startsWith("/files/") && files.containsKey(path.substring(7))) {
                    reply(ex, 200, "application/vnd.android.package-archive", files.get(path.substring(7)));
                    return null;
                }
                if (path.matches("/pic/[^/]+\\.png")) {
                    int h = path.hashCode();
                    reply(ex, 200, "image/png", png(new Color(80 + (h & 0x7f), 80 + (h >> 8 & 0x7f), 80 + (h >> 16 & 0x7f)), null));
                    return null;
                }
        }
        reply(ex, 404, result("1404", "接口不存在:" + path, "null"));
        return null;
    }

    /** Returns the fraud type of one "name,publisher,md5" app, or null when it is not judged fraud. */
    private String judgeApk(String entity) {
        int first = entity.indexOf(','), last = entity.lastIndexOf(',');
        if (first < 0 || first == last) return null;
        String name = entity.substring(0, first), publisher = entity.substring(first + 1, last);
        String md5 = entity.substring(last + 1).toLowerCase();
        String key = md5(name + publisher + entity.substring(last + 1));
        if (lists.get("aw").containsKey(key)) return null;
        if (lists.get("ab").containsKey(key)) return lists.get("ab").get(key);
        for (String[] a : fraudApps) {
            if (a[2].equals(md5) || (a[0].equals(name) && a[1].equals(publisher))) return a[3];
        }
        return null;
    }

    /** Judges each reported {type,content} item; returns the JSON text of [{content,result}]. */
    private String judgeReport(String fraudType) {
        List<String> out = new ArrayList<>();
        Matcher m = JSON_OBJECT.matcher(fraudType);
        while (m.find()) {
            Matcher f = JSON_FIELD.matcher(m.group());
            String content = "";
            while (f.find()) {
                if (f.group(1).equals("content")) content = unescape(f.group(2));
            }
            String type = judgeItem(content.trim().toLowerCase());
            out.add(jsonObject("content", content, "result", type == null ? SAFE
                    : "发现高危内容:" + typeLabels.getOrDefault(type, "诈骗类型" + type)));
        }
        return jsonArray(out);
    }

    private String judgeItem(String content) {
        if (content.isEmpty() || lists.get("aw").containsKey(content) || lists.get("uw").containsKey(content)) return null;
        for (String[] a : fraudApps) {
            if (content.equals(a[0].toLowerCase()) || content.equals(a[2])) return a[3];
        }
        if (lists.get("ab").containsKey(content)) return lists.get("ab").get(content);
        for (Map.Entry<String, String> e : lists.get("ub").entrySet()) {
            if (content.contains(e.getKey())) return e.getValue();
        }
        return fraudPhones.get(content.replaceAll("\\D", ""));
    }

    private String checkCode(String imei, String code) {
        String want = captchas.get(imei), got;
        try {
            got = new String(Base64.getDecoder().decode(code == null ? "" : code.trim()), StandardCharsets.UTF_8).trim();
        } catch (IllegalArgumentException e) {
            got = "";
        }
        if (want == null) return "验证码已失效,请刷新验证码";
        if (!want.equalsIgnoreCase(got)) return "验证码错误";
        captchas.remove(imei);
        return null;
    }

    private byte[] captcha(String imei) throws IOException {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            code.append(CAPTCHA_CHARS.charAt(random.nextInt(CAPTCHA_CHARS.length())));
        }
        captchas.put(imei, code.toString());
        return png(new Color(236, 242, 250), code.toString());
    }

    /** A 100x40 PNG in one colour, with the text drawn on it over a few noise lines when given. */
    private byte[] png(Color background, String text) throws IOException {
        BufferedImage img = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(background);
        g.fillRect(0, 0, 100, 40);
        if (text != null) {
            for (int i = 0; i < 6; i++) {
                g.setColor(new Color(random.nextInt(200), random.nextInt(200), random.nextInt(200)));
                g.drawLine(random.nextInt(100), random.nextInt(40), random.nextInt(100), random.nextInt(40));
            }
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 26));
            for (int i = 0; i < text.length(); i++) {
                g.setColor(new Color(random.nextInt(120), random.nextInt(120), random.nextInt(120)));
                g.drawString(String.valueOf(text.charAt(i)), 8 + i * 22, 28 + random.nextInt(8) - 4);
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static <T> List<T> page(List<T> all, Map<String, String> params) {
        int page = Math.max(1, parseInt(params.get("page"), 1)), size = Math.max(1, parseInt(params.get("page_size"), 20));
        int from = Math.min(all.size(), (page - 1) * size);
        return all.subList(from, Math.min(all.size(), from + size));
    }

    private static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static void parseForm(String s, Map<String, String> params) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static void parseMultipart(byte[] body, String type, Map<String, String> params, List<byte[]> parts) {
        String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(Pattern.quote("--" + boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split);
            Matcher name = NAME.matcher(head);
            if (!name.find()) continue;
            String content = part.substring(split + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (head.contains("filename=")) {
                parts.add(bytes);
            } else {
                params.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int status, String json) throws IOException {
        reply(ex, status, "application/json;charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String ok(String data) {
        return result(OK, "成功", data);
    }

    private static String result(String code, String message, String data) {
        return "{\"code\":" + jsonString(code) + ",\"message\":" + jsonString(message) + ",\"data\":" + data + "}";
    }

    /** A JSON object of string values from key, value pairs. */
    private static String jsonObject(String... kv) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            sb.append(i == 0 ? "" : ",").append(jsonString(kv[i])).append(':').append(jsonString(kv[i + 1]));
        }
        return sb.append('}').toString();
    }

    private static String jsonArray(List<String> items) {
        return "[" + String.join(",", items) + "]";
    }

    private static String jsonString(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : (s == null ? "" : s).toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20 || c == '\u2028' || c == '\u2029') sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    private static String unescape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i), e = i + 1 < s.length() ? s.charAt(i + 1) : 0;
            if (c != '\\' || e == 0) {
                sb.append(c);
            } else if (e == 'u' && i + 5 < s.length()) {
                sb.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
                i += 5;
            } else {
                sb.append("btnfr".indexOf(e) < 0 ? e : "\b\t\n\f\r".charAt("btnfr".indexOf(e)));
                i++;
            }
        }
        return sb.toString();
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String md5(String s) {
        try {
            String hex = new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))).toString(16);
            return String.format("%32s", hex).replace(' ', '0');
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
