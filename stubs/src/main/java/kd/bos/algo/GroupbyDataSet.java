// Stand-in for the host platform's GroupbyDataSet: a DataSet grouping that collects aggregates until finish().
package kd.bos.algo;

public interface GroupbyDataSet {
    GroupbyDataSet sum(String field);

    GroupbyDataSet sum(String field, String alias);

    GroupbyDataSet max(String field);

    GroupbyDataSet max(String field, String alias);

    /** One row per distinct key: the group fields, then the aggregates in the order added. */
    DataSet finish();
}
