// Stand-in for the platform's before-close event: a cancelled close keeps the form open.
package kd.bos.form.events;

public class BeforeClosedEvent extends CancelEventArgs {
    public BeforeClosedEvent(Object source) {
        super(source);
    }
}
