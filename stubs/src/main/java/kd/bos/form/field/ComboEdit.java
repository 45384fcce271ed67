// Stand-in for the platform's combo field control: it keeps the options a plug-in sets for the
// caller to read.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class ComboEdit extends Control {
    private List<ComboItem> comboItems = new ArrayList<>();

    public ComboEdit(String key, IFormView view) {
        super(key, view);
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    /** The options last set, in order. */
    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
