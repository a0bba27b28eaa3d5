// Stand-in for the host platform's metadata cache: every entity is a bill type named as asked.
package kd.bos.entity;

public final class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityName) {
        return new BillEntityType(entityName);
    }
}
