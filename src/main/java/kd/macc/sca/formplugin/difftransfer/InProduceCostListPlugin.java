/*
 * Drives the list of in-produce cost transfer bills and the manual import of their data. After a
 * successful "importdatabyhand" operation it reads the org, cost account and period from the page
 * cache and checks them. It allows the import only for the account's current period and resolves
 * which manufacturing orgs to pass. It then runs InProduceCostHelper inside a progress dialog. The
 * task stores "success" or "fail" in the page cache, and closedCallBack reads that value to
 * refresh the list and notify the user. setFilter narrows the rows by manufacturing org when the
 * accounting org runs multiple factories.
 */
package kd.macc.sca.formplugin.difftransfer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.algox.calc.InProduceCostHelper;
import kd.macc.sca.formplugin.base.BaseOrgAndCostAccountListPlugin;

public class InProduceCostListPlugin extends BaseOrgAndCostAccountListPlugin {
    private Log logger = LogFactory.getLog(InProduceCostListPlugin.class);
    /**
     * Action id that links the progress dialog's CloseCallBack to the matching case in
     * closedCallBack, so both places must use this same constant.
     */
    private static final String closeBack_importResult = "importResult";

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // Every bill opened from this list opens in VIEW status, so it cannot be edited from here.
        e.getParameter().setStatus(OperationStatus.VIEW);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        switch (evt.getOperateKey()){
            case "importdatabyhand":
                if (evt.getOperationResult().isSuccess()) {
                    // Only the first cached org is used. A null or empty cache leaves org null,
                    // and the emptiness check below then stops the import.
                    List<Object> orgIdList = getOrgCache();
                    String org = null;
                    if (orgIdList != null && !orgIdList.isEmpty()) {
                        org = String.valueOf(orgIdList.get(0));
                    }
                    String costAccount = this.getPageCache().get("costaccount");
                    String periodId = this.getPageCache().get("period");
                    if (CadEmptyUtils.isEmpty(costAccount) || CadEmptyUtils.isEmpty(periodId) || CadEmptyUtils.isEmpty(org)) {
                        this.getView().showTipNotification(ResManager.loadKDString("成本账簿或者期间为空，请选择正确的成本账簿和期间进行引入操作。", "InProduceCostListPlugin_0", "macc-sca-form", new Object[0]));
                        return;
                    }
                    Long costAccountId = Long.parseLong(costAccount);
                    DynamicObject curPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
                    if (curPeriod == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("获取当前期间失败", "InProduceCostListPlugin_1", "macc-sca-form", new Object[0]));
                        return;
                    }
                    // Import runs only on the cost account's current period. For example, cached
                    // period 101 against current period 102 shows the tip and returns. periodId is
                    // already known to be non-empty at this point.
                    if (StringUtils.isNotEmpty(periodId) &&

                            !periodId.equals(curPeriod.getString("id"))) {
                        this.getView().showTipNotification(ResManager.loadKDString("操作失败，不允许对非当前期间数据进行操作。", "InProduceCostListPlugin_2", "macc-sca-form", new Object[0]));

                        return;
                    }
                    // When the org is not multi-factory, this list stays empty and is passed to
                    // the helper empty.
                    List<Long> manuorgs = new ArrayList<>(10);
                    Long orgId = Long.parseLong(org);
                    if (OrgHelper.isOrgEnableMultiFactory(orgId)) {
                        manuorgs = getSelectManuOrg(orgId);
                    }


                    // The same random id goes to the progress dialog and to the helper, so the
                    // helper's progress reports reach this dialog.
                    String progressId = UUID.randomUUID().toString();
                    // manuorgs may be reassigned above, so the lambda gets this copy, which is
                    // effectively final.
                    List<Long> finalManuorgs = manuorgs;
                    ProgressHelper.excute(this.getView(), progressId,


                            ResManager.loadKDString("引入数据", "InProduceCostListPlugin_4", "macc-sca-form", new Object[0]), () -> {

                                // The task shows nothing itself. Its outcome goes into the page
                                // cache under "responseInfo" for closedCallBack, and any exception
                                // is logged and recorded as "fail" instead of being propagated.
                                try {
                                    InProduceCostHelper.importDataByHand(orgId, costAccountId, finalManuorgs, Long.parseLong(periodId), progressId);

                                    this.getPageCache().put("responseInfo", "success");
                                } catch (Exception e)  {

                                    this.logger.error("在制成本结转单-引入失败。", e);

                                    this.getPageCache().put("responseInfo", "fail");
                                }
                            },



                            new CloseCallBack(getClass().getName(), closeBack_importResult));
                    // The list is refreshed here as well as in closedCallBack after a successful
                    // import.
                    BillList billList = getControl("billlistap");
                    billList.refresh();
                }
                break;
            case "generatevoucher":
                // Only a failed voucher generation produces a tip from this plugin.
                if (!evt.getOperationResult().isSuccess()) {
                    this.getView().showTipNotification(ResManager.loadKDString("凭证生成失败，错误详情请查看凭证生成报告。", "InProduceCostListPlugin_3", "macc-sca-form", new Object[0]));
                }



