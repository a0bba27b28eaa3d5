/*
 * Keeps calculations of one type from running at the same time on one cost account, or on one
 * account and manufacturing organization. Lock keys are built from the type, the account id and
 * optionally each manufacturing organization id. checkMutexAndLock takes a distributed lock per
 * key and stores it in a node-local map. releaseMuteFromSet builds the same keys and unlocks only
 * the locks found in that map. Releasing must therefore happen on the node that took the lock,
 * with the same arguments.
 */
package kd.macc.sca.algox.wip;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 计算互斥：同一类计算在同一成本账簿（多工厂时按生产组织）上同时只能有一个在执行。
 * 锁由发起计算的向导取得，计算任务结束时释放。
 */
public final class CalcMutexHelper {

    /** 本节点持有的锁，释放时按键取回。 */
    private static final Map<String, DLock> HELD = Collections.synchronizedMap(new HashMap<>());

    private CalcMutexHelper() {
    }

    /** 成本账簿的成本类型ID；账簿未设成本类型时为 null。 */
    public static String getCostTypeIdBy(Object costAccountId) {
        // Reads only the costtype field of the account by id.
        DynamicObject account = QueryServiceHelper.queryOne("cal_bd_costaccount", "costtype",
            new QFilter[]{new QFilter("id", "=", costAccountId)});
        // A missing account or an empty cost type returns null. Otherwise the value is returned as
        // a string.
        return account == null || account.get("costtype") == null ? null : account.getString("costtype");
    }

    private static List<String> keys(String type, boolean enableMulFactory, Object acctId, Set<Long> manuOrgIds) {
        List<String> keys = new ArrayList<>();
        // Example: type "1", account 100 and organizations {7, 8} with multi-factory on give
        // sca_calc_1_100_7 and sca_calc_1_100_8. With multi-factory off, or with no organizations,
        // the single key is sca_calc_1_100.
        String base = "sca_calc_" + type + "_" + acctId;
        if (enableMulFactory && manuOrgIds != null && !manuOrgIds.isEmpty()) {
            for (Long manuOrgId : manuOrgIds) {
                keys.add(base + "_" + manuOrgId);
            }
        } else {
            keys.add(base);
        }
        return keys;
    }

    /**
     * 取得计算锁：成功返回 null；任一键已被占用时放掉本次已取得的锁，返回含一个 %s（核算组织名称）的提示。
     */
    public static String checkMutexAndLock(String type, boolean enableMulFactory, Object acctId, Set<Long> manuOrgIds) {
        List<String> taken = new ArrayList<>();
        for (String key : keys(type, enableMulFactory, acctId, manuOrgIds)) {
            // The lock description passed to DLock is the calculation type.
            DLock lock = DLock.create(key, type);
            if (!lock.tryLock()) {
                // If one key is busy, every lock taken so far in this call is released, so a
                // partial lock set is never kept.
                taken.forEach(CalcMutexHelper::release);
                return ResManager.loadKDString("%s 正在进行成本计算，请稍后再试。", "CalcMutexHelper_0", "macc-sca-algox");
            }
            // Taken locks are stored by key so that a later release on this node can find and
            // unlock them.
            HELD.put(key, lock);
            taken.add(key);
        }
        return null;
    }

    /** 按成本账簿取得排它锁：成功返回 null，已被占用时返回含一个 %s 的提示。 */
    public static String checkAndRequireXMutex(String type, String acctId) {
        // The multi-factory switch is false and no organizations are given, so the lock covers the
        // whole account.
        return checkMutexAndLock(type, false, acctId, null);
    }

    public static void releaseMuteFromSet(String type, boolean enableMulFactory, Object acctId, Set<Long> manuOrgIds) {
        // The key list must match the one used when locking, or some locks stay held.
        keys(type, enableMulFactory, acctId, manuOrgIds).forEach(CalcMutexHelper::release);
    }

    private static void release(String key) {
        // Removing before unlocking means a second release of the same key does nothing.
        DLock lock = HELD.remove(key);
        if (lock != null) {
            lock.unlock();
        }
    }
}
