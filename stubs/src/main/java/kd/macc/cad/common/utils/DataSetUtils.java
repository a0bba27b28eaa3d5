// Stand-in for the sibling costing app's DataSet utilities: unions of DataSets.
package kd.macc.cad.common.utils;

import kd.bos.algo.DataSet;

public final class DataSetUtils {
    private DataSetUtils() {
    }

    /** The rows of the first set followed by those of the others (fields matched by position). */
    public static DataSet union(DataSet first, DataSet... others) {
        return first.union(others);
    }
}
