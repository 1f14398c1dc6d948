/*
 * Runs each command at once inside execute, with no thread hop and no queueing.
 */
package unnamed;

import java.util.concurrent.Executor;

/**
 * Runs location callbacks on the thread that delivers them.
 */
public final class LocationExecutor implements Executor {
    @Override
    public void execute(Runnable command) {
        command.run();
    }
}
