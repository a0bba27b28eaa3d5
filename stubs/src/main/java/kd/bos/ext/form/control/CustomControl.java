// Stand-in for the host platform's custom control: the data handed to it is recorded in the view.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
    public void setData(Object data) {
        state().put("data", data);
    }
}
