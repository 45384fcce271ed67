// Stand-in for the platform's list show parameter: a list form of an entity, its filters and
// whether it is shown to pick records (lookup).
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private boolean lookUp;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }
}
