/*
 * Process-wide singleton around one ReentrantLock. Each myLock must be matched by a myUnlock on
 * the same thread, usually in a finally block, because an unmatched hold keeps every other caller
 * waiting.
 */
package GarleLin;

import java.util.concurrent.locks.ReentrantLock;

/**
 * The core's global lock: every call into the core and every callback out of it runs under it.
 * Re-entrant, so a callback may call back into the core on the same thread.
 */
public class CLock
{
    private static final CLock instance = new CLock();

    private final ReentrantLock lock = new ReentrantLock();

    public static CLock getInstance()
    {
        return instance;
    }

    private CLock()
    {
    }

    public void myLock()
    {
        lock.lock();
    }

    public void myUnlock()
    {
        lock.unlock();
    }
}
