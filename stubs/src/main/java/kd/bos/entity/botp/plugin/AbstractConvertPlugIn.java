// Stands in for the platform's conversion (push) plug-in base.
package kd.bos.entity.botp.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;

public abstract class AbstractConvertPlugIn {
    private MainEntityType srcMainType;
    private MainEntityType tgtMainType;
    private OperateOption option;

    /** Called by the conversion runner before any event. */
    public void initialize(MainEntityType srcMainType, MainEntityType tgtMainType, OperateOption option) {
        this.srcMainType = srcMainType;
        this.tgtMainType = tgtMainType;
        this.option = option;
    }

    public MainEntityType getSrcMainType() {
        return srcMainType;
    }

    public MainEntityType getTgtMainType() {
        return tgtMainType;
    }

    public OperateOption getOption() {
        return option;
    }

    public void afterConvert(AfterConvertEventArgs e) {
    }
}
