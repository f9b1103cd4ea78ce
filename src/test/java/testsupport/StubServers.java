/*
 * Keeps at most one StubServer in a static field. start closes any earlier one, opens a new one on
 * port 0 so the system picks a free port, and points the app's server address at it. stop closes
 * and forgets it, and does nothing when none runs.
 */
package testsupport;

import com.appyet.context.ApplicationContext;

import java.io.IOException;
import java.io.UncheckedIOException;

import stubs.StubServer;

/** Starts the stub server on a free port and points the app's server address at it. */
public final class StubServers {
    private static StubServer server;

    private StubServers() {
    }

    public static StubServer start(ApplicationContext app) {
        try {
            stop();
            server = StubServer.start(0);
            app.settings.setServerAddress("localhost:" + server.getPort());
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }
}
