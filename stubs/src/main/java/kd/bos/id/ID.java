// Stand-in for the host platform's id generator: ids from the store's sequence.
package kd.bos.id;

import kd.bos.host.Store;

public final class ID {
    private ID() {
    }

    public static long genLongId() {
        return Store.get().newId();
    }

    public static long[] genLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genLongId();
        }
        return ids;
    }

    public static String genStringId() {
        return String.valueOf(genLongId());
    }
}
