/*
 * Wraps LicenseService.check, which returns null when a licence group allows an entity and a
 * refusal message otherwise. licenseCheck turns a refusal into a cancelled form open carrying that
 * message; checkICAGLicense reports the extract check as a status and message map.
 */
package kd.conc.conbs.business.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.stub.LicenseService;

/**
 * 许可校验帮助类
 */
public class LicenseHelper {

    /**
     * 智能合同提取（ICAG）的许可分组
     */
    private static final String ICAG_LICENSE_GROUP = "ICAG";

    /**
     * 打开表单前校验许可，未通过时取消打开并提示许可服务的拒绝信息
     *
     * @param e            打开前事件
     * @param entityId     打开的表单（实体）标识
     * @param licenseGroup 许可分组
     */
    public static void licenseCheck(PreOpenFormEventArgs e, String entityId, String licenseGroup) {
        // A refusal cancels the open event and carries the service's message.
        String refusal = LicenseService.check(licenseGroup, entityId);
        if (refusal != null) {
            e.setCancel(true);
            e.setCancelMessage(refusal);
        }
    }

    /**
     * 校验智能合同提取的许可
     *
     * @return status：是否通过；msg：未通过时的提示
     */
    public static Map<String, Object> checkICAGLicense() {
        String refusal = LicenseService.check(ICAG_LICENSE_GROUP, "extract");
        Map<String, Object> result = new HashMap<>(4);
        // Status is true exactly when there is no refusal, and msg is then null.
        result.put("status", refusal == null);
        result.put("msg", refusal);
        return result;
    }
}
