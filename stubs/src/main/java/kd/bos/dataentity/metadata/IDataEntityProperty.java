// Stand-in for the host platform's property metadata: its name.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();
}
