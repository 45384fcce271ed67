// Stand-in of the platform's distributed lock: in-process, keyed by string, held by a thread; a
// reentrant lock may be taken again by the thread that holds it.
package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;

public class DLock implements AutoCloseable {
    private static final Map<String, Object[]> HELD = new HashMap<>();
    private final String key;
    private final boolean reentrant;
    private int taken;

    private DLock(String key, boolean reentrant) {
        this.key = key;
        this.reentrant = reentrant;
    }

    public static DLock create(String key) {
        return new DLock(key, false);
    }

    public static DLock createReentrant(String key) {
        return new DLock(key, true);
    }

    public String getKey() {
        return key;
    }

    public boolean tryLock() {
        synchronized (HELD) {
            Object[] holder = HELD.get(key);
            if (holder == null) {
                HELD.put(key, new Object[]{Thread.currentThread(), 1});
            } else if (reentrant && holder[0] == Thread.currentThread()) {
                holder[1] = (Integer) holder[1] + 1;
            } else {
                return false;
            }
            taken++;
            return true;
        }
    }

    public boolean tryLock(long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!tryLock()) {
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    /** Releases one hold that this lock took; a lock that holds nothing does nothing. */
    public void unlock() {
        synchronized (HELD) {
            Object[] holder = HELD.get(key);
            if (taken == 0 || holder == null) {
                return;
            }
            taken--;
            int count = (Integer) holder[1] - 1;
            if (count == 0) {
                HELD.remove(key);
            } else {
                holder[1] = count;
            }
        }
    }

    @Override
    public void close() {
        while (taken > 0) {
            unlock();
        }
    }
}