                break;
        }
    }
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // getManuOrgQFilter can return null, and in that case no extra filter is added.
        QFilter manuOrgQFilter = getManuOrgQFilter();
        if (manuOrgQFilter != null) {
            e.getQFilters().add(manuOrgQFilter);
        }
    }
    /**
     * A manufacturing org cached as "manuorg" gives a one-element list. Otherwise the result is
     * every production org that ImportServiceHelper returns as permitted for this accounting org,
     * bill entity and app. A non-numeric cached value makes Long.valueOf throw.
     */
    private List<Long> getSelectManuOrg(Long orgId) {
        List<Long> manuorg = null;
        String manuorgStr = this.getPageCache().get("manuorg");
        if (StringUtils.isNotEmpty(manuorgStr)) {
            manuorg = Collections.singletonList(Long.valueOf(manuorgStr));
        }



        if (manuorg == null || manuorg.isEmpty() || manuorg
                .get(0) == null) {

            // The fallback list can be empty when no permitted production org is returned.
            manuorg = new ArrayList<>(16);
            for (ComboItem item : ImportServiceHelper.getPermProOrgsByAccOrg(orgId, getBillEntityId(), AppIdHelper.getCurAppNumAndDefaultSca(getView()))) {

                manuorg.add(Long.valueOf(item.getValue()));
            }
        }
        return manuorg;
    }


    @Override
    protected QFilter getManuOrgQFilter() {
        // Returns null, meaning no extra filter, in three cases: a manuorg is cached, no org is
        // cached, or the org is not multi-factory.
        QFilter manuOrgQf = null;
        String manuOrgId = this.getPageCache().get("manuorg");
        if (kd.bos.util.StringUtils.isEmpty(manuOrgId)) {
            String orgId = getOrgCache() == null ? null : String.valueOf(getOrgCache().get(0));
            if (!kd.bos.util.StringUtils.isEmpty(orgId)) {
                Long orgIdL = Long.valueOf(orgId);
                if (OrgHelper.isOrgEnableMultiFactory(orgIdL)) {
                    List<Long> userHasPermProOrgsByAccOrg = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgIdL, getBillEntityId(), AppIdHelper.getCurAppNumAndDefaultSca(getView()));

                    if (!CadEmptyUtils.isEmpty(userHasPermProOrgsByAccOrg)) {
                        // 0 keeps rows that have no manufacturing org
                        userHasPermProOrgsByAccOrg.add(0L);
                        // For example, permitted orgs [11, 12] become [11, 12, 0], so rows with
                        // manuorg 11, 12 or 0 stay visible. The add changes the list the helper
                        // returned.
                        manuOrgQf = new QFilter("manuorg", "in", userHasPermProOrgsByAccOrg);
                    } else {


                        // With no permitted production org, only rows whose manuorg is 0 remain.
                        manuOrgQf = new QFilter("manuorg", "=", 0L);
                    }
                }
            }
        }
        return manuOrgQf;
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId){
            case closeBack_importResult:
                BillList billList = getControl("billlistap");
                String responseInfoStr = this.getPageCache().get("responseInfo");
                // If no outcome was recorded, the dialog closes without any notification.
                if (CadEmptyUtils.isEmpty(responseInfoStr)) {
                    return;
                }
                // Any value other than "success" is reported as a failure.
                if ("success".equals(responseInfoStr)) {
                    billList.refresh();
                    this.getView().showSuccessNotification(ResManager.loadKDString("引入成功", "InProduceCostListPlugin_5", "macc-sca-form", new Object[0]));
                } else {



                    this.getView().showErrorNotification(ResManager.loadKDString("引入失败", "InProduceCostListPlugin_6", "macc-sca-form", new Object[0]));
                }
                break;
        }
    }
}
