// Stand-in for the sibling costing app's in-filter helper: a long id list split into batches of one filter each.
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public final class InFilterHelper {
    private InFilterHelper() {
    }

    /** "field in batch1 or field in batch2 ..." ("not in" batches are joined by and), each batch at most batchSize values. */
    public static QFilter getQFilterByBachSize(String field, List<?> values, String cp, int batchSize) {
        QFilter filter = null;
        for (int from = 0; from == 0 || from < values.size(); from += batchSize) {
            QFilter batch = new QFilter(field, cp, new ArrayList<>(values.subList(from, Math.min(values.size(), from + batchSize))));
            filter = filter == null ? batch : "in".equalsIgnoreCase(cp.trim()) ? filter.or(batch) : filter.and(batch);
        }
        return filter;
    }
}
