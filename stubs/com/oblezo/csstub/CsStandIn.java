package com.oblezo.csstub;

/*
 * STAND-IN for the content-sharing server the chat sends pictures, audio, video and locations
 * through (com.oblezo.android.pico.contentsharing.CSManager), which cannot be had. It is a small
 * JDK HttpServer on 127.0.0.1 serving /v1.0/<end point>/<command>, the commands CSManager calls:
 *  - uploadContent: a multipart/form-data POST whose part "fileUpload" carries the file; the file
 *    is kept in memory under a new access token, answered in the "accessToken" header, and its
 *    file name is its content id;
 *  - getStatus (after each upload), getThumbnail, getContent: the content named by the headers
 *    "accessToken" and "fileName". getStatus answers 200 for stored content; getThumbnail the
 *    picture scaled to at most 64 pixels a side as JPEG (none, 404, for content that is not a
 *    picture); getContent the stored bytes. Unknown content is 404.
 * The end point (the app's content_sharing_end_point) may be any path between /v1.0/ and the command.
 *
 * Start: java -cp <classes> com.oblezo.csstub.CsStandIn [PORT]
 * The app takes its address from the domain attributes com.ixlator.cs.primary.host/.port.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

public class CsStandIn {

    static final int THUMBNAIL_SIZE = 64;

    /** One uploaded file. */
    public static final class Content {
        public final String fileName;
        public final String accessToken;
        public final byte[] bytes;

        Content(String fileName, String accessToken, byte[] bytes) {
            this.fileName = fileName;
            this.accessToken = accessToken;
            this.bytes = bytes;
        }
    }

    /** Stored content by access token. */
    private final Map<String, Content> contents = new LinkedHashMap<String, Content>();
    /** "command fileName" of every request served, in order. */
    private final List<String> requests = new ArrayList<String>();
    private HttpServer http;

    public void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/v1.0/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } catch (Exception e) {
                    e.printStackTrace();
                    answer(exchange, 500, null);
                } finally {
                    exchange.close();
                }
            }
        });
        http.start();
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public synchronized List<Content> contents() {
        return new ArrayList<Content>(contents.values());
    }

    public synchronized List<String> requests() {
        return new ArrayList<String>(requests);
    }

    private void serve(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String command = path.substring(path.lastIndexOf('/') + 1);
        String method = exchange.getRequestMethod();
        if (command.equals("uploadContent") && method.equals("POST")) {
            upload(exchange);
            return;
        }
        String token = exchange.getRequestHeaders().getFirst("accessToken");
        String fileName = exchange.getRequestHeaders().getFirst("fileName");
        Content content;
        synchronized (this) {
            requests.add(command + " " + fileName);
            content = token == null ? null : contents.get(token);
            if (content != null && !content.fileName.equals(fileName)) {
                content = null;
            }
        }
        if (content == null) {
            answer(exchange, 404, null);
        } else if (command.equals("getStatus") && method.equals("GET")) {
            answer(exchange, 200, null);
        } else if (command.equals("getThumbnail") && method.equals("GET")) {
            byte[] thumbnail = thumbnail(content.bytes);
            answer(exchange, thumbnail == null ? 404 : 200, thumbnail);
        } else if (command.equals("getContent") && method.equals("GET")) {
            answer(exchange, 200, content.bytes);
        } else {
            answer(exchange, 404, null);
        }
    }

    private void upload(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) {
            answer(exchange, 400, null);
            return;
        }
        byte[] body = readAll(exchange.getRequestBody());
        String[] part = filePart(body, contentType.substring(b + "boundary=".length()), "fileUpload");
        if (part == null) {
            answer(exchange, 400, null);
            return;
        }
        byte[] bytes = part[1].getBytes(StandardCharsets.ISO_8859_1);
        String token = UUID.randomUUID().toString();
        Content content = new Content(part[0], token, bytes);
        synchronized (this) {
            requests.add("uploadContent " + part[0]);
            contents.put(token, content);
        }
        exchange.getResponseHeaders().set("accessToken", token);
        answer(exchange, 200, null);
    }

    /**
     * The file name and the bytes (as ISO-8859-1 text) of the form part named field, or null.
     */
    private static String[] filePart(byte[] body, String boundary, String field) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int at = text.indexOf(delimiter);
        while (at >= 0) {
            int headStart = at + delimiter.length() + 2;
            int headEnd = text.indexOf("\r\n\r\n", headStart);
            int next = text.indexOf("\r\n" + delimiter, headStart);
            if (headEnd < 0 || next < 0) {
                return null;
            }
            String head = text.substring(headStart, headEnd);
            if (head.contains("name=\"" + field + "\"")) {
                int f = head.indexOf("filename=\"");
                String fileName = f < 0 ? field : head.substring(f + 10, head.indexOf('"', f + 10));
                return new String[] {fileName, text.substring(headEnd + 4, next)};
            }
            at = next + 2;
        }
        return null;
    }

    private static byte[] thumbnail(byte[] bytes) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
        if (image == null) {
            return null;
        }
        float scale = Math.min(1f, (float) THUMBNAIL_SIZE / Math.max(image.getWidth(), image.getHeight()));
        int w = Math.max(1, Math.round(image.getWidth() * scale));
        int h = Math.max(1, Math.round(image.getHeight() * scale));
        BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = small.createGraphics();
        g.drawImage(image, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(small, "jpg", out);
        return out.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    public static void main(String[] args) throws Exception {
        CsStandIn cs = new CsStandIn();
        cs.start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("content-sharing stand-in on http://127.0.0.1:" + cs.port());
        Thread.currentThread().join();
    }
}
