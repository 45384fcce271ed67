// Stand-in for the platform's form control: a keyed control of a view. Clicking it fires
// beforeClick (may cancel) and click on its click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;

public class Control {
    protected final String key;
    protected final IFormView view;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public Control(String key, IFormView view) {
        this.key = key;
        this.view = view;
    }

    public String getKey() {
        return key;
    }

    public IFormView getView() {
        return view;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** The user clicks the control. */
    public void click() {
        BeforeClickEvent before = new BeforeClickEvent(this);
        for (ClickListener listener : clickListeners) {
            listener.beforeClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        for (ClickListener listener : clickListeners) {
            listener.click(new EventObject(this));
        }
    }
}
