// Stand-in of the platform's save service: stores the bills without running any plug-in.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.DataStore;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            DataStore.save(dataEntity);
        }
        return dataEntities;
    }
}
