// Stand-in for the host platform's label: its text is recorded in the view.
package kd.bos.form.control;

public class Label extends Control {
    public void setText(String text) {
        state().put("text", text);
    }
}
