// Stand-in for the platform's toolbar: clicking one of its items fires itemClick on its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public Toolbar(String key, IFormView view) {
        super(key, view);
    }

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    /** The user clicks the item of this toolbar. */
    public void itemClick(String itemKey) {
        for (ItemClickListener listener : itemClickListeners) {
            listener.itemClick(new ItemClickEvent(this, itemKey));
        }
    }
}
