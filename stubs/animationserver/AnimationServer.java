// Stands in for the animation server the app talks to: its REST routes, sign-in tokens and SFTP upload host.
package animationserver;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.PathIterator;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

public class AnimationServer {

    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
    private static final int FPS = 10;

    private final ObjectMapper mapper = new ObjectMapper();
    private final File dataDir;
    private final File indexFile;
    private final File sftpHome;
    private final Map<String, String> users = new HashMap<>();
    private List<Anim> animations;
    private HttpServer http;
    private ExecutorService executor;
    private SshServer sftp;

    /** A stored animation; its JSON form for the client is built by toJson. */
    public static class Anim {
        public long id;
        public String name;
        public String ffxml;
        public String screenshot;
        public String username;
        public long viewNum;
        public long refNum;
        public String createtime;
        public String video = "";
    }

    public static void main(String[] args) throws Exception {
        AnimationServer server = start(Integer.getInteger("animationserver.port", 8080),
                new File(System.getProperty("animationserver.data", System.getProperty("user.home") + "/.animationserver")),
                System.getProperty("animationserver.users", "demo:demo-token"),
                Integer.getInteger("animationserver.sftp.port", 2222));
        System.out.println("动画服务器已启动: http 端口 " + server.getPort() + ", sftp 端口 " + server.getSftpPort()
                + ", 数据目录 " + server.dataDir.getAbsolutePath());
    }

