// Stand-in for the host platform's JoinDataSet: a join of two DataSets built up by on(...) and select(...).
package kd.bos.algo;

public interface JoinDataSet {
    /** Adds a key pair; keys compare null-safely (a null matches a null). */
    JoinDataSet on(String leftField, String rightField);

    /** The output fields: these of the left set, then these of the right set. */
    JoinDataSet select(String[] leftFields, String[] rightFields);

    /** The output fields, each taken from the left set when it has it, else from the right set. */
    JoinDataSet select(String[] fields);

    DataSet finish();
}
