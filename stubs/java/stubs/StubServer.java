// Stand-in for the app's servers (feed publishers and the forum) on this machine, for runs and tests.
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import stubs.feed.FeedServer;
import stubs.forum.ForumServer;

/** One HTTP server on localhost: "/feeds/" serves stubs/feeds, "/forum/" the forum stand-in. */
public class StubServer {
    private final HttpServer server;
    private final FeedServer feedServer;

    private StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        feedServer = new FeedServer(new File("stubs/feeds"));
        server.createContext("/feeds/", feedServer);
        server.createContext("/forum/", new ForumServer(new File("stubs/forum/seed.json")));
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "StubServer");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    /** Starts a server on the port (0 = a free one). */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The "/feeds/" handler, e.g. to throttle downloads. */
    public FeedServer getFeedServer() {
        return feedServer;
    }

    public void stop() {
        server.stop(0);
    }

    /** Runs the stand-in until killed; the port is the first argument (default 8080). */
    public static void main(String[] args) throws IOException {
        StubServer stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stub server on localhost:" + stub.getPort());
    }
}
