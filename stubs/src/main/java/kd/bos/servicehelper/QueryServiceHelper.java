// Stand-in of the platform's query service: flat rows from the in-memory store, one per bill or per
// entry row when an entry field is selected.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;
import kd.bos.stub.QueryEngine;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return QueryEngine.query(entityName, selectFields, filters);
    }

    public static boolean exists(String entityName, Object pk) {
        return DataStore.find(entityName, pk) != null;
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                       String orderBy) {
        // orderBy is ignored, so rows keep store order, where the platform sorts them by it.
        return new DataSet(QueryEngine.query(entityName, selectFields, filters));
    }
}
