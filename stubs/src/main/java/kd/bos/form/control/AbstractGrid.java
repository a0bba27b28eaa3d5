// Stand-in for the host platform's grid: cell styles recorded in the view, hyperlink listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.report.CellStyle;
import kd.bos.form.events.HyperLinkClickListener;

public class AbstractGrid extends Control {
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperLinkListeners() {
        return hyperLinkListeners;
    }

    @SuppressWarnings("unchecked")
    public void setCellStyle(List<CellStyle> styles) {
        List<Object> recorded = (List<Object>) state().computeIfAbsent("cellStyles", k -> new ArrayList<>());
        for (CellStyle s : styles) {
            Map<String, Object> style = new LinkedHashMap<>();
            style.put("row", s.getRow());
            style.put("field", s.getFieldKey());
            style.put("foreColor", s.getForeColor());
            recorded.add(style);
        }
    }
}
