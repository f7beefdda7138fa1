// 替身：应用请求的远端后端（新闻、句子、评测、合成、排行、PDF、积分、反馈、广告、登录注册与支付）
package backend;

import com.google.gson.*;
import com.sun.net.httpserver.*;

import java.awt.image.BufferedImage;
import java.io.*;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * 后端替身：127.0.0.1:80 (http) 与 :443 (https) 上按路径应答，登录、注册、用户信息与支付按 protocol 参数应答。
 * 新闻、分类、句子、广告与初始用户来自 stubs/backend/data.json（系统属性 backend.data 可改）；
 * 用户、录音、发布、反馈与支付状态放在 JVM 共用的表里，不同 Robolectric 沙箱加载的本类看到同一份。
 */
public class BackendStub {
    private static final Gson GSON = new Gson();
    private static final JsonObject DATA = load();
    private static final List<JsonObject> ARTICLES = new ArrayList<>();
    // 新闻编号 -> 新闻，按编号从新到旧
    private static final Map<String, Item> NEWS = new LinkedHashMap<>();
    @SuppressWarnings("unchecked")
    private static final Map<String, Object> S = (Map<String, Object>) System.getProperties()
            .computeIfAbsent("backend.state", k -> new ConcurrentHashMap<String, Object>());

    // 由数据文件的模板生成的一条新闻
    private static class Item {
        String id, from, source, cat, time;
        JsonObject article;
        int round;
    }

    static {
        for (JsonElement a : DATA.getAsJsonArray("articles")) ARTICLES.add(a.getAsJsonObject());
        Map<String, String> sources = new HashMap<>();
        for (JsonElement s : DATA.getAsJsonArray("sources")) {
            sources.put(s.getAsJsonObject().get("newsfrom").getAsString(), s.getAsJsonObject().get("name").getAsString());
        }
        List<Item> items = new ArrayList<>();
        for (JsonElement e : DATA.getAsJsonArray("news")) {
            JsonObject g = e.getAsJsonObject();
            int first = g.get("first").getAsInt();
            for (int k = 0; k < g.get("count").getAsInt(); k++) {
                Item it = new Item();
                it.id = String.valueOf(first + k);
                it.from = g.get("newsfrom").getAsString();
                it.source = sources.get(it.from);
                it.cat = g.get("category").getAsString();
                it.article = ARTICLES.get((first + k) % ARTICLES.size());
                it.round = k / ARTICLES.size();
                it.time = LocalDate.parse(g.get("date").getAsString()).atTime(8, 30).plusDays(k)
                        .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
                items.add(it);
            }
        }
        items.sort(Comparator.comparingInt((Item it) -> Integer.parseInt(it.id)).reversed());
        for (Item it : items) NEWS.put(it.id, it);
        synchronized (S) {
            if (!S.containsKey("users")) seed();
        }
    }

