// Stand-in for the host platform's thread pool: tasks run in the background and the runner waits for them.
package kd.bos.threads;

import java.util.concurrent.Future;

import kd.bos.host.ThreadPoolsHost;

public class ThreadPool {
    public void execute(Runnable task) {
        ThreadPoolsHost.submit(task);
    }

    public Future<?> submit(Runnable task) {
        return ThreadPoolsHost.submit(task);
    }

    public void close() {
    }
}
