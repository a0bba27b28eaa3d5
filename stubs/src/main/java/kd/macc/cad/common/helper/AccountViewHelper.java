// Stand-in for the sibling costing app's account helper: leaf accounts of bd_accountview, read from the store (an account's parent is "parent").
package kd.macc.cad.common.helper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

public final class AccountViewHelper {
    private AccountViewHelper() {
    }

    /** The leaf accounts under the given accounts; a given account without children is itself a leaf. */
    public static Set<Long> getLeafAccountViewByIds(Set<Long> accountViewIds) {
        Map<Long, List<Long>> children = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_accountview", "id, parent", null)) {
            children.computeIfAbsent(row.getLong("parent"), k -> new ArrayList<>()).add(row.getLong("id"));
        }
        Set<Long> leaves = new HashSet<>();
        Deque<Long> open = new ArrayDeque<>(accountViewIds);
        while (!open.isEmpty()) {
            Long id = open.pop();
            List<Long> sub = children.get(id);
            if (sub == null) {
                leaves.add(id);
            } else {
                open.addAll(sub);
            }
        }
        return leaves;
    }
}
