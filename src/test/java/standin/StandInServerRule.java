/*
 * Starts a new StandInServer before each test, exposes it through the public server field, and
 * stops it afterwards.
 */
package standin;

import org.junit.rules.ExternalResource;

/** Runs a StandInServer around each test. */
public class StandInServerRule extends ExternalResource {
    public StandInServer server;

    @Override
    protected void before() throws Throwable {
        server = StandInServer.start();
    }

    @Override
    protected void after() {
        server.stop();
    }
}
