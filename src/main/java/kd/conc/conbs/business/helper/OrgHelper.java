/*
 * Org lookups that read bos_org records. getOrgBaseCurrencyId returns 0 when nothing is found.
 * getDefaultAccountOrgIdByOrgId returns the settlement org as a map of id, number and name, or
 * null when there is none.
 */
package kd.conc.conbs.business.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 组织帮助类
 */
public class OrgHelper {

    /**
     * 组织的本位币
     *
     * @param orgId 组织id
     * @return 本位币id，没有时为0
     */
    public static long getOrgBaseCurrencyId(long orgId) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        // A missing org gives 0, as does an org whose basecurrency_id is 0.
        return org == null ? 0L : org.getLong("basecurrency_id");
    }

    /**
     * 组织的默认核算（结算）组织
     *
     * @param orgId        组织id
     * @param selfWhenNone 组织未设置默认结算组织时，是否取组织自身
     * @param onlyEnable   是否只取启用的结算组织
     * @return 结算组织的id、编码、名称，没有时为null
     */
    public static Map<String, Object> getDefaultAccountOrgIdByOrgId(Long orgId, Boolean selfWhenNone, Boolean onlyEnable) {
        // A null id or an org that cannot be loaded gives null.
        DynamicObject org = orgId == null ? null : BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        if (org == null) {
            return null;
        }
        DynamicObject settleOrg = org.getDynamicObject("settleorg");
        // Boolean.TRUE.equals treats a null flag as false, so the org itself is used only when
        // selfWhenNone is TRUE.
        if (settleOrg == null && Boolean.TRUE.equals(selfWhenNone)) {
            settleOrg = org;
        }
        // A disabled settlement org gives null when onlyEnable is TRUE; there is no fallback to
        // the org itself in that case. With FALSE and TRUE, as ConPerformTplHelper passes, an org
        // without an enabled settlement org gives null.
        if (settleOrg == null || (Boolean.TRUE.equals(onlyEnable) && !settleOrg.getBoolean("enable"))) {
            return null;
        }
        Map<String, Object> result = new HashMap<>(4);
        // The id is the settlement org's primary key value, which callers cast to Long.
        result.put("id", settleOrg.getPkValue());
        result.put("number", settleOrg.getString("number"));
        result.put("name", settleOrg.getString("name"));
        return result;
    }
}
