/*
 * Describes the bill entries of the inbound perform plan to the change model in
 * XBillChangeService. getXBillEntryAndOp builds one inner map for each of three entries: contract
 * object, perform plan and invoice. Each inner map names the entry's toolbar, its add, delete and
 * modify buttons, and the fields holding the change type and the source row id. A fresh map is
 * built on every call.
 */
package kd.conc.conp.business.service;

import java.util.HashMap;
import java.util.Map;

import kd.mpscmm.msbd.changemodel.business.service.XBillChangeService;

/**
 * @Description 入账履约计划变更模型
 */
public class XInPerformBillChangeService extends XBillChangeService {
    @Override
    public Map<String, Map<String, String>> getXBillEntryAndOp() {
        // The outer map is keyed by entry key. Each inner map uses fixed role names ("entity",
        // "btn_add", "changetype", ...) that map to this bill's own control and field keys.
        Map<String, Map<String, String>> result = new HashMap<>();
        // 合同对象信息
        Map<String, String> billEntry = new HashMap<>();
        billEntry.put("entity", "objectentry");
        billEntry.put("entry_toolbar", "advcontoolbarap3");
        billEntry.put("btn_add", "advconbaritemap4");
        billEntry.put("btn_delete", "advconbaritemap5");
        billEntry.put("btn_modify", "modifyrow");
        billEntry.put("changetype", "objectentrychangetype");
        billEntry.put("srcid","objectentrysrcid");
        // The outer key is read back from the inner "entity" value, so the two cannot drift apart
        // when an entry key is changed.
        result.put(billEntry.get("entity"), billEntry);
        // 履约计划信息
        Map<String, String> payEntry = new HashMap<>();
        payEntry.put("entity", "performentry");
        payEntry.put("entry_toolbar", "advcontoolbarap1");
        payEntry.put("btn_add", "tb_perfromentrynew");
        payEntry.put("btn_delete", "tb_performentrydel");
        payEntry.put("btn_modify", "modifyrow_perform");
        payEntry.put("changetype", "perentrychangetype");
        payEntry.put("srcid","perentrysrcid");
        result.put(payEntry.get("entity"), payEntry);
        // 发票信息
        Map<String, String> issueEntry = new HashMap<>();
        issueEntry.put("entity", "issueentry");
        issueEntry.put("entry_toolbar", "advcontoolbarap2");
        issueEntry.put("btn_add", "advconbaritemap");
        issueEntry.put("btn_delete", "advconbaritemap1");
        issueEntry.put("btn_modify", "modifyrow_issue");
        issueEntry.put("changetype", "issueentrychangetype");
        issueEntry.put("srcid","issueentrysrcid");
        result.put(issueEntry.get("entity"), issueEntry);

        // Holds three entries: objectentry, performentry and issueentry.
        return result;
    }
}
