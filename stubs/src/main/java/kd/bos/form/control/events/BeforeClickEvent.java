// Stand-in for the platform's before-click event: its source is the clicked control; may be cancelled.
package kd.bos.form.control.events;

import kd.bos.form.events.CancelEventArgs;

public class BeforeClickEvent extends CancelEventArgs {
    public BeforeClickEvent(Object source) {
        super(source);
    }
}
