// Stand-in for the platform change model's base service: a change bill's service names, per entry, its
// toolbar and add/delete/modify buttons and its change-type and source-id fields.
package kd.mpscmm.msbd.changemodel.business.service;

import java.util.Map;

public abstract class XBillChangeService {

    public abstract Map<String, Map<String, String>> getXBillEntryAndOp();
}
