// Stand-in for the platform's form view: what plug-ins ask of the open form (its model, controls,
// page cache, operations, messages). Bill views and list views implement it.
package kd.bos.form;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    IDataModel getModel();

    /** The control of that key, or null when the form has none. */
    <T extends Control> T getControl(String key);

    String getEntityId();

    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void returnDataToParent(Object returnData);

    void setVisible(Boolean visible, String... keys);

    void showTipNotification(String message);

    void showSuccessNotification(String message);

    void showErrorNotification(String message);

    void showMessage(String message);

    void showForm(FormShowParameter parameter);

    void updateView(String key);
}
