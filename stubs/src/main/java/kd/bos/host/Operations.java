// Part of the host stand-in: runs an operation as the host does: op plug-ins, validators, the operation's own work, then the result.
package kd.bos.host;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.AbstractValidator;

public final class Operations {
    private Operations() {
    }

    public static OperationResult execute(String entity, String operation, DynamicObject[] data, OperateOption option) {
        OperateOption opt = option == null ? OperateOption.create() : option;
        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String className : Host.operationPlugins(entity, operation)) {
            try {
                plugins.add((AbstractOperationServicePlugIn) Class.forName(className).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("cannot create op plug-in " + className, ex);
            }
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.init(operation, opt, result);
            plugin.onPreparePropertys(prepare);
        }
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.onAddValidators(validatorArgs);
        }
        ExtendedDataEntity[] all = new ExtendedDataEntity[data.length];
        for (int i = 0; i < data.length; i++) {
            all[i] = new ExtendedDataEntity(data[i]);
        }
        Set<Object> refused = new HashSet<>();
        for (AbstractValidator validator : validatorArgs.getValidators()) {
            List<ExtendedDataEntity> open = new ArrayList<>();
            for (ExtendedDataEntity e : all) {
                if (!refused.contains(e.getBillPkId())) {
                    open.add(e);
                }
            }
            if (open.isEmpty()) {
                break;
            }
            validator.init(entity, operation, opt, open.toArray(new ExtendedDataEntity[0]));
            validator.validate();
            for (OperateErrorInfo error : validator.getErrors()) {
                result.addErrorInfo(error);
                refused.add(error.getPkValue());
            }
        }
        List<ExtendedDataEntity> valid = new ArrayList<>();
        List<DynamicObject> validData = new ArrayList<>();
        for (ExtendedDataEntity e : all) {
            if (!refused.contains(e.getBillPkId())) {
                valid.add(e);
                validData.add(e.getDataEntity());
            }
        }
        if (!result.getAllErrorInfo().isEmpty()) {
            result.setSuccess(false);
        }
        if (validData.isEmpty()) {
            result.setSuccess(false);
            return result;
        }
        DynamicObject[] rows = validData.toArray(new DynamicObject[0]);
        BeforeOperationArgs before = new BeforeOperationArgs(rows, valid);
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.beforeExecuteOperationTransaction(before);
        }
        if (before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        rows = toRows(before.getValidExtDataEntities(), before.getDataEntities());
        BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(rows, valid);
        EndOperationTransactionArgs end;
        Runnable rollback = Store.get().snapshot();
        try {
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.beginOperationTransaction(begin);
            }
            ownWork(entity, operation, begin.getDataEntities());
            end = new EndOperationTransactionArgs(begin.getDataEntities(), valid);
            // After endOperationTransaction this stub goes straight to the success ids and
            // onReturnOperation; it never fires afterExecuteOperationTransaction, unlike the
            // platform, which calls that event on the operation plug-ins once the transaction has
            // finished.
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.endOperationTransaction(end);
            }
        } catch (RuntimeException ex) {
            // On a runtime failure this stub only restores the store from the snapshot taken
            // before beginOperationTransaction and rethrows, so every change made by the plug-ins
            // and by ownWork is undone; it never fires rollbackOperation on the plug-ins, unlike
            // the platform, which does so when an operation's transaction fails.
            rollback.run();
            throw ex;
        }
        for (DynamicObject row : end.getDataEntities()) {
            result.getSuccessPkIds().add(row.getPkValue());
        }
        ReturnOperationArgs ret = new ReturnOperationArgs(result);
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.onReturnOperation(ret);
        }
        if (!result.getAllErrorInfo().isEmpty()) {
            result.setSuccess(false);
        }
        return result;
    }

    private static DynamicObject[] toRows(List<ExtendedDataEntity> valid, DynamicObject[] fallback) {
        if (valid == null || valid.size() == fallback.length) {
            return fallback;
        }
        DynamicObject[] rows = new DynamicObject[valid.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = valid.get(i).getDataEntity();
        }
        return rows;
    }

    /** The work of the standard operations on the store. */
    private static void ownWork(String entity, String operation, DynamicObject[] rows) {
        String status = null;
        switch (operation) {
            case "delete":
                for (DynamicObject row : rows) {
                    Store.get().delete(entity, row.getPkValue());
                }
                return;
            case "submit":
                status = "B";
                break;
            case "audit":
                status = "C";
                break;
            case "unsubmit":
            case "unaudit":
                status = "A";
                break;
            case "save":
                break;
            default:
                return;
        }
        for (DynamicObject row : rows) {
            if (status != null) {
                row.set("billstatus", status);
            } else if (row.get("billstatus") == null) {
                row.set("billstatus", "A");
            }
            Store.get().save(entity, row);
        }
    }
}
