// Stand-in for the platform's before-operation event of a form: a plug-in may cancel the operation.
package kd.bos.form.events;

import kd.bos.form.operate.FormOperate;

public class BeforeDoOperationEventArgs extends CancelEventArgs {
    public BeforeDoOperationEventArgs(FormOperate source) {
        super(source);
    }
}
