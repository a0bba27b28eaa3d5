// Stand-in for the host platform's list column: whether it is frozen.
package kd.bos.list;

public interface IListColumn {
    void setFixed(boolean fixed);

    boolean isFixed();
}
