// Stand-in for the host platform's list-cell packaging event: a column's cell text, and the columns whose cell is not a link.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.list.column.ColumnDesc;

public class PackageDataEvent extends EventObject {
    private final Object formatValue;
    private final List<String> noLinkKey = new ArrayList<>();

    public PackageDataEvent(ColumnDesc column, Object formatValue) {
        super(column);
        this.formatValue = formatValue;
    }

    public Object getFormatValue() {
        return formatValue;
    }

    public List<String> getNoLinkKey() {
        return noLinkKey;
    }
}
