// Stand-in for the host platform's progress bar: its percent and text, started state, and the listeners the host ticks.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public List<ProgresssListener> getProgressListeners() {
        return listeners;
    }

    public void setPercent(int percent) {
        state().put("percent", percent);
    }

    public void setPercent(int percent, String text) {
        state().put("percent", percent);
        state().put("text", text);
    }

    public void start() {
        state().put("started", Boolean.TRUE);
    }
}
