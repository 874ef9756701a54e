// Stand-in for the link-preview server that Remote Config key link_preview_api_url names: GET /?url=<page> reads the page's title, description and image.
package com.jalvitix.stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinkPreviewServer {

    private static final int TIMEOUT_MS = 5000;
    private static final int MAX_REDIRECTS = 5;
    private static final int MAX_PAGE_BYTES = 1024 * 1024;

    private static final Pattern META = Pattern.compile("<meta\\s[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTRIBUTE = Pattern.compile(
            "([\\w:.-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+))");
    private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern CHARSET = Pattern.compile("charset=[\"']?([A-Za-z0-9][\\w.:-]*)", Pattern.CASE_INSENSITIVE);
    private static final Pattern ENTITY = Pattern.compile("&(#x[0-9a-fA-F]{1,6}|#[0-9]{1,7}|amp|lt|gt|quot|apos|nbsp);");

    private static HttpServer server;
    private static ExecutorService executor;

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Link-preview server on http://127.0.0.1:" + port + "/");
    }

    /**
     * Starts the server on 127.0.0.1 (port 0 picks a free one) and returns its port.
     */
    public static synchronized int start(int port) throws IOException {
        stop();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", LinkPreviewServer::handle);
        // Requests run on their own threads, so a page may be served by the same process.
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String pageUrl = queryParameter(exchange.getRequestURI().getRawQuery(), "url");
            if (pageUrl == null || !pageUrl.matches("(?i)https?://.+")) {
                send(exchange, 400, error("A http or https page is expected in the url parameter"));
                return;
            }
            JsonObject preview;
            try {
                preview = preview(new URL(pageUrl));
            } catch (IOException e) {
                send(exchange, 502, error("The page could not be fetched: " + e.getMessage()));
                return;
            }
            send(exchange, 200, preview);
        } finally {
            exchange.close();
        }
    }

    private static String queryParameter(String rawQuery, String name) throws UnsupportedEncodingException {
        if (rawQuery == null) {
            return null;
        }
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0 && pair.substring(0, equals).equals(name)) {
                return URLDecoder.decode(pair.substring(equals + 1), "UTF-8");
            }
        }
        return null;
    }

    /**
     * Fetches the page, following redirects (also between http and https), and reads its preview.
     */
    static JsonObject preview(URL url) throws IOException {
        HttpURLConnection connection = null;
        for (int redirects = 0; ; redirects++) {
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible; link-preview)");
            connection.setRequestProperty("Accept", "text/html,application/xhtml+xml;q=0.9,*/*;q=0.8");
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            if (code / 100 == 3 && location != null && redirects < MAX_REDIRECTS) {
                connection.disconnect();
                url = new URL(url, location);
                continue;
            }
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " from " + url);
            }
            break;
        }
        String html;
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; bytes.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            byte[] page = bytes.toByteArray();
            html = new String(page, charset(connection.getContentType(), page));
        } finally {
            connection.disconnect();
        }

        Map<String, String> metas = new HashMap<>();
        Matcher meta = META.matcher(html);
        while (meta.find()) {
            Map<String, String> attributes = new HashMap<>();
            Matcher attribute = ATTRIBUTE.matcher(meta.group());
            while (attribute.find()) {
                String value = attribute.group(2) != null ? attribute.group(2)
                        : attribute.group(3) != null ? attribute.group(3) : attribute.group(4);
                attributes.put(attribute.group(1).toLowerCase(Locale.US), value);
            }
            String key = attributes.containsKey("property") ? attributes.get("property") : attributes.get("name");
            String content = attributes.get("content");
            if (key != null && content != null && !metas.containsKey(key.toLowerCase(Locale.US))) {
                metas.put(key.toLowerCase(Locale.US), text(content));
            }
        }
        String title = metas.get("og:title");
        if (title == null) {
            Matcher titleTag = TITLE.matcher(html);
            title = titleTag.find() ? text(titleTag.group(1)) : null;
        }
        String description = metas.containsKey("og:description") ? metas.get("og:description") : metas.get("description");
        String image = metas.get("og:image");

        JsonObject preview = new JsonObject();
        preview.addProperty("title", title);
        preview.addProperty("description", description);
        if (image != null && !image.isEmpty()) {
            try {
                preview.addProperty("image", new URL(url, image).toString());
            } catch (MalformedURLException e) {
                // An image address that is no URL is left out.
            }
        }
        return preview;
    }

    /**
     * The charset of the Content-Type header, else of a meta tag near the top of the page, else UTF-8.
     */
    private static Charset charset(String contentType, byte[] page) {
        String head = new String(page, 0, Math.min(page.length, 2048), StandardCharsets.ISO_8859_1);
        for (String source : new String[]{contentType, head}) {
            Matcher matcher = CHARSET.matcher(source == null ? "" : source);
            if (matcher.find() && Charset.isSupported(matcher.group(1))) {
                return Charset.forName(matcher.group(1));
            }
        }
        return StandardCharsets.UTF_8;
    }

    /**
     * Text of an HTML fragment: tags dropped, common entities decoded, white space collapsed.
     */
    private static String text(String html) {
        Matcher entity = ENTITY.matcher(html.replaceAll("<[^>]*>", ""));
        StringBuffer text = new StringBuffer();
        while (entity.find()) {
            String name = entity.group(1);
            String replacement;
            if (name.startsWith("#")) {
                int codePoint = name.startsWith("#x") ? Integer.parseInt(name.substring(2), 16)
                        : Integer.parseInt(name.substring(1));
                replacement = Character.isValidCodePoint(codePoint) ? new String(Character.toChars(codePoint))
                        : entity.group();
            } else {
                replacement = name.equals("amp") ? "&" : name.equals("lt") ? "<" : name.equals("gt") ? ">"
                        : name.equals("quot") ? "\"" : name.equals("apos") ? "'" : " ";
            }
            entity.appendReplacement(text, Matcher.quoteReplacement(replacement));
        }
        entity.appendTail(text);
        return text.toString().replaceAll("\\s+", " ").trim();
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
