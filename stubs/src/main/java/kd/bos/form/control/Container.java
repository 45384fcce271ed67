// Stand-in for the platform's container control (panels such as a flex panel).
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Container extends Control {
    public Container(String key, IFormView view) {
        super(key, view);
    }
}
