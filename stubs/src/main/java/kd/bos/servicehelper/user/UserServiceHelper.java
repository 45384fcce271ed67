// Stand-in of the platform's user service: the current user from the request context, users'
// departments from the bos_user records in the store (entry "entryentity": dpt, ismain).
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.DataStore;

public class UserServiceHelper {
    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /** One map {user id: main department id} per user that has a main department. */
    public static List<Map<Long, Long>> getUserMainOrgId(List<Long> userIds) {
        List<Map<Long, Long>> result = new ArrayList<>();
        for (Long userId : userIds) {
            long deptId = userId == null ? 0L : getUserMainOrgId(userId.longValue());
            if (deptId != 0L) {
                result.add(Collections.singletonMap(userId, deptId));
            }
        }
        return result;
    }

    /** The user's main department id, 0 when the user has none. */
    public static long getUserMainOrgId(long userId) {
        DynamicObject user = DataStore.find("bos_user", userId);
        if (user != null) {
            for (DynamicObject row : user.getDynamicObjectCollection("entryentity")) {
                if (row.getBoolean("ismain")) {
                    return row.getLong("dpt_id");
                }
            }
        }
        return 0L;
    }
}