    /** Starts the server (port 0 = any free port); users are comma-separated name:token pairs. */
    public static AnimationServer start(int port, File dataDir, String users, int sftpPort) throws IOException {
        AnimationServer server = new AnimationServer(dataDir, users);
        server.executor = Executors.newCachedThreadPool();
        server.http = HttpServer.create(new InetSocketAddress(port), 0);
        server.http.createContext("/", server::handle);
        server.http.setExecutor(server.executor);
        server.http.start();

        String password = System.getProperty("animationserver.sftp.password", "<PASSWORD>");
        server.sftp = SshServer.setUpDefaultServer();
        server.sftp.setPort(sftpPort);
        server.sftp.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(dataDir, "hostkey.ser").toPath()));
        server.sftp.setPasswordAuthenticator((user, pass, session) -> "sftpuser".equals(user) && password.equals(pass));
        server.sftp.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        server.sftp.setFileSystemFactory(new VirtualFileSystemFactory(new File(dataDir, "sftp").toPath()));
        server.sftp.start();
        return server;
    }

    public void stop() throws IOException {
        http.stop(0);
        sftp.stop(true);
        executor.shutdownNow();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public int getSftpPort() {
        return sftp.getPort();
    }

    private AnimationServer(File dataDir, String userList) throws IOException {
        this.dataDir = dataDir.getAbsoluteFile();
        indexFile = new File(this.dataDir, "animations.json");
        // the client puts big captures to /home/sftpuser/<name> under the SFTP root
        sftpHome = new File(this.dataDir, "sftp/home/sftpuser");
        sftpHome.mkdirs();
        for (String pair : userList.split(",")) {
            String[] nameToken = pair.trim().split(":", 2);
            if (nameToken.length == 2) {
                users.put(nameToken[1], nameToken[0]);
            }
        }
        animations = indexFile.exists() ? mapper.readValue(indexFile, new TypeReference<List<Anim>>() {}) : new ArrayList<>();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> fields = new HashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            parseForm(exchange.getRequestURI().getRawQuery(), fields);
            byte[] body = exchange.getRequestBody().readAllBytes();
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.startsWith("multipart/form-data")) {
                parseMultipart(body, contentType, fields, files);
            } else {
                parseForm(new String(body, StandardCharsets.UTF_8), fields);
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String user = auth != null && auth.toLowerCase().startsWith("bearer ") ? users.get(auth.substring(7).trim()) : null;
            if (path.startsWith("/animation/") && user == null) {
                send(exchange, 401, "text/plain", "未登录".getBytes(StandardCharsets.UTF_8));
                return;
            }
            switch (path) {
                case "/animation/add":
                    addAnimation(user, fields.get("name"), files.get("ffxml"), files.get("screenshot"));
                    sendText(exchange, "1");
                    break;
                case "/animation/getall":
                case "/keycloak/getall":
                    send(exchange, 200, "application/json", mapper.writeValueAsBytes(list(user)));
                    break;
                case "/keycloak/image":
                    File file = dataFile(fields.get("path"));
                    if (file.isFile()) {
                        String type = URLConnection.guessContentTypeFromName(file.getName());
                        send(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file.toPath()));
                    } else {
                        send(exchange, 404, "text/plain", "文件不存在".getBytes(StandardCharsets.UTF_8));
                    }
                    break;
                case "/keycloak/addViewNum":
                case "/keycloak/addRefNum":
                    count(Long.parseLong(fields.get("id")), path.endsWith("ViewNum"));
                    sendText(exchange, "1");
                    break;
                case "/animation/upload":
                    Files.write(userFile(user, fields.get("name")).toPath(), files.get("file"));
                    sendText(exchange, "上传成功");
                    break;
                case "/animation/uploadAudio":
                    File audio = userFile(user, fields.get("name"));
                    Files.write(audio.toPath(), files.get("file"));
                    sendText(exchange, String.valueOf(Math.round(duration(audio) * 100) / 100.0));
                    break;
                case "/animation/download":
                    File download = userFile(user, fields.get("filename"));
                    if (download.isFile()) {
                        send(exchange, 200, "application/octet-stream", Files.readAllBytes(download.toPath()));
                    } else {
                        send(exchange, 404, "text/plain", "文件不存在".getBytes(StandardCharsets.UTF_8));
                    }
                    break;
                case "/animation/delete":
                    sendText(exchange, deleteAnimation(user, fields.get("name")) ? "1" : "-1");
                    break;
                case "/keycloak/text2path":
                    send(exchange, 200, "application/json",
                            mapper.writeValueAsBytes(textToPath(Integer.parseInt(fields.get("size")), fields.get("text"))));
                    break;
                case "/keycloak/image2path":
                    send(exchange, 200, "application/json", mapper.writeValueAsBytes(imageToPath(files.get("screenshot"))));
                    break;
                case "/animation/exportmp4":
                    sendText(exchange, exportMp4(user, fields, new ByteArrayInputStream(files.get("file"))));
                    break;
                case "/animation/exportmp4big":
                    File cap = new File(sftpHome, plain(fields.get("name") + ".cap"));
                    try (InputStream in = new BufferedInputStream(new FileInputStream(cap))) {
                        sendText(exchange, exportMp4(user, fields, in));
                    }
                    break;
                default:
                    send(exchange, 404, "text/plain", "无此接口".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void sendText(HttpExchange exchange, String text) throws IOException {
        send(exchange, 200, "text/plain", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type + (type.startsWith("text") ? "; charset=utf-8" : ""));
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private static void parseForm(String form, Map<String, String> fields) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }

    private static void parseMultipart(byte[] body, String contentType, Map<String, String> fields, Map<String, byte[]> files) {
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 >= body.length || body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, headEnd + 4);
            if (headEnd < 0 || next < 0) {
                break;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            Matcher m = NAME.matcher(head);
            if (m.find()) {
                byte[] content = Arrays.copyOfRange(body, headEnd + 4, next - 2);
                if (head.contains("filename=")) {
                    files.put(m.group(1), content);
                } else {
                    fields.put(m.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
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

    /** Refuses names that would leave their folder. */
    private static String plain(String name) {
        if (name == null || name.isEmpty() || name.equals(".") || name.equals("..") || !new File(name).getName().equals(name)) {
            throw new IllegalArgumentException("文件名无效: " + name);
        }
        return name;
    }

    private File userFile(String user, String name) {
        File dir = new File(dataDir, "files/" + user);
        dir.mkdirs();
        return new File(dir, plain(name));
    }

    private File dataFile(String path) throws IOException {
        File file = new File(dataDir, path == null ? "" : path);
        if (!file.getCanonicalPath().startsWith(dataDir.getCanonicalPath() + File.separator)) {
            throw new IllegalArgumentException("路径无效: " + path);
        }
        return file;
    }

    private void saveIndex() throws IOException {
        mapper.writeValue(indexFile, animations);
    }

    private synchronized void addAnimation(String user, String name, byte[] ffxml, byte[] screenshot) throws IOException {
        String dir = "animations/" + user + "/";
        new File(dataDir, dir).mkdirs();
        Anim anim = find(user, name);
        if (anim == null) {
            anim = new Anim();
            anim.id = animations.stream().mapToLong(a -> a.id).max().orElse(0) + 1;
            anim.name = name;
            anim.username = user;
            animations.add(anim);
        }
        anim.ffxml = dir + plain(name + ".ffxml");
        anim.screenshot = dir + plain(name + ".png");
        anim.createtime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        Files.write(new File(dataDir, anim.ffxml).toPath(), ffxml);
        Files.write(new File(dataDir, anim.screenshot).toPath(), screenshot);
        saveIndex();
    }

    private Anim find(String user, String name) {
        for (Anim anim : animations) {
            if (anim.name.equals(name) && (user == null || anim.username.equals(user))) {
                return anim;
            }
        }
        return null;
    }

    /** The user's own animations (type 1), or everyone's (type 0) when user is null. */
    private synchronized List<Map<String, Object>> list(String user) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Anim anim : animations) {
            if (user != null && !anim.username.equals(user)) {
                continue;
            }
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("id", anim.id);
            json.put("name", anim.name);
            json.put("ffxml", anim.ffxml);
            json.put("screenshot", anim.screenshot);
            json.put("username", anim.username);
            json.put("viewNum", anim.viewNum);
            json.put("createtime", anim.createtime);
            json.put("video", anim.video);
            String help = "help/" + anim.name + ".mp4";
            json.put("help", new File(dataDir, help).isFile() ? help : "");
            json.put("type", user == null ? 0 : 1);
            result.add(json);
        }
        return result;
    }

    private synchronized void count(long id, boolean view) throws IOException {
        for (Anim anim : animations) {
            if (anim.id == id) {
                if (view) {
                    anim.viewNum++;
                } else {
                    anim.refNum++;
                }
                saveIndex();
            }
        }
    }

    private synchronized boolean deleteAnimation(String user, String name) throws IOException {
        Anim anim = find(user, name);
        if (anim == null) {
            return false;
        }
        animations.remove(anim);
        for (String path : new String[] {anim.ffxml, anim.screenshot, anim.video}) {
            if (!path.isEmpty()) {
                new File(dataDir, path).delete();
            }
        }
        saveIndex();
        return true;
    }

    /** Seconds of audio: Java Sound for what it reads (WAV, AIFF, AU), ffprobe for the rest. */
    private static double duration(File file) throws Exception {
        try (AudioInputStream in = AudioSystem.getAudioInputStream(file)) {
            long frames = in.getFrameLength();
            if (frames < 0) {
                frames = in.readAllBytes().length / in.getFormat().getFrameSize();
            }
            return frames / in.getFormat().getFrameRate();
        } catch (UnsupportedAudioFileException e) {
            Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                    "-of", "csv=p=0", file.getPath()).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            p.waitFor();
            return Double.parseDouble(out);
        }
    }

    /** The text's glyph outlines, top left at 0,0, as PathPoints (0 move, 1 line, 2 quad, 3 cubic, 4 close). */
    private static List<Map<String, Object>> textToPath(int size, String text) {
        Font font = new Font(Font.DIALOG, Font.PLAIN, size);
        FontRenderContext frc = new FontRenderContext(null, true, true);
        float ascent = font.getLineMetrics(text, frc).getAscent();
        PathIterator it = font.createGlyphVector(frc, text).getOutline(0, ascent).getPathIterator(null);
        List<Map<String, Object>> points = new ArrayList<>();
        double[] c = new double[6];
        for (; !it.isDone(); it.next()) {
            Arrays.fill(c, 0);
            int type = it.currentSegment(c);
            Map<String, Object> point = new LinkedHashMap<>();
            point.put("type", type);
            point.put("x", c[0]);
            point.put("y", c[1]);
            point.put("x2", c[2]);
            point.put("y2", c[3]);
            point.put("x3", c[4]);
            point.put("y3", c[5]);
            points.add(point);
        }
        return points;
    }

    /** Traces the edge pixels of the picture's dark parts into DotPoint strokes (type 0 starts one, 1 goes on). */
    private static List<Map<String, Object>> imageToPath(byte[] picture) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(picture));
        int w = image.getWidth();
        int h = image.getHeight();
        boolean[] dark = new boolean[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = image.getRGB(x, y);
                int lum = (((p >> 16) & 0xff) * 299 + ((p >> 8) & 0xff) * 587 + (p & 0xff) * 114) / 1000;
                dark[y * w + x] = (p >>> 24) >= 128 && lum < 128;
            }
        }
        boolean[] edge = new boolean[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                edge[i] = dark[i] && (x == 0 || y == 0 || x == w - 1 || y == h - 1
                        || !dark[i - 1] || !dark[i + 1] || !dark[i - w] || !dark[i + w]);
            }
        }
        int[][] steps = {{1, 0}, {0, 1}, {-1, 0}, {0, -1}, {1, 1}, {-1, 1}, {-1, -1}, {1, -1}};
        List<Map<String, Object>> dots = new ArrayList<>();
        for (int start = 0; start < w * h; start++) {
            if (!edge[start]) {
                continue;
            }
            int x = start % w;
            int y = start / w;
            int type = 0;
            while (true) {
                edge[y * w + x] = false;
                dots.add(Map.of("type", type, "x", x, "y", y));
                type = 1;
                int next = -1;
                for (int[] s : steps) {
                    int nx = x + s[0];
                    int ny = y + s[1];
                    if (nx >= 0 && ny >= 0 && nx < w && ny < h && edge[ny * w + nx]) {
                        next = ny * w + nx;
                        break;
                    }
                }
                if (next < 0) {
                    break;
                }
                x = next % w;
                y = next / w;
            }
        }
        return dots;
    }

    /**
     * Decodes a .cap recording, makes the MP4 with ffmpeg (voices one after another, background music
     * mixed under them) and attaches it to the user's animation of that name.
     * Answers "1", "-1" when the name is another user's animation, "0" when there is no such animation.
     */
    private String exportMp4(String user, Map<String, String> fields, InputStream capture) throws Exception {
        String name = fields.get("name");
        Anim anim;
        synchronized (this) {
            anim = find(user, name);
            if (anim == null) {
                return find(null, name) != null ? "-1" : "0";
            }
        }
        DataInputStream in = new DataInputStream(capture);
        int width = in.readUnsignedShort();
        int height = in.readUnsignedShort();

        List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-y", "-loglevel", "error",
                "-f", "rawvideo", "-pix_fmt", "rgb24", "-s", width + "x" + height, "-r", String.valueOf(FPS), "-i", "-"));
        StringBuilder filter = new StringBuilder();
        int inputs = 0;
        String sound = fields.getOrDefault("sound", "");
        for (String voice : sound.isEmpty() ? new String[0] : sound.split(";")) {
            if (voice.endsWith(".zero")) {
                cmd.addAll(List.of("-f", "lavfi", "-t", String.valueOf(Long.parseLong(voice.replace(".zero", "")) / 1000.0),
                        "-i", "anullsrc=r=44100:cl=stereo"));
            } else {
                cmd.addAll(List.of("-i", userFile(user, voice).getPath()));
            }
            inputs++;
            filter.append("[").append(inputs).append(":a]");
        }
        if (inputs > 0) {
            filter.append("concat=n=").append(inputs).append(":v=0:a=1");
        }
        String background = fields.getOrDefault("background", "");
        if (!background.isEmpty()) {
            cmd.addAll(List.of("-stream_loop", "-1", "-i", userFile(user, background).getPath()));
            filter.append(inputs > 0 ? "[voice];[voice]" : "").append("[").append(inputs + 1).append(":a]");
            filter.append(inputs > 0 ? "amix=inputs=2:duration=first:normalize=0" : "anull");
        }
        if (filter.length() > 0) {
            cmd.addAll(List.of("-filter_complex", filter + ",apad[aout]", "-map", "0:v", "-map", "[aout]", "-c:a", "aac", "-shortest"));
        }
        File video = new File(dataDir, "animations/" + user + "/" + plain(name + ".mp4"));
        File log = File.createTempFile("ffmpeg", ".log");
        File out = File.createTempFile("export", ".mp4");
        cmd.addAll(List.of("-c:v", "libx264", "-pix_fmt", "yuv420p", "-movflags", "+faststart", out.getPath()));
        Process ffmpeg = new ProcessBuilder(cmd).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(log).start();
        IOException failure = null;
        try (OutputStream frames = new BufferedOutputStream(ffmpeg.getOutputStream(), 1 << 20)) {
            writeFrames(in, width * height, frames);
        } catch (IOException e) {
            failure = e;
        }
        int exit = ffmpeg.waitFor();
        String error = Files.readString(log.toPath());
        log.delete();
        if (failure != null || exit != 0) {
            out.delete();
            throw exit != 0 ? new IOException("ffmpeg 失败: " + error) : failure;
        }
        Files.move(out.toPath(), video.toPath(), StandardCopyOption.REPLACE_EXISTING);
        synchronized (this) {
            anim.video = "animations/" + user + "/" + video.getName();
            saveIndex();
        }
        return "1";
    }

    /**
     * Frames: int time ms, byte changed; when changed, int length + GZIP of RLE records {int count, R, G, B}
     * of the RGB XOR the previous frame. Each frame is written until the next one's time, FPS frames a second.
     */
    private static void writeFrames(DataInputStream in, int pixels, OutputStream out) throws IOException {
        int[] rgb = new int[pixels];
        byte[] frame = null;
        long written = 0;
        try {
            while (true) {
                long time = in.readInt();
                boolean changed = in.readByte() != 0;
                byte[] packed = changed ? in.readNBytes(in.readInt()) : null;
                while (frame != null && written * 1000 / FPS < time) {
                    out.write(frame);
                    written++;
                }
                if (changed) {
                    try (DataInputStream rle = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(packed)))) {
                        int pos = 0;
                        while (pos < pixels) {
                            int count = rle.readInt();
                            int d = (rle.readUnsignedByte() << 16) | (rle.readUnsignedByte() << 8) | rle.readUnsignedByte();
                            for (int end = Math.min(pixels, pos + count); pos < end; pos++) {
                                rgb[pos] ^= d;
                            }
                        }
                    }
                }
                if (frame == null || changed) {
                    frame = new byte[pixels * 3];
                    for (int i = 0; i < pixels; i++) {
                        frame[i * 3] = (byte) (rgb[i] >> 16);
                        frame[i * 3 + 1] = (byte) (rgb[i] >> 8);
                        frame[i * 3 + 2] = (byte) rgb[i];
                    }
                }
            }
        } catch (EOFException e) {
            // end of the recording (a last frame may be cut off)
        }
        if (frame == null) {
            throw new IOException("录像中没有画面");
        }
        out.write(frame);
    }
}
