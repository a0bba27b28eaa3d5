// Stand-in for the host platform's thread pools.
package kd.bos.threads;

import kd.bos.host.ThreadPoolsHost;

public final class ThreadPools {
    private ThreadPools() {
    }

    /**
     * The name and size limits are ignored here, whereas the platform builds a pool bounded by
     * them.
     */
    public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize) {
        return new ThreadPool();
    }

    public static void executeOnce(String name, Runnable task) {
        ThreadPoolsHost.submit(task);
    }
}
