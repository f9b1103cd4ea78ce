// Stand-in for the feed publishers' web servers: serves the files of one folder over HTTP.
package stubs.feed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves "/feeds/<path>" from a folder, with ETag and Last-Modified (304 when the client has them),
 * byte ranges (206), an optional throttle, and 404 for anything else.
 */
public class FeedServer implements HttpHandler {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final File root;
    private volatile int bytesPerSecond;

    public FeedServer(File root) {
        this.root = root;
    }

    /** Limits the speed of every response body; 0 lifts the limit. */
    public void setThrottle(int bytesPerSecond) {
        this.bytesPerSecond = bytesPerSecond;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring("/feeds/".length());
            File file = new File(root, path);
            if (path.contains("..") || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            long length = file.length();
            long modified = file.lastModified() / 1000 * 1000;
            String eTag = "\"" + Long.toHexString(modified) + "-" + Long.toHexString(length) + "\"";
            exchange.getResponseHeaders().set("ETag", eTag);
            exchange.getResponseHeaders().set("Last-Modified", httpDate().format(new Date(modified)));
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            exchange.getResponseHeaders().set("Content-Type", contentType(path));
            if (notModified(exchange, eTag, modified)) {
                exchange.sendResponseHeaders(304, -1);
                return;
            }
            long start = 0;
            long end = length - 1;
            int status = 200;
            Matcher range = RANGE.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
            if (range.matches()) {
                start = Long.parseLong(range.group(1));
                if (!range.group(2).isEmpty()) {
                    end = Math.min(end, Long.parseLong(range.group(2)));
                }
                if (start >= length || start > end) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                    exchange.sendResponseHeaders(416, -1);
                    return;
                }
                exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
                status = 206;
            }
            long count = end - start + 1;
            exchange.sendResponseHeaders(status, count == 0 ? -1 : count);
            send(file, start, count, exchange.getResponseBody());
        } finally {
            exchange.close();
        }
    }

    private static boolean notModified(HttpExchange exchange, String eTag, long modified) {
        String ifNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
        if (ifNoneMatch != null) {
            // HTTP lets If-None-Match carry a comma-separated list of tags, weak tags, or "*".
            // Here a 304 comes only when the header equals this file's single strong tag exactly,
            // so any of those other forms always gets the full response.
            return ifNoneMatch.equals(eTag);
        }
        String ifModifiedSince = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        try {
            // Only the "EEE, dd MMM yyyy HH:mm:ss GMT" date form parses here. HTTP also requires
            // recipients to accept two older date forms, which this stub treats as unparseable, so
            // it sends the full response instead of a 304.
            return ifModifiedSince != null && httpDate().parse(ifModifiedSince).getTime() >= modified;
        } catch (ParseException e) {
            return false;
        }
    }

    private void send(File file, long start, long count, OutputStream out) throws IOException {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            in.skipNBytes(start);
            byte[] buffer = new byte[8192];
            while (count > 0) {
                int limit = bytesPerSecond;
                int chunk = (int) Math.min(count, limit > 0 ? Math.max(1, Math.min(buffer.length, limit / 10)) : buffer.length);
                int read = in.read(buffer, 0, chunk);
                if (read < 0) {
                    break;
                }
                out.write(buffer, 0, read);
                out.flush();
                count -= read;
                if (limit > 0) {
                    sleep(read * 1000L / limit);
                }
            }
        }
    }

    private static void sleep(long millis) throws IOException {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    private static SimpleDateFormat httpDate() {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    private static String contentType(String path) {
        String name = path.toLowerCase(Locale.ROOT);
        if (name.endsWith(".rss") || name.endsWith(".rdf") || name.endsWith(".atom") || name.endsWith(".xml")) {
            return "application/xml; charset=utf-8";
        }
        if (name.endsWith(".html")) {
            return "text/html; charset=utf-8";
        }
        if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        }
        if (name.endsWith(".png")) {
            return "image/png";
        }
        return "application/octet-stream";
    }
}
