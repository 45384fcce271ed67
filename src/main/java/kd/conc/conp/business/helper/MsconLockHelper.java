/*
 * Builds distributed locks for perform bill ids, one key per distinct id formed from a fixed path
 * pattern, created through LockHelper with the given reentrancy.
 */
package kd.conc.conp.business.helper;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dlock.DLock;
import kd.conc.conbs.business.helper.LockHelper;

public class MsconLockHelper {

    public static List<DLock> createPerformDLocks(Set<Long> ids, boolean isReentrant) {
        String prefix =  "mpscmm/mscon/perform/%s";
        Set<String> keys = ids.stream().map(it -> String.format(prefix, it)).collect(Collectors.toSet());
        return LockHelper.createDLocks(keys, isReentrant);
    }

}
