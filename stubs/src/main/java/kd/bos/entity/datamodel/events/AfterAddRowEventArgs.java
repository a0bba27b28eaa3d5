// Stand-in for the host platform's after-add-row event of an entry.
package kd.bos.entity.datamodel.events;

public class AfterAddRowEventArgs {
}
