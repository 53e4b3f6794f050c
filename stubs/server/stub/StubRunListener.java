/*
 * Stand-in wiring for the app's servers, not part of the app: a surefire RunListener that starts
 * the stub HTTPS server (StubServer) once per test JVM, before any Robolectric sandbox installs
 * Conscrypt. It is left running: its threads are daemons and end with the JVM (stopping it could
 * wait forever on a live stream that a player no longer reads). Skipped when -Dstub.external=true or when the port
 * is already taken by a stub server running on its own.
 */
package stub;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class StubRunListener extends RunListener {

    @Override
    public void testRunStarted(Description description) throws Exception {
        StubServer.startOnce();
    }
}
