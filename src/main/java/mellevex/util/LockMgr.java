/*
 * Named reentrant locks shared by all instances through a static map; each lock is created on the
 * first request for its name and stays in the map.
 */
package mellevex.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class LockMgr
    {
    private static final Map<String, ReentrantLock> locks = new ConcurrentHashMap<>();

    public boolean lock(String name, long timeoutSeconds)
        {
        try
            {
            // Waits up to timeoutSeconds and returns false on timeout or interrupt; the same
            // thread can lock a name again and must release it as many times.
            return locks.computeIfAbsent(name, n -> new ReentrantLock()).tryLock(timeoutSeconds, TimeUnit.SECONDS);
            }
        catch (InterruptedException ex)
            {
            return false;
            }
        }

    public void release(String name)
        {
        // Only the thread that holds the lock may call this after a successful lock.
        locks.get(name).unlock();
        }
    }
