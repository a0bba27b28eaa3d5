// Stand-in for the host platform's distributed lock: an in-memory lock per key; a key held elsewhere is refused.
package kd.bos.dlock;

import java.util.HashSet;
import java.util.Set;

public class DLock implements AutoCloseable {
    private static final Set<String> HELD = new HashSet<>();
    private final String key;
    private boolean locked;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    public static DLock create(String key, String description) {
        return new DLock(key);
    }

    /** Holds a key as if another process had it locked (the runner's "locks" setting). */
    public static synchronized void holdElsewhere(String key) {
        HELD.add(key);
    }

    public static synchronized void reset() {
        HELD.clear();
    }

    public boolean tryLock() {
        synchronized (DLock.class) {
            if (HELD.contains(key)) {
                return false;
            }
            HELD.add(key);
            locked = true;
            return true;
        }
    }

    public boolean tryLock(long waitMillis) {
        return tryLock();
    }

    public void unlock() {
        synchronized (DLock.class) {
            if (locked) {
                HELD.remove(key);
                locked = false;
            }
        }
    }

    @Override
    public void close() {
        unlock();
    }
}
