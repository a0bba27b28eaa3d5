// Stand-in for the host platform's algo JoinType: the kind of join between two DataSets.
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT, RIGHT
}
