// Stand-in for the host platform's control on a form: its key, its view, its listeners, and the state a user would see.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.host.HostView;

public class Control {
    private String key;
    private IFormView view;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public List<ClickListener> getClickListeners() {
        return clickListeners;
    }

    /** The host fires a toolbar's item clicks on the form's plug-ins, and so does the runner. */
    public void addItemClickListener(ItemClickListener listener) {
    }

    /** The recorded state of this control in its view. */
    protected Map<String, Object> state() {
        return ((HostView) view).controlState(key);
    }

    public void setVisible(boolean visible) {
        view.setVisible(visible, key);
    }
}
