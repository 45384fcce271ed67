// Stand-in of the platform's data entity base: a record with a primary key and a type.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public abstract class DataEntityBase {
    public abstract Object getPkValue();

    public abstract DynamicObjectType getDataEntityType();
}
