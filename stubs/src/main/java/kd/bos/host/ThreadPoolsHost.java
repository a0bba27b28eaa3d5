// Part of the host stand-in: the background tasks the product starts, which the runner waits for before it prints.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class ThreadPoolsHost {
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "host-pool");
        t.setDaemon(true);
        return t;
    });
    private static final List<Future<?>> RUNNING = new ArrayList<>();

    private ThreadPoolsHost() {
    }

    public static synchronized Future<?> submit(Runnable task) {
        Future<?> f = POOL.submit(task);
        RUNNING.add(f);
        return f;
    }

    /** Waits for every task started so far, and for the tasks those started. */
    public static void awaitAll() {
        while (true) {
            List<Future<?>> now;
            synchronized (ThreadPoolsHost.class) {
                now = new ArrayList<>(RUNNING);
                RUNNING.clear();
            }
            if (now.isEmpty()) {
                return;
            }
            for (Future<?> f : now) {
                try {
                    f.get();
                } catch (Exception ex) {
                    Host.record("backgroundErrors", String.valueOf(ex.getCause() == null ? ex : ex.getCause()));
                }
            }
        }
    }
}
