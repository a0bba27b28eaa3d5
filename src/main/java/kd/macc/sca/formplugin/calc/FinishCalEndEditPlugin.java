/*
 * Shows the result page after a cost calculation and opens the follow-up reports and lists from
 * it. Before binding, beforeBindData reads the calculation arguments from the "custparam" JSON
 * custom parameter. It fills the labels and hides panels and buttons by calculation type and check
 * outcome. It counts unabsorbed differences with one query and stores org, period and account in
 * the model. It also caches ids in the page cache. Click handlers later read the same custparam,
 * or that cache, to build filters for the forms they open.
 */
package kd.macc.sca.formplugin.calc;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.PermissionHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.wip.input.CalcDataArgs;
import kd.macc.sca.common.rpt.UnabSorbCalcParam;

/**
 * 计算完成结果页面
 */
public class FinishCalEndEditPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each key registered here needs a matching branch in click; a key left out here never
        // raises click.
        this.addClickListeners(new String[]{"checkresult","btncalcrpt","btncalcbill","btncalcdetcomp","btncalcdetsub","btnunabsorbfee","btncostconfirm"});
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Everything in this method depends on custparam; without it the page keeps its designed
        // defaults and the page cache stays empty.
        String custparam = (String)this.getView().getFormShowParameter().getCustomParam("custparam");
        if(!CadEmptyUtils.isEmpty(custparam)){
            CalcDataArgs calcDataArgs = SerializationUtils.fromJsonString(custparam, CalcDataArgs.class);
            Label labtime = this.getView().getControl("labtime");
            Label labTimeText = this.getView().getControl("labtimetext");
            long spendTimeOnSeconds = calcDataArgs.getTime();
            // Up to 59 seconds the value is shown as is; anything else is shown in whole minutes
            // by integer division, so 150 seconds shows 2 minutes. A negative value also lands in
            // the minutes branch.
            if(spendTimeOnSeconds>=0 && spendTimeOnSeconds < 60){
                labtime.setText(String.valueOf( spendTimeOnSeconds));
                labTimeText.setText(ResManager.loadKDString("秒", "FinishCalEndEditPlugin_0", "macc-sca-form"));
            }else{
                labtime.setText(String.valueOf(spendTimeOnSeconds / 60));
                labTimeText.setText(ResManager.loadKDString("分钟", "FinishCalEndEditPlugin_1", "macc-sca-form"));
            }
            Label labcheckfail = this.getView().getControl("labcheckfail");
            labcheckfail.setText(String.valueOf( calcDataArgs.getCheckNoPassCount()));

            Label labcheckremaind = this.getView().getControl("labcheckremaind");
            labcheckremaind.setText(String.valueOf(calcDataArgs.getCheckRemaindCount()));

            //检验结果
            if( (!CadEmptyUtils.isEmpty(calcDataArgs.getCheckNoPassCount()) && calcDataArgs.getCheckNoPassCount() > 0)
                    ||(calcDataArgs.isCalcError())) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap1"});
                //有错误 未吸收去掉
                this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap15"});
            }else{
                this.getView().setVisible(Boolean.FALSE, new String[]{"labelapfail"});
            }
            //成功结束对象计算数量
            Label labsuccesscount = this.getView().getControl("labsuccesscount");
            labsuccesscount.setText(String.valueOf(calcDataArgs.getSuccessCcCount()));
            Label labsuccesscocount = this.getView().getControl("labsuccesscocount");
            labsuccesscocount.setText(String.valueOf(calcDataArgs.getSuccessCoCount()));

            //计算未吸收具体信息
            countUnabsorbSuccess(calcDataArgs);

            int unAbsorbCcCount = calcDataArgs.getUnAbsorbCcCount();
            Label labsuccesscountabsorb = this.getView().getControl("labsuccesscountabsorb");
            labsuccesscountabsorb.setText(String.valueOf(unAbsorbCcCount));
            Long unAbsorbCoCount = calcDataArgs.getUnAbsorbCoCount();
            Label labsuccesscocountabsorb = this.getView().getControl("labsuccesscocountabsorb");
            labsuccesscocountabsorb.setText(String.valueOf(unAbsorbCoCount));
            //无未吸收数据或计算类型不为2时隐藏未吸收面板
            if (CadEmptyUtils.isEmpty(Integer.valueOf(unAbsorbCcCount)) ||  CadEmptyUtils.isEmpty(unAbsorbCoCount) || calcDataArgs.getCalcType() != 2){
                this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap15"});
            }
            // Because these two checks are opposites, only one of btnunabsorbfee and
            // btncostconfirm stays visible: the unabsorbed-fee button for calculation type 2, cost
            // confirmation for every other type.
            if (calcDataArgs.getCalcType() != 2){
                this.getView().setVisible(Boolean.FALSE, new String[]{"btnunabsorbfee"});
            }
            if(calcDataArgs.getCalcType() == 2){
                this.getView().setVisible(Boolean.FALSE, new String[]{"btncostconfirm"});
            }

            getModel().setValue("org", calcDataArgs.getOrgId());
            getModel().setValue("period", calcDataArgs.getPeriodId());
            getModel().setValue("costaccount", calcDataArgs.getCostAcctId());

            this.setMulCostcenters(calcDataArgs.getCostCenterIds());
               // openCheckResultList reads checkResultId back from the cache; the values are
               // stored as strings.
               getPageCache().put("checkResultId", String.valueOf(calcDataArgs.getCheckResultId()));
               getPageCache().put("calcReportId", String.valueOf(calcDataArgs.getCalcReportId()));
               getPageCache().put("calType", String.valueOf(calcDataArgs.getCalcType()));
        }
    }
    /**
     * Counts the distinct cost centers and cost objects in sca_unabsorbdiff rows that match this
     * calculation's org, account and period. It also applies any cost-object, manufacturing-org
     * and cost-center scope. Both counts are written back into args.
     */
    private void countUnabsorbSuccess(CalcDataArgs args) {
        List<QFilter> qfList = new ArrayList<>(10);
        qfList.add(new QFilter("org", "=", args.getOrgId()));
        qfList.add(new QFilter("costaccount", "=", args.getCostAcctId()));
        qfList.add(new QFilter("period", "=", args.getPeriodId()));
        // Only rows whose voucher number equals a single space are counted.
        qfList.add(new QFilter("vouchernum", "=", " "));
        //选择了成本对象则增加成本对象条件
        if (!CadEmptyUtils.isEmpty(args.getCostObjects())) {
            qfList.add(new QFilter("costobject", "in", args.getCostObjects()));
        }
        if (!CadEmptyUtils.isEmpty(args.getManuOrgIds())){
            qfList.add(new QFilter("manuorg", "in", args.getManuOrgIds()));
        }
        if (!CadEmptyUtils.isEmpty(args.getCostCenterIds())) {
            qfList.add(new QFilter("costcenter", "in", args.getCostCenterIds()));
        }

        try (DataSet dataSet = QueryServiceHelper.queryDataSet("FinishCalEndEditPlugin.countUnabsorbSuccess",
                "sca_unabsorbdiff", "costcenter,costobject", qfList.toArray(new QFilter[0]), null)) {

            // The cost-center grouping works on a copy, so the original dataSet stays available
            // for the cost-object grouping below. Grouping leaves one row per distinct key. For
            // rows (cc1,co1), (cc1,co2), (cc2,co1) this gives 2 cost centers and 2 cost objects.
            GroupbyDataSet csGroupBy = dataSet.copy().select("costcenter").groupBy(new String[]{"costcenter"});
            try (DataSet csDataSet = csGroupBy.finish()) {
                args.setUnAbsorbCcCount(csDataSet.count("costcenter", true));
            }

            GroupbyDataSet coGroupBy = dataSet.select("costobject").groupBy(new String[]{"costobject"});
            try (DataSet coDataSet = coGroupBy.finish()) {
                int coCount = coDataSet.count("costobject", true);
                args.setUnAbsorbCoCount((long) coCount);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Assumes every click comes from a Control; the key chooses which form opens.
        Control ctl = (Control) evt.getSource();
        String key = ctl.getKey();
        if("checkresult".equals(key)){
            openCheckResultList();
        }
        if("btncalcrpt".equals(key)){
            openCalcReport();
            return;
        }
        if("btncalcbill".equals(key)){
            // Three detail reports and the unabsorbed-fee report all go through openCalcRpt, which
            // builds its filter from the report id.
            openCalcRpt("sca_calcresultrpt");
        }
        if("btncalcdetcomp".equals(key)){
            openCalcRpt("sca_calcallitemrpt");
        }
        if("btncalcdetsub".equals(key)){
            openCalcRpt("sca_calcdetailitemprt");
        }
        if("btnunabsorbfee".equals(key)){
            openCalcRpt("sca_unabsorbrptnew");
        }
        if("btncostconfirm".equals(key)){
            openCostConfirm();
            return;
        }
    }

    /**
     * Builds one label text from the names of the given cost centers, each followed by a localized
     * separator, including after the last name. Ids that load no record add nothing; a null or
     * empty list leaves the label unchanged.
     */
    private void setMulCostcenters(List<Long> costcenterIds) {
        if(CadEmptyUtils.isEmpty(costcenterIds)) {
            return;
        }
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("bos_costcenter");
        DynamicObject[] costcenters = BusinessDataServiceHelper.load(costcenterIds.toArray(), mainEntityType);
        if(!CadEmptyUtils.isEmpty(costcenters)) {
            StringBuilder costcenterNames = new StringBuilder();
            for(DynamicObject costcenter : costcenters) {

                costcenterNames.append(costcenter.getString("name")).append(ResManager.loadKDString("；", "FinishCalEndEditPlugin_2", "macc-sca-form"));
            }
            Label labcostcenter = this.getView().getControl("labcostcenter");
            // The label may be missing from the form, so the text is set only when the control
            // exists.
            if (labcostcenter != null) {
                labcostcenter.setText(costcenterNames.toString());

            }
        }
    }

    /**
     * Opens the record cached under checkResultId in a new main tab. With no cached id nothing
     * opens.
     */
    private void openCheckResultList() {
        BillShowParameter lsp = new BillShowParameter();
        lsp.setFormId("sca_calcreport");
        String checkResultId = this.getPageCache().get("checkResultId");
        if(CadEmptyUtils.isEmpty(checkResultId)){
            return;
        }
        lsp.setPkId(checkResultId);
        lsp.setCaption(ResManager.loadKDString("合法性检查报告", "FinishCalEndEditPlugin_6", "macc-sca-form"));
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(lsp);
    }
    /**
     * Passes the calcrecordid custom parameter of this page through unchanged; no page-cache value
     * is used here.
     */
    private void openCalcReport() {
        String calcRecordId = (String)this.getView().getFormShowParameter().getCustomParam("calcrecordid");
        BillShowParameter lsp = new BillShowParameter();
        lsp.setFormId("sca_calcreport");
        lsp.setCustomParam("calcrecordid", calcRecordId);
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(lsp);
    }



    /*打开成本确认列表*/
    private void openCostConfirm() {
        // 创建列表展示参数对象
        ListShowParameter parameter = new ListShowParameter();
        // 设置目标表单
        parameter.setBillFormId("sca_costconfirm");
        // 设置打开方式
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 设置页面标识
        parameter.setFormId("bos_list");
        // The filter list is obtained after the filter parameter is attached, and conditions added
        // to it below go with the parameter to the opened list.
        ListFilterParameter filterParam = new ListFilterParameter();
        parameter.setListFilterParameter(filterParam);
        List<QFilter> filters = filterParam.getQFilters();

        // 设置过滤条件，只展示参数中的业务单据
        String custparam = (String)this.getView().getFormShowParameter().getCustomParam("custparam");
        // With custparam present the list receives org, period, account, manufacturing orgs and
        // business status "B" as custom parameters, plus a cost-center filter when ids exist.
        if(!CadEmptyUtils.isEmpty(custparam)){
            CalcDataArgs calcDataArgs = SerializationUtils.fromJsonString(custparam, CalcDataArgs.class);
            parameter.getCustomParams().put("period",calcDataArgs.getPeriodId());
            parameter.getCustomParams().put("org",calcDataArgs.getOrgId());
            parameter.getCustomParams().put("costaccount", calcDataArgs.getCostAcctId());
            parameter.getCustomParams().put("bizstatus","B");
            //生产组织
            parameter.getCustomParams().put("manuorg",calcDataArgs.getManuOrgIds());
            if (calcDataArgs.getCostCenterIds() != null && calcDataArgs.getCostCenterIds().size()>0){
                filters.add(new QFilter("costcenter", "in", calcDataArgs.getCostCenterIds()));
            }
        }else {
            // Without calculation arguments this always-false condition makes the list show no
            // rows.
            filters.add(new QFilter("1", "!=", 1));
        }

        // 触发界面跳转
        getView().showForm(parameter);
    }

    /**
     * Opens the named report in a new tab after the current user passes a query-permission check.
     * The report is filtered by this calculation's org, period, account, cost centers and
     * currency. The unabsorbed-fee report gets a serialized UnabSorbCalcParam instead of a query
     * filter.
     */
    private void openCalcRpt(String rptName){

        // 首先判断有没有报表权限。
        Boolean  hasNoPermission=Boolean.FALSE;
        // A null list counts as permitted; an empty list, or one without the current org, is
        // denied and stops the method with a tip.
        List<Long> orgPermission= PermissionHelper.getUserPermOrgs(Long.valueOf(RequestContext.get().getUserId()), rptName, "47150e89000000ac");
        if(orgPermission==null){
            hasNoPermission = Boolean.FALSE;
        }else if(orgPermission.size()==0){
            hasNoPermission= Boolean.TRUE;
        }else if(!orgPermission.contains(RequestContext.get().getOrgId())){
            hasNoPermission= Boolean.TRUE;
        }
        if(hasNoPermission){
            this.getView().showTipNotification(ResManager.loadKDString("没有该报表的“查询”权限。", "FinishCalEndEditPlugin_3", "macc-sca-form"));
            return;
        }

        ReportShowParameter showParameter = new ReportShowParameter();
        showParameter.setFormId(rptName);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        //过滤条件
        ReportQueryParam queryParam = new ReportQueryParam();
        FilterInfo filterInfo = queryParam.getFilter();
        String custparam = (String)this.getView().getFormShowParameter().getCustomParam("custparam");
        if(!CadEmptyUtils.isEmpty(custparam)){
            CalcDataArgs calcDataArgs = SerializationUtils.fromJsonString(custparam, CalcDataArgs.class);
            filterInfo.addFilterItem("org", calcDataArgs.getOrgId(),"=");
            filterInfo.addFilterItem("manuorg", calcDataArgs.getManuOrgIds(),"=");
            filterInfo.addFilterItem("costaccount", calcDataArgs.getCostAcctId(),"=");

            // Period and cost centers are each added under the plain key and the f-prefixed key,
            // in the same way bizstatus switches to fbizstatus for sca_calcresultrpt below.
            filterInfo.addFilterItem("period", calcDataArgs.getPeriodId(),"=");
            filterInfo.addFilterItem("fperiod", calcDataArgs.getPeriodId(),"=");

            filterInfo.addFilterItem("materialgrpstd", Long.valueOf(730148448254487552L),"=");
            if (!CadEmptyUtils.isEmpty(calcDataArgs.getCostCenterIds())) {
                filterInfo.addFilterItem("costcenter", calcDataArgs.getCostCenterIds(),"in");
                filterInfo.addFilterItem("fcostcenter", calcDataArgs.getCostCenterIds(),"in");
            }
            filterInfo.addFilterItem("currency", calcDataArgs.getCurrencyId(),"=");
            String bizstatusField = "bizstatus";
            if ("sca_calcresultrpt".equals(rptName)) {
                bizstatusField = "fbizstatus";
            }
            // Calculation type 2 filters business status "ALL"; every other type filters "B".
            if (calcDataArgs.getCalcType() == 2) {
                filterInfo.addFilterItem(bizstatusField, "ALL","=");
            }else {
                filterInfo.addFilterItem(bizstatusField, "B","=");
            }
            // The unabsorbed-fee report ignores queryParam. Its filter values travel as JSON under
            // the UnabSorbCalcParam class name, and each id is converted through toString so any
            // numeric type the arguments hold becomes a Long.
            if ("sca_unabsorbrptnew".equals(rptName)){
                //参数对象
                UnabSorbCalcParam unabSorbCalcParam = new UnabSorbCalcParam();
                if (calcDataArgs.getOrgId() != null){
                    unabSorbCalcParam.setOrgId(Long.valueOf(calcDataArgs.getOrgId().toString()));
                }
                if (calcDataArgs.getCostAcctId() != null) {
                    unabSorbCalcParam.setCostAccountId(Long.valueOf(calcDataArgs.getCostAcctId().toString()));
                }
                unabSorbCalcParam.setManuOrgIds(new ArrayList<>(calcDataArgs.getManuOrgIds()));
                if (calcDataArgs.getPeriodId() != null) {
                    unabSorbCalcParam
                            .setPeriodIds(Lists.newArrayList(new Long[]{Long.valueOf(calcDataArgs.getPeriodId().toString())}));
                }
                unabSorbCalcParam.setCostCenterIds(calcDataArgs.getCostCenterIds());
                if (calcDataArgs.getCurrencyId() != null) {
                    unabSorbCalcParam.setCurrencyId(Long.valueOf(calcDataArgs.getCurrencyId().toString()));
                }
                // Level 1 is fixed for this link and is not read from the calculation arguments.
                unabSorbCalcParam.setLevel(1);

                // 本次参数
                showParameter.setCustomParam(UnabSorbCalcParam.class.getName(),
                        SerializationUtils.toJsonString(unabSorbCalcParam));
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            } else{
                showParameter.setQueryParam(queryParam);
            }
        }
        // Permission was checked above, so the form is opened with setHasRight(true) and marked as
        // coming from a hyperlink.
        showParameter.setCustomParam("source", "HyperLink");
        showParameter.setHasRight(true);
        this.getView().showForm(showParameter);
    }
}
