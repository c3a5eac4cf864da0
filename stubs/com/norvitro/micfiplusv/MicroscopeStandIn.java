/*
 * Stand-in for the Wi-Fi microscope, a device that can't be had here. It is a small HTTP server on
 * 127.0.0.1 that answers, from its own state, what the app asks of the device at 10.10.1.1: the
 * MJPEG stream and control commands on port 8899, the video settings page and apply.cgi on port 80.
 * start() points the JVM's http.proxyHost/http.proxyPort at it, so the app's fixed addresses stay
 * as written and no request leaves this machine.
 */
package com.norvitro.micfiplusv;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

/**
 * Answers every request in one handler that first demands fixed Basic credentials, then picks a
 * route by the port and path of the absolute URI that a proxied request carries, counting a
 * missing port as 80. Commands and apply.cgi write the shared controls, mode index and frame rate.
 * The settings page reads these back, and the stream reads them as it runs: the resolution once
 * when it opens, the frame rate before each pause. start() must run before the app's first request
 * so the proxy properties are set, and close() stops the server and clears them.
 */
public class MicroscopeStandIn implements Closeable {
    static final String BOUNDARY = "boundarydonotcross";
    /** The camera's modes: index, offered (1) or not (0), width, height. */
    static final String[] MODES = {"0,1,640,480", "1,1,320,240", "2,0,1024,768", "3,1,1920,1080", "4,1,800,600"};

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<Integer, Integer> controls = new HashMap<>();
    private final Map<Integer, Integer> factoryValues = new HashMap<>();
    public volatile int modeIndex = 0;
    public volatile int frameRate = 30;
    /** The stream ends by itself after this many frames, or after STREAM_MILLIS. */
    static final int STREAM_FRAMES = 30;
    static final long STREAM_MILLIS = 10000;
    /** With false the stream's parts carry no Content-Length header. */
    public volatile boolean sendContentLength = true;
    private int frameNumber = 0;

    private MicroscopeStandIn() throws IOException {
        factoryValues.put(9963776, 0);   // brightness
        factoryValues.put(9963777, 32);  // contrast
        controls.put(9963776, 10);
        controls.put(9963777, 40);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the stand-in and routes the JVM's plain HTTP to it. */
    public static MicroscopeStandIn start() throws IOException {
        MicroscopeStandIn microscope = new MicroscopeStandIn();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(microscope.server.getAddress().getPort()));
        return microscope;
    }

    public int width() {
        return Integer.parseInt(MODES[modeIndex].split(",")[2]);
    }

    public int height() {
        return Integer.parseInt(MODES[modeIndex].split(",")[3]);
    }

    public synchronized int control(int id) {
        return controls.get(id);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            int port = uri.getPort() < 0 ? 80 : uri.getPort();
            Map<String, String> query = parseQuery(uri.getRawQuery());
            String expected = "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8));
            if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"microscope\"");
                reply(exchange, 401, "text/plain", "unauthorized");
            } else if (port == 8899 && "stream".equals(query.get("action"))) {
                stream(exchange);
            } else if (port == 8899 && "command".equals(query.get("action"))) {
                synchronized (this) {
                    controls.put(Integer.parseInt(query.get("id")), Integer.parseInt(query.get("value")));
                }
                reply(exchange, 200, "text/plain", "ok");
            } else if (port == 80 && uri.getPath().equals("/apply.cgi")) {
                if (query.containsKey("video_idx_sel") && !query.get("video_idx_sel").isEmpty())
                    modeIndex = Integer.parseInt(query.get("video_idx_sel"));
                if (query.containsKey("video_frame_sel") && !query.get("video_frame_sel").isEmpty())
                    frameRate = Integer.parseInt(query.get("video_frame_sel"));
                reply(exchange, 200, "text/html", "<html>saved</html>");
            } else if (port == 80 && uri.getPath().equals("/wizardvideo.asp")) {
                reply(exchange, 200, "text/html", videoPage());
            } else {
                reply(exchange, 404, "text/plain", "not found");
            }
        } finally {
            exchange.close();
        }
    }

    /** The video settings page, whose script holds the camera's modes, current mode and controls. */
    synchronized String videoPage() {
        StringBuilder ctrl = new StringBuilder();
        for (int id : new int[]{9963776, 9963777}) {
            if (ctrl.length() > 0) ctrl.append(", ");
            ctrl.append("{\"name\": \"").append(id == 9963776 ? "Brightness" : "Contrast")
                    .append("\", \"id\": \"").append(id)
                    .append("\", \"type\": \"1\", \"min\": \"0\", \"max\": \"64\", \"step\": \"1\", \"default\": \"")
                    .append(factoryValues.get(id)).append("\", \"value\": \"").append(controls.get(id)).append("\"}");
        }
        return "<html><head><script>\n"
                + "var cameraList = \"" + String.join("#", MODES) + "\";\n"
                + "var video_width = \"" + width() + "\";\n"
                + "var video_height = \"" + height() + "\";\n"
                + "var ctrlList = " + "[" + ctrl + "];\n"
                + "var video_frame_save = \"" + frameRate + "\";\n"
                + "var only_stream = \"0\";\n"
                + "</script></head><body>\n"
                + "<form action=\"apply.cgi\" method=\"get\">\n"
                + "<input type=\"hidden\" name=\"submit_button\" value=\"wizardvideo\">\n"
                + "<input type=\"text\" name=\"video_idx_sel\"><input type=\"text\" name=\"video_frame_sel\">\n"
                + "</form></body></html>\n";
    }

    /** multipart/x-mixed-replace JPEG frames at the resolution current when the stream opens. */
    private void stream(HttpExchange exchange) throws IOException {
        int w = width(), h = height();
        exchange.getResponseHeaders().add("Content-Type", "multipart/x-mixed-replace;boundary=" + BOUNDARY);
        exchange.sendResponseHeaders(200, 0);
        long end = System.currentTimeMillis() + STREAM_MILLIS;
        OutputStream out = exchange.getResponseBody();
        try {
            for (int i = 0; i < STREAM_FRAMES && System.currentTimeMillis() < end; i++) {
                byte[] jpeg = drawFrame(w, h);
                String header = "--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\n"
                        + (sendContentLength ? "Content-Length: " + jpeg.length + "\r\n" : "") + "\r\n";
                out.write(header.getBytes(StandardCharsets.US_ASCII));
                out.write(jpeg);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread.sleep(1000 / Math.max(1, frameRate));
            }
            out.write(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.US_ASCII));
        } catch (IOException | InterruptedException e) {
            // the viewer went away
        }
        out.close();
    }

    /** A frame unlike the one before: its background shade and a square's place follow the count. */
    private byte[] drawFrame(int w, int h) throws IOException {
        int n;
        synchronized (this) {
            n = frameNumber++;
        }
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color((n * 37) % 256, 80, 160));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.fillRect((n * 13) % (w / 2), h / 4, w / 4, h / 4);
        g.dispose();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", bos);
        return bos.toByteArray();
    }

    private static void reply(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new HashMap<>();
        if (query == null) return map;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) map.put(pair, "");
            else map.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return map;
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }
}
