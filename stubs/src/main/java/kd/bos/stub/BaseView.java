// Stand-in for what the platform's form and list views share: the show parameter, the page cache,
// and what the view shows (messages by kind, visibility, forms shown, data returned), kept for the
// caller to read.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.PageCache;
import kd.bos.form.control.Control;

public abstract class BaseView implements IFormView {
    private final FormShowParameter formShowParameter;
    private final IPageCache pageCache;
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, List<String>> messages = new LinkedHashMap<>();
    private final List<String> allMessages = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private Object returnData;

    protected BaseView(FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
        this.pageCache = new PageCache(formShowParameter.getPageId());
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public void returnDataToParent(Object returnData) {
        this.returnData = returnData;
    }

    public Object getReturnData() {
        return returnData;
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    /** What the view last made of the control's visibility, or null when it never set it. */
    public Boolean getVisible(String key) {
        return visible.get(key);
    }

    private void keep(String kind, String message) {
        messages.computeIfAbsent(kind, k -> new ArrayList<>()).add(message);
        allMessages.add(message);
    }

    @Override
    public void showTipNotification(String message) {
        keep("tip", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        keep("success", message);
    }

    @Override
    public void showErrorNotification(String message) {
        keep("error", message);
    }

    @Override
    public void showMessage(String message) {
        keep("message", message);
    }

    /** Every message the view showed, in order. */
    public List<String> getMessages() {
        return allMessages;
    }

    /** The messages of one kind: tip, success, error or message. */
    public List<String> getMessages(String kind) {
        return messages.getOrDefault(kind, new ArrayList<>());
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    /** The forms this view asked to show, in order. */
    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            control = createControl(key);
            if (control != null) {
                controls.put(key, control);
            }
        }
        return (T) control;
    }

    /** The control of that key that the view has, or null; getControl keeps it. */
    protected abstract Control createControl(String key);

    /** A control of the type that the metadata names: a class of kd.bos.form.control or kd.bos.form.field. */
    protected Control newControl(String key, String controlType) {
        for (String packageName : new String[] {"kd.bos.form.control.", "kd.bos.form.field."}) {
            try {
                Class<?> controlClass = Class.forName(packageName + controlType);
                return (Control) controlClass.getConstructor(String.class, IFormView.class).newInstance(key, this);
            } catch (ClassNotFoundException e) {
                // try the next package
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create control " + key, e);
            }
        }
        throw new IllegalStateException("unknown control type " + controlType + " of " + key);
    }

    @Override
    public void updateView(String key) {
        // the stand-in renders nothing: the model already holds the value
    }
}