    private static JsonObject load() {
        try {
            return GSON.fromJson(Files.readString(Path.of(System.getProperty("backend.data", "stubs/backend/data.json"))),
                    JsonObject.class);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** 启动 http 与 https 服务；已启动（本 JVM 任一类加载器）则什么也不做。 */
    public static void start() {
        synchronized (S) {
            if (S.containsKey("server")) return;
            try {
                List<HttpServer> servers = new ArrayList<>();
                servers.add(HttpServer.create(new InetSocketAddress(System.getProperty("backend.address", "127.0.0.1"), 80), 0));
                String keystore = System.getProperty("backend.keystore");
                if (keystore != null && new File(keystore).isFile()) {
                    HttpsServer https = HttpsServer.create(new InetSocketAddress(System.getProperty("backend.address", "127.0.0.1"), 443), 0);
                    https.setHttpsConfigurator(new HttpsConfigurator(sslContext(keystore)));
                    servers.add(https);
                }
                for (HttpServer server : servers) {
                    server.createContext("/", BackendStub::handle);
                    server.setExecutor(Executors.newCachedThreadPool(r -> {
                        Thread t = new Thread(r, "backend");
                        t.setDaemon(true);
                        return t;
                    }));
                    // 在守护线程里启动，分发线程随之为守护线程，不拦住 JVM 退出
                    Thread starter = new Thread(server::start);
                    starter.setDaemon(true);
                    starter.start();
                    starter.join();
                }
                S.put("server", servers);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static SSLContext sslContext(String keystore) throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(keystore)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, "changeit".toCharArray());
        // 用当前首选的提供者（Robolectric 下为 Conscrypt；其后再用 JDK 的 TLS 会在初始化时失败）
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    // ---- 仅供测试调用 ----

    /** 清空注册用户、录音、发布、反馈与支付状态，回到数据文件的初始状态。 */
    public static void reset() {
        synchronized (S) {
            Object server = S.get("server");
            S.clear();
            if (server != null) S.put("server", server);
            seed();
        }
    }

    /** 给用户（uid 或用户名）开通 VIP，到期时间为 expirySeconds（纪元秒，可以是过去）。 */
    public static void grantVip(Object user, long expirySeconds) {
        user(user).put("vip", expirySeconds);
    }

    /** 设置用户（uid 或用户名）的积分。 */
    public static void setCredits(Object user, int credits) {
        user(user).put("credits", credits);
    }

    /** 用户（uid 或用户名）当前的积分。 */
    public static int credits(Object user) {
        return (Integer) user(user).get("credits");
    }

    /** 断网：之后的请求不作应答就断开，应用收到 IOException；reset() 恢复。 */
    public static void setOffline(boolean offline) {
        S.put("offline", offline);
    }

    /** 出错：之后的请求都以 500 与一页非 JSON 的错误页应答；reset() 恢复。 */
    public static void setFailing(boolean failing) {
        S.put("failing", failing);
    }

    /** 支付替身的应答：默认未支付。 */
    public static void setBillingPaid(boolean paid) {
        S.put("paid", paid);
    }

    /** 收到的反馈（uid、email、content），按收到顺序。 */
    public static List<Map<String, String>> feedback() {
        return new ArrayList<>(list("feedback"));
    }

    // ---- 状态 ----

    private static void seed() {
        S.put("users", new ConcurrentHashMap<String, Map<String, Object>>());
        S.put("recordings", new ConcurrentHashMap<String, byte[]>());
        S.put("parts", new ConcurrentHashMap<String, int[]>());
        S.put("merges", new ConcurrentHashMap<String, String[]>());
        S.put("readings", Collections.synchronizedList(new ArrayList<Map<String, String>>()));
        S.put("feedback", Collections.synchronizedList(new ArrayList<Map<String, String>>()));
        S.put("seq", new AtomicInteger(1));
        S.put("paid", false);
        for (JsonElement e : DATA.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            addUser(u.get("uid").getAsInt(), u.get("username").getAsString(), md5(u.get("password").getAsString()));
        }
        for (JsonElement e : DATA.getAsJsonArray("readings")) {
            JsonArray r = e.getAsJsonArray();
            list("readings").add(Map.of("userid", r.get(0).getAsString(),
                    "username", byUid(r.get(0).getAsString()).get("username").toString(), "voaid", r.get(1).getAsString(),
                    "idIndex", r.get(2).getAsString(), "score", r.get(3).getAsString(), "shuoshuotype", "2", "content", ""));
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> Map<String, T> map(String name) {
        return (Map<String, T>) S.get(name);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, String>> list(String name) {
        return (List<Map<String, String>>) S.get(name);
    }

    private static Map<String, Object> addUser(int uid, String username, String md5Password) {
        Map<String, Object> u = new ConcurrentHashMap<>();
        u.put("uid", uid);
        u.put("username", username);
        u.put("password", md5Password);
        u.put("vip", 0L);
        u.put("credits", 0);
        BackendStub.<Map<String, Object>>map("users").put(username, u);
        return u;
    }

    private static Map<String, Object> byUid(String uid) {
        for (Map<String, Object> u : BackendStub.<Map<String, Object>>map("users").values()) {
            if (u.get("uid").toString().equals(uid)) return u;
        }
        return null;
    }

    private static Map<String, Object> user(Object key) {
        Map<String, Object> u = BackendStub.<Map<String, Object>>map("users").get(String.valueOf(key));
        if (u == null) u = byUid(String.valueOf(key));
        if (u == null) throw new IllegalArgumentException("no user " + key);
        return u;
    }

    // ---- 请求分发 ----

    private static void handle(HttpExchange ex) throws IOException {
        try {
            if (Boolean.TRUE.equals(S.get("offline"))) {
                return;
            }
            if (Boolean.TRUE.equals(S.get("failing"))) {
                send(ex, 500, "text/html", "<html><body>error</body></html>".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            Map<String, byte[]> files = new HashMap<>();
            if ("POST".equals(ex.getRequestMethod())) form(ex, q, files);
            route(ex, ex.getRequestURI().getPath(), q, files, "http://" + ex.getRequestHeaders().getFirst("Host"));
        } catch (Throwable t) {
            t.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(t).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void route(HttpExchange ex, String path, Map<String, String> q, Map<String, byte[]> files,
                              String host) throws IOException {
        Object signIn = signIn(q, host);
        if (signIn != null) {
            json(ex, signIn);
        } else if (path.equals("/news/getAllNewsfromNew.jsp")) {
            json(ex, categories());
        } else if (path.equals("/news/getNewsNew.jsp")) {
            json(ex, newsPage(q, host));
        } else if (path.equals("/news/getText")) {
            json(ex, sentences(q.get("NewsId"), host));
        } else if (path.equals("/news/getNewsPdfFile_eg.jsp") || path.equals("/news/getNewsPdfFile.jsp")) {
            json(ex, pdfAddress(q.get("newsid"), path.endsWith("_eg.jsp") ? "en" : "zh", host));
        } else if (path.equals("/credits/updateScore.jsp")) {
            json(ex, takeCredits(q.get("uid")));
        } else if (path.equals("/ecollege/getTopicRanking.jsp")) {
            json(ex, ranking(q, host));
        } else if (path.equals("/test/eval/") || path.equals("/test/eval")) {
            json(ex, evaluate(q, files));
        } else if (path.equals("/test/merge")) {
            json(ex, merge(q.getOrDefault("audios", "")));
        } else if (path.equals("/voa/UnicomApi")) {
            json(ex, publish(q));
        } else if (path.equals("/mobile/android/englishlistenandread/feedback.xml")) {
            Map<String, String> fb = new LinkedHashMap<>();
            for (String key : new String[]{"uid", "email", "content"}) fb.put(key, q.get(key));
            list("feedback").add(fb);
            send(ex, 200, "text/xml;charset=utf-8",
                    "<?xml version=\"1.0\" encoding=\"UTF-8\"?><data><result>1</result><msg>OK</msg></data>"
                            .getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/getAdEntryAll.jsp")) {
            json(ex, ads());
        } else if (path.startsWith("/voa/")) {
            file(ex, "audio/mp4", BackendStub.<byte[]>map("recordings").get(path.substring(5)));
        } else if (path.startsWith("/audio/")) {
            file(ex, "audio/wav", audio(path.substring(7).replace(".wav", "")));
        } else if (path.startsWith("/pdf/")) {
            file(ex, "application/pdf", pdfFile(path.substring(5).replace(".pdf", "")));
        } else if (path.startsWith("/pic/") || path.startsWith("/ad/") || path.startsWith("/avatar/")) {
            file(ex, "image/png", png(path));
        } else {
            file(ex, null, null);
        }
    }

    // 登录、注册、用户信息与支付：按 protocol 参数应答，与路径无关
    private static Object signIn(Map<String, String> q, String host) {
        Map<String, Map<String, Object>> users = map("users");
        String username = q.getOrDefault("username", "");
        switch (q.getOrDefault("protocol", "")) {
            case "11001": {
                Map<String, Object> u = users.get(username);
                if (u == null || !u.get("password").equals(q.get("password"))) {
                    return Map.of("result", "103", "message", "wrong username or password");
                }
                return Map.of("result", "101", "uid", u.get("uid"), "username", username, "message", "success");
            }
            case "11002":
                synchronized (users) {
                    if (username.isEmpty() || users.containsKey(username)) {
                        return Map.of("result", "112", "message", "user exists");
                    }
                    int uid = 1;
                    for (Map<String, Object> u : users.values()) uid = Math.max(uid, (Integer) u.get("uid") + 1);
                    addUser(uid, username, q.get("password"));
                    return Map.of("result", "111", "uid", uid, "username", username, "message", "success");
                }
            case "20001": {
                Map<String, Object> u = byUid(q.getOrDefault("id", ""));
                if (u == null) return Map.of("result", "206", "message", "no such user");
                long vip = (Long) u.get("vip");
                return Map.of("result", "200", "uid", u.get("uid"), "username", u.get("username"),
                        "imgSrc", host + "/avatar/" + u.get("uid") + ".png", "vipStatus", vip > 0 ? 1 : 0,
                        "expireTime", vip, "jiFen", u.get("credits"));
            }
            case "30001": {
                boolean paid = Boolean.TRUE.equals(S.get("paid"));
                return Map.of("result", paid ? "200" : "0", "message", paid ? "paid" : "unpaid");
            }
            default:
                return null;
        }
    }

    // ---- 新闻 ----

    private static Object categories() {
        List<Object> data = new ArrayList<>();
        for (JsonElement e : DATA.getAsJsonArray("sources")) {
            JsonObject s = e.getAsJsonObject();
            List<Object> cates = new ArrayList<>();
            for (JsonElement c : s.getAsJsonArray("cates")) {
                cates.add(Map.of("categoryid", c.getAsJsonArray().get(0).getAsString(),
                        "category", c.getAsJsonArray().get(1).getAsString()));
            }
            data.add(Map.of("category", s.get("newsfrom").getAsString() + "-" + s.get("name").getAsString(),
                    "cates", cates));
        }
        return Map.of("result", "1", "data", data);
    }

    private static Object newsPage(Map<String, String> q, String host) {
        String from = q.get("newsfrom"), cat = q.getOrDefault("categoryId", "0");
        // "0"（或空）为该来源的全部新闻
        boolean all = cat.isEmpty() || cat.equals("0") || cat.equals("null");
        List<Item> hits = new ArrayList<>();
        for (Item it : NEWS.values()) {
            if (it.from.equals(from) && (all || it.cat.equals(cat))) hits.add(it);
        }
        int size = Integer.parseInt(q.getOrDefault("pageCounts", "20"));
        int page = Integer.parseInt(q.getOrDefault("pages", "1"));
        List<Object> data = new ArrayList<>();
        for (int i = (page - 1) * size; i < Math.min(hits.size(), page * size); i++) {
            Item it = hits.get(i);
            JsonObject a = it.article;
            data.add(Map.of("NewsId", it.id,
                    "Title", a.get("title").getAsString() + (it.round > 0 ? " (" + (it.round + 1) + ")" : ""),
                    "Title_cn", a.get("titleCn").getAsString(), "DescCn", a.get("desc").getAsString(),
                    "Category", it.cat, "Source", it.source, "Pic", host + "/pic/" + it.id + ".png",
                    "WordCount", String.valueOf(words(a)), "CreatTime", it.time));
        }
        return Map.of("result", "1", "total", hits.size(), "data", data);
    }

    private static int words(JsonObject article) {
        int n = 0;
        for (JsonElement s : article.getAsJsonArray("sentences")) {
            n += s.getAsJsonArray().get(0).getAsString().split("\\s+").length;
        }
        return n;
    }

    // 没有音频的句子（数据里第三项为 0）AudioSrc 为空串
    private static boolean hasAudio(JsonArray s) {
        return s.size() < 3 || s.get(2).getAsInt() != 0;
    }

    private static Object sentences(String newsId, String host) {
        Item it = NEWS.get(String.valueOf(newsId));
        List<Object> data = new ArrayList<>();
        double at = 0;
        JsonArray list = it == null ? new JsonArray() : it.article.getAsJsonArray("sentences");
        for (int i = 0; i < list.size(); i++) {
            JsonArray s = list.get(i).getAsJsonArray();
            double length = s.get(0).getAsString().split("\\s+").length * 0.3;
            data.add(Map.of("NewsId", newsId, "ParaId", "1", "IdIndex", String.valueOf(i + 1),
                    "Sentence", s.get(0).getAsString(), "Sentence_cn", s.get(1).getAsString(),
                    "AudioSrc", hasAudio(s) ? host + "/audio/" + newsId + "_" + (i + 1) + ".wav" : "",
                    "Timing", String.format(Locale.ROOT, "%.1f", at),
                    "EndTiming", String.format(Locale.ROOT, "%.1f", at + length)));
            at += length;
        }
        return Map.of("result", it == null ? "0" : "1", "message", it == null ? "no such news" : "success",
                "NewsId", it == null ? 0 : Integer.parseInt(newsId), "data", data);
    }

    // 句子音频："<NewsId>_<IdIndex>"，时长按词数，音高按句序
    private static byte[] audio(String name) {
        String[] p = name.split("_");
        Item it = NEWS.get(p[0]);
        if (it == null || p.length < 2) return null;
        int index = Integer.parseInt(p[1]);
        JsonArray list = it.article.getAsJsonArray("sentences");
        if (index < 1 || index > list.size() || !hasAudio(list.get(index - 1).getAsJsonArray())) return null;
        int samples = 8000 * list.get(index - 1).getAsJsonArray().get(0).getAsString().split("\\s+").length * 3 / 10;
        ByteBuffer b = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
        for (int i = 0; i < samples; i++) {
            b.put((byte) (128 + 40 * Math.sin(2 * Math.PI * (250 + 40 * index) * i / 8000)));
        }
        return b.array();
    }

    private static Object ads() {
        List<Object> data = new ArrayList<>();
        JsonArray ads = DATA.getAsJsonArray("ads");
        for (int i = 0; i < ads.size(); i++) {
            data.add(Map.of("id", String.valueOf(i + 1), "pic", "ad/" + (i + 1) + ".png",
                    "desc1", ads.get(i).getAsString()));
        }
        return List.of(Map.of("result", "1", "data", data));
    }

    // ---- PDF 与积分 ----

    private static Object pdfAddress(String newsId, String kind, String host) {
        if (!NEWS.containsKey(String.valueOf(newsId))) return Map.of("result", "0", "message", "no such news");
        return Map.of("result", "200", "filePath", host + "/pdf/" + newsId + "_" + kind + ".pdf");
    }

    private static Object takeCredits(String uid) {
        Map<String, Object> u = byUid(String.valueOf(uid));
        synchronized (S) {
            if (u == null || (Integer) u.get("credits") < 20) {
                return Map.of("result", "201", "message", "not enough credits");
            }
            u.put("credits", (Integer) u.get("credits") - 20);
        }
        return Map.of("result", "200", "addcredit", "-20", "totalcredit", u.get("credits"));
    }

    // "<NewsId>_en" 为英文，"<NewsId>_zh" 为中英对照
    private static byte[] pdfFile(String name) {
        String[] p = name.split("_");
        Item it = NEWS.get(p[0]);
        if (it == null || p.length < 2) return null;
        List<String> lines = new ArrayList<>();
        wrap(lines, it.article.get("title").getAsString());
        if (p[1].equals("zh")) wrap(lines, it.article.get("titleCn").getAsString());
        lines.add("");
        for (JsonElement e : it.article.getAsJsonArray("sentences")) {
            wrap(lines, e.getAsJsonArray().get(0).getAsString());
            if (p[1].equals("zh")) wrap(lines, e.getAsJsonArray().get(1).getAsString());
        }
        StringBuilder text = new StringBuilder("BT /F1 12 Tf 16 TL 50 790 Td\n");
        for (String line : lines) {
            StringBuilder hex = new StringBuilder();
            for (char c : line.toCharArray()) hex.append(String.format("%04X", (int) c));
            text.append('<').append(hex).append("> Tj T*\n");
        }
        text.append("ET");
        // 页面、内容与 STSong-Light（UCS2 编码，可写中英文）字体
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 5 0 R >> >>"
                        + " /Contents 4 0 R >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
                "<< /Type /Font /Subtype /Type0 /BaseFont /STSong-Light /Encoding /UniGB-UCS2-H"
                        + " /DescendantFonts [6 0 R] >>",
                "<< /Type /Font /Subtype /CIDFontType0 /BaseFont /STSong-Light /CIDSystemInfo"
                        + " << /Registry (Adobe) /Ordering (GB1) /Supplement 2 >> /DW 1000 /W [1 95 500]"
                        + " /FontDescriptor 7 0 R >>",
                "<< /Type /FontDescriptor /FontName /STSong-Light /Flags 6 /FontBBox [-25 -254 1000 880]"
                        + " /ItalicAngle 0 /Ascent 880 /Descent -120 /CapHeight 880 /StemV 93 >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }

    // 按宽度折行：半角占 1，全角占 2，一行 80；英文在空格处断开
    private static void wrap(List<String> lines, String text) {
        String line = "";
        for (char c : text.toCharArray()) {
            line += c;
            if (line.chars().map(ch -> ch < 0x80 ? 1 : 2).sum() > 80) {
                int cut = c < 0x80 ? line.lastIndexOf(' ') : -1;
                lines.add(cut > 0 ? line.substring(0, cut) : line.substring(0, line.length() - 1));
                line = cut > 0 ? line.substring(cut + 1) : String.valueOf(c);
            }
        }
        lines.add(line);
    }

    // ---- 评测、合成、发布与排行 ----

    // 分数替身：录音按词数等分，每段的 CRC32 映射到 0.0~5.0
    private static Object evaluate(Map<String, String> q, Map<String, byte[]> files) {
        byte[] recording = files.get("file");
        String sentence = q.getOrDefault("sentence", "").trim();
        if (recording == null || recording.length == 0 || sentence.isEmpty()) {
            return Map.of("result", "0", "message", "missing file or sentence");
        }
        String[] words = sentence.split("\\s+");
        List<Object> scored = new ArrayList<>();
        double sum = 0;
        for (int i = 0; i < words.length; i++) {
            int from = recording.length * i / words.length, to = recording.length * (i + 1) / words.length;
            CRC32 crc = new CRC32();
            crc.update(recording, from, to - from);
            double score = crc.getValue() % 51 / 10.0;
            sum += score;
            scored.add(Map.of("content", words[i], "index", i, "score", String.valueOf(score)));
        }
        double total = Math.round(sum / words.length * 10) / 10.0;
        String fileName = q.getOrDefault("file@", "");
        String name = q.getOrDefault("userId", "0") + "_" + q.getOrDefault("newsId", "0") + "_"
                + q.getOrDefault("IdIndex", "0") + "_" + ((AtomicInteger) S.get("seq")).getAndIncrement()
                + (fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.')) : ".m4a");
        map("recordings").put(name, recording);
        // 发布合成录音时按句计入排行：句序（从 1 起）与该句得分
        map("parts").put(name, new int[]{Integer.parseInt(q.getOrDefault("IdIndex", "0")) + 1,
                (int) Math.round(total * 20)});
        return Map.of("result", "1", "data", Map.of("words", scored, "URL", name, "total_score", String.valueOf(total)));
    }

    private static Object merge(String audios) {
        List<String> names = new ArrayList<>();
        for (String n : audios.split(",")) if (!n.isEmpty()) names.add(n);
        Map<String, byte[]> recordings = map("recordings");
        if (names.isEmpty() || !recordings.keySet().containsAll(names)) {
            return Map.of("result", "0", "message", "unknown recording");
        }
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (String n : names) joined.writeBytes(recordings.get(n));
        String first = names.get(0);
        String name = "merge_" + ((AtomicInteger) S.get("seq")).getAndIncrement()
                + (first.contains(".") ? first.substring(first.lastIndexOf('.')) : "");
        recordings.put(name, joined.toByteArray());
        map("merges").put(name, names.toArray(new String[0]));
        return Map.of("result", "1", "URL", name);
    }

    private static Object publish(Map<String, String> q) {
        Map<String, String> reading = new HashMap<>();
        for (String key : new String[]{"userid", "username", "voaid", "idIndex", "score", "shuoshuotype", "content"}) {
            reading.put(key, q.getOrDefault(key, ""));
        }
        List<Map<String, String>> readings = list("readings");
        readings.add(reading);
        return Map.of("result", "1", "message", "OK", "id", readings.size());
    }

    private static Object ranking(Map<String, String> q, String host) {
        String topic = q.getOrDefault("topicid", "");
        // 每个用户：句序 -> 分数（同一句后发布的覆盖先前的）
        Map<String, Map<Integer, Integer>> perUser = new LinkedHashMap<>();
        Map<String, String> names = new HashMap<>();
        Map<String, String[]> merges = map("merges");
        Map<String, int[]> parts = map("parts");
        for (Map<String, String> r : new ArrayList<>(list("readings"))) {
            if (!r.get("voaid").equals(topic)) continue;
            Map<Integer, Integer> sentences = perUser.computeIfAbsent(r.get("userid"), k -> new HashMap<>());
            names.put(r.get("userid"), r.get("username"));
            String[] merged = merges.get(r.get("content"));
            if (r.get("shuoshuotype").equals("4") && merged != null) {
                for (String part : merged) {
                    int[] p = parts.get(part);
                    if (p != null) sentences.put(p[0], p[1]);
                }
            } else {
                sentences.put(Integer.parseInt(r.get("idIndex")), (int) Double.parseDouble(r.get("score")));
            }
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map.Entry<String, Map<Integer, Integer>> e : perUser.entrySet()) {
            rows.add(Map.of("uid", e.getKey(), "name", names.get(e.getKey()),
                    "imgSrc", host + "/avatar/" + e.getKey() + ".png", "count", e.getValue().size(),
                    "scores", e.getValue().values().stream().mapToInt(Integer::intValue).sum()));
        }
        rows.sort(Comparator.comparingInt((Map<String, Object> r) -> (Integer) r.get("scores")).reversed());
        int start = Integer.parseInt(q.getOrDefault("start", "0"));
        int total = Integer.parseInt(q.getOrDefault("total", "50"));
        List<Map<String, Object>> data = rows.subList(Math.min(start, rows.size()), Math.min(start + total, rows.size()));
        return Map.of("result", "1", "count", rows.size(), "data", data);
    }

    // ---- 图片 ----

    // 纯色小图，颜色由地址决定
    private static byte[] png(String path) throws IOException {
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        int rgb = path.hashCode() & 0xFFFFFF;
        for (int x = 0; x < 48; x++) for (int y = 0; y < 48; y++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---- HTTP 工具 ----

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                m.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return m;
    }

    // multipart/form-data：文字段并入 q（覆盖查询串的同名参数），文件放入 files，其文件名记为 q["<名>@"]
    private static void form(HttpExchange ex, Map<String, String> q, Map<String, byte[]> files) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (!type.contains("boundary=")) {
            q.putAll(query(new String(body, StandardCharsets.UTF_8)));
            return;
        }
        byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", ""))
                .getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, boundary, 0);
        while (at >= 0) {
            int start = at + boundary.length + 2;
            int next = indexOf(body, boundary, start);
            if (next < 0) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headEnd + 4, next - 2);
            String name = attribute(head, "name"), fileName = attribute(head, "filename");
            if (fileName != null) {
                files.put(name, content);
                q.put(name + "@", fileName);
            } else {
                q.put(name, new String(content, StandardCharsets.UTF_8));
            }
            at = next;
        }
    }

    private static String attribute(String head, String key) {
        Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static void json(HttpExchange ex, Object answer) throws IOException {
        send(ex, 200, "application/json;charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private static void file(HttpExchange ex, String type, byte[] bytes) throws IOException {
        send(ex, bytes == null ? 404 : 200, bytes == null ? "text/plain" : type,
                bytes == null ? "not found".getBytes(StandardCharsets.UTF_8) : bytes);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String md5(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
