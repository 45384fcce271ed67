/*
 * Distributed locks, one per key, taken all or nothing. Callers create the locks with
 * createDLocks, acquire them with tryDLocks, and release the same list with unDLocks when the work
 * is done.
 */
package kd.conc.conbs.business.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;

public class LockHelper {

    /**
     * 按锁键创建分布式锁，可重入锁由同一线程可再次获取
     */
    public static List<DLock> createDLocks(Set<String> keys, boolean isReentrant) {
        // Locks are acquired later in the set's iteration order.
        List<DLock> lockList = new ArrayList<>(keys.size());
        for (String key : keys) {
            lockList.add(isReentrant ? DLock.createReentrant(key) : DLock.create(key));
        }
        return lockList;
    }

    /**
     * 逐个加锁，任一失败则释放已获取的锁并抛出异常；timeout为空时不等待
     */
    public static void tryDLocks(List<DLock> lockList, Long timeout) {
        List<DLock> lockedList = new ArrayList<>(lockList.size());
        for (DLock lock : lockList) {
            // A null timeout means a single attempt with no wait.
            boolean locked = timeout == null ? lock.tryLock() : lock.tryLock(timeout);
            if (!locked) {
                // Only the locks this call acquired are released before the exception, so a caller
                // that catches it holds none of the list.
                unDLocks(lockedList);
                throw new KDBizException(String.format(ResManager.loadKDString("数据正在被处理，加锁失败：%s", "LockHelper_0", "conc-conbs"), lock.getKey()));
            }
            lockedList.add(lock);
        }
    }

    /**
     * 释放锁，锁列表为空时不处理
     */
    public static void unDLocks(List<DLock> lockList) {
        // A null list is a no-op; an empty list simply loops zero times.
        if (lockList == null) {
            return;
        }
        for (DLock lock : lockList) {
            lock.unlock();
        }
    }
}
