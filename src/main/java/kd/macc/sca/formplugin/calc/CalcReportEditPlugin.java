/*
 * Runs the cost calculation report bill. createNewData loads a saved sca_calcreport by the
 * calcrecordid parameter. beforeBindData hides panels by task name and report type, and fills
 * summary labels from the JSON in nextpagepara. afterBindData colours each row's status cell and
 * shows manuorg only when the accounting org enables multiple factories. A click on the entry
 * grid, hooked in registerListener, opens one of three targets: the sca_checkdetail record for the
 * row, another report for a legality-check step, or a reconciliation report for one of five
 * collection-versus-source-bill difference steps.
 */
package kd.macc.sca.formplugin.calc;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.check.CalcCheckHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.TimeUtils;
import kd.macc.sca.algox.wip.input.CalcDataArgs;

import net.sf.json.JSONObject;

/**
 * 成本计算报告单据表单插件
 */
public class CalcReportEditPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    /**
     * Matching in hyperLinkClick and beforeBindData compares this localized text with stored
     * taskname and detailstep values, so changing the resource changes which reports and rows
     * match.
     */
    private String check = ResManager.loadKDString("合法性检查", "CalcReportEditPlugin_0", "macc-sca-form", new Object[0]);

    private static final Log logger = LogFactory.getLog(CalcReportEditPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        // Without this registration, hyperLinkClick is not invoked for the entryentity grid.
        entryGrid.addHyperClickListener(this);
    }

    /**
     * 链接查看事件
     *
     * @param event
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        final int index = event.getRowIndex();
        //报告名称
        String taskName = (String) getModel().getValue("taskname");
        //报告类型
        String reportType = (String) getModel().getValue("reporttype");
        //明细行状态
        String dtstatus = this.getModel().getEntryEntity("entryentity").get(
            event.getRowIndex()).getString("dtstatus");
        // This is tried first for a legality-check task or a row whose dtstatus is "7" or "3"
        // (warning and error per afterBindData's comments). It opens a detail form only if an
        // sca_checkdetail record exists with the row's own pk; otherwise control falls through to
        // the branches below.
        if (taskName.contains(check) || "7".equals(dtstatus) || "3".equals(dtstatus)) {
            Object entryId = this.getModel().getEntryEntity("entryentity").get(
                event.getRowIndex()).getPkValue();
            if (QueryServiceHelper.exists("sca_checkdetail", entryId)) {
                BillShowParameter formShowParameter = new BillShowParameter();
                formShowParameter.setFormId("sca_checkdetail"); //单据ID
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                formShowParameter.setCustomParam("entryId", entryId);
                // The row pk goes to the opened form through the entryId custom parameter rather
                // than as pkId, and the status passed is ADDNEW.
                formShowParameter.setStatus(OperationStatus.ADDNEW);
                // Report types "1" and "4" get the period-end cost calculation caption; any other
                // value, including null, gets the completed-product settlement caption.
                if (!"1".equals(reportType) && !"4".equals(reportType)) {
                    formShowParameter
                        .setCaption(ResManager.loadKDString("完工产品结算合法性检查结果明细", "CalcReportEditPlugin_2",
                            "macc-sca-form", new Object[0]));
                } else {
                    formShowParameter.setCaption(ResManager.loadKDString("期末成本计算合法性检查结果明细", "CalcReportEditPlugin_1",
                        "macc-sca-form", new Object[0]));
                }
                this.getView().showForm(formShowParameter);
                return;
            }
        }

        //关联链接错误明细
        DynamicObject dynamicObject = this.getModel().getEntryEntity("entryentity")
            .get(index);
        String detailstep = dynamicObject.getString("detailstep");  //明细步骤
        // A row whose step is the legality check itself opens the separate check-result report
        // whose id is stored as checkResultId in the report's nextpagepara JSON.
        if (detailstep.equals(check)) {
            Object nextpagepara = getModel().getValue("nextpagepara");
            String type = getModel().getDataEntity().getString("type");
            // For type "2" the tip says the run is still executing, and no form opens.
            if ("2".equals(type)) {
                this.getView().showTipNotification(ResManager.loadKDString("状态为执行中，请在执行完成后重试。",
                    "CalcReportEditPlugin_10", "macc-sca-form", new Object[0]));
                return;
            }

            JSONObject jsonObject = JSONObject.fromObject(nextpagepara);
            // If checkResultId is absent or not numeric, getLong throws; the exception is logged
            // at info level and no form opens.
            try {
                long checkResultId = jsonObject.getLong("checkResultId");
                BillShowParameter billShowParameter = new BillShowParameter();
                billShowParameter.setFormId("sca_calcreport");
                // The %s in the caption is filled with taskname followed by the check text; for
                // example, taskname "A" becomes "A" plus the legality-check text, then the report
                // suffix.
                billShowParameter.setCaption(
                    String.format(ResManager.loadKDString("%s报告", "CalcReportEditPlugin_9", "macc-sca-form",
                        new Object[0]), taskName + check));
                billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                billShowParameter.setPkId(checkResultId);
                getView().showForm(billShowParameter);
            } catch (Exception ex) {
                logger.info("链接计算结果异常", ex);
            }
            return;
        }

        // These five localized step names are rebuilt on each click and matched by equals against
        // the row's detailstep, so each difference step maps to one reconciliation report below.
        String DIFF_COSTOBJECTANDSOURCEBILL = ResManager.loadKDString("成本核算对象归集与源单存在差异",
            "CalcReportEditPlugin_4", "macc-sca-form", new Object[0]);
        String DIFF_PLANOUTPUTANDSOURCEBILL = ResManager.loadKDString("计划产量归集与源单存在差异",
            "CalcReportEditPlugin_5", "macc-sca-form", new Object[0]);
        String DIFF_FACTOUTPUTANDSOURCEBILL = ResManager.loadKDString("完工产量归集与源单存在差异",
            "CalcReportEditPlugin_6", "macc-sca-form", new Object[0]);
        String DIFF_MATUSECOLLECTANDSOURCEBILL = ResManager.loadKDString("材料耗用归集与源单存在差异",
            "CalcReportEditPlugin_7", "macc-sca-form", new Object[0]);
        String DIFF_RESUSECOLLECTANDSOURCEBILL = ResManager.loadKDString("资源耗用量归集单与源单存在差异",
            "CalcReportEditPlugin_8", "macc-sca-form", new Object[0]);
        // 报表参数
        Map<String, Object> map = new HashMap(16);
        String appNum = this.getView().getFormShowParameter().getAppId();
        DynamicObject accountOrg = (DynamicObject) this.getModel().getValue("accountorg");
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");

        //表体相关信息
        DynamicObjectCollection entryentity = this.getModel().getDataEntity().
            getDynamicObjectCollection("entryentity"); // 明细数据集
        String detailstepName = entryentity.get(index).getString("detailstep");// 明细步骤
        String errLog = entryentity.get(index).getString("errLog");// 错误日志
        // A row whose step matches none of the five names does nothing on click.
        if (DIFF_COSTOBJECTANDSOURCEBILL.equals(detailstepName)
            || DIFF_PLANOUTPUTANDSOURCEBILL.equals(detailstepName)
            || DIFF_FACTOUTPUTANDSOURCEBILL.equals(detailstepName)
            || DIFF_MATUSECOLLECTANDSOURCEBILL.equals(detailstepName)
            || DIFF_RESUSECOLLECTANDSOURCEBILL.equals(detailstepName)) {
            // Without an accounting org or a period there is no org or date range to pass, so the
            // click is ignored.
            if (accountOrg == null || period == null) {
                return;
            }
            Long org = accountOrg.getLong("id");
            // 核算组织是否启用制造工厂
            Boolean isMulFactory = OrgHelper.isOrgEnableMultiFactory(org);
            ReportShowParameter showParameter = new ReportShowParameter();
            ReportQueryParam queryParam = new ReportQueryParam();
            map.put("org", org);
            // The opened report is limited to the period's begindate through enddate.
            map.put("startdate", period.getDate("begindate"));
            map.put("enddate", period.getDate("enddate"));
            Set<Long> bizOrgs;
            // Each branch asks CalcCheckHelper for manufacturing org ids on its own source entity,
            // then picks the report form; the org set always goes in as mulbizorg.
            if (DIFF_COSTOBJECTANDSOURCEBILL.equals(detailstepName)) {
                bizOrgs = CalcCheckHelper.getManuOrgIdsByEntity(this.getModel(), org,
                    "cad_costobject", isMulFactory, appNum);
                showParameter.setFormId("cad_costobjectlogarithm");
                map.put("mulbizorg", bizOrgs);
            } else if (DIFF_PLANOUTPUTANDSOURCEBILL.equals(detailstepName)) {
                bizOrgs = CalcCheckHelper.getManuOrgIdsByEntity(this.getModel(), org,
                    "cad_plannedoutputbill", isMulFactory, appNum);
                showParameter.setFormId("cad_plannedoutputlogarith");
                map.put("mulbizorg", bizOrgs);
            } else if (DIFF_FACTOUTPUTANDSOURCEBILL.equals(detailstepName)) {
                bizOrgs = CalcCheckHelper.getManuOrgIdsByEntity(this.getModel(), org,
                    "cad_factnedoutputbill", isMulFactory, appNum);
                showParameter.setFormId("cad_factoutputlogarithm");
                map.put("mulbizorg", bizOrgs);
            } else if (DIFF_MATUSECOLLECTANDSOURCEBILL.equals(detailstepName)) {
                // Material use collection reads sca_matusecollect unless the app is "aca", which
                // reads aca_matusecollect instead.
                String entity = "sca_matusecollect";
                if ("aca".equals(appNum)) {
                    entity = "aca_matusecollect";
                }
                bizOrgs = CalcCheckHelper.getManuOrgIdsByEntity(this.getModel(), org, entity,
                    isMulFactory, appNum);
                // If errLog equals the localized quantity-difference text, the quantity variance
                // report opens with multargetbill "E"; any other errLog, including null, opens the
                // material collection report.
                if (ResManager.loadKDString("存在数量差异", "CalcReportEditPlugin_11", "macc-sca-form", new Object[0]).equals(errLog)) {
                    showParameter.setFormId("cad_collectquantityvarrpt");
                    map.put("mulbizorg", bizOrgs);
                    map.put("multargetbill", "E");
                } else {
                    showParameter.setFormId("cad_matcollectlogarithm");
                    map.put("mulbizorg", bizOrgs);
                }
            } else if (DIFF_RESUSECOLLECTANDSOURCEBILL.equals(detailstepName)) {
                bizOrgs = CalcCheckHelper.getManuOrgIdsByEntity(this.getModel(), org,
                    "sca_resourceuse", isMulFactory,
                    appNum);
                showParameter.setFormId("cad_resourceuselogarithm");
                map.put("mulbizorg", bizOrgs);
            }

            showParameter.setCustomParams(map);
            // queryParam is new and unset; org, dates and org ids reach the report only through
            // the custom params map.
            showParameter.setQueryParam(queryParam);
            showParameter.setHasRight(true);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 按计算记录加载报告数据
     *
     * @param e
     */
    @Override
    public void createNewData(BizDataEventArgs e) {

        Object calcRecordId = this.getView().getFormShowParameter().getCustomParam("calcrecordid");

        // Without calcrecordid the default new data is kept; otherwise the stored sca_calcreport
        // with that pk replaces it, so this new-data event shows saved data.
        if (calcRecordId == null) {
            return;
        }
        DynamicObject data = BusinessDataServiceHelper.loadSingle(calcRecordId, "sca_calcreport");
        e.setDataEntity(data);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Binding the loaded report would otherwise leave the model marked as changed.
        getModel().setDataChanged(false);
        changeManuorgStatus();
        AbstractGrid grid = this.getView().getControl("entryentity");
        // One CellStyle is added per row, keyed to the dtstatus column by row index, even when the
        // status sets no colour.
        ArrayList<CellStyle> csList = new ArrayList(16);
        DynamicObjectCollection dys = this.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < dys.size(); i++) {
            DynamicObject obj = dys.get(i);
            String dtstatus = obj.getString("dtstatus");
            CellStyle cs = new CellStyle();
            // 错误或失败
            if ("3".equals(dtstatus) || "6".equals(dtstatus)) {
                cs.setForeColor("#FB2323");
            }
            // 成功
            if ("5".equals(dtstatus) || "4".equals(dtstatus)) {
                cs.setForeColor("#1BA854");
            }
            // 警告
            if ("7".equals(dtstatus)) {
                cs.setForeColor("#FF991C");
            }
            cs.setFieldKey("dtstatus");
            cs.setRow(i);
            csList.add(cs);
        }
        grid.setCellStyle(csList);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String taskName = (String) getModel().getValue("taskname");
        // Legality-check reports hide flexpanelap3 and dtentryentity, then return, so the summary
        // labels and use time are not filled.
        if (taskName.contains(check)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap3", "dtentryentity"});
            return;
        }
        String reportType = Objects.toString(this.getModel().getValue("reporttype"), null);
        // Without a report type, nothing below runs, including the use-time label.
        if (reportType == null) {
            return;
        }
        // Types "1" and "4" hide fplfinishcalcresult and dtentryentity, and types "2" and "3" hide
        // fplwipresult; both paths build the summary, while other types only set the use time.
        if (reportType.equals("1") || reportType.equals("4")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"fplfinishcalcresult"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"dtentryentity"});
            buildTotalData();
        } else if (reportType.equals("2") || reportType.equals("3")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"fplwipresult"});
            buildTotalData();
        }
        // usetime is a count of seconds, formatted for the label by TimeUtils.formatSecondToTime;
        // the unboxing cast requires a non-null value.
        long allSecond = (long) getModel().getValue("usetime");
        Label label = this.getView().getControl("labusetime");
        label.setText(TimeUtils.formatSecondToTime(allSecond));
        getModel().setDataChanged(false);
    }

    /**
     * 统计报告数据（由运算参数解析）
     */
    private void buildTotalData() {
        String param = Objects.toString(this.getModel().getValue("nextpagepara"), null);
        // A null or empty nextpagepara leaves every summary label and flexpanelap2 as they are.
        if (param != null && !param.equals("")) {
            // nextpagepara holds a serialized CalcDataArgs, and each count below is written as
            // label text via String.valueOf.
            CalcDataArgs calcDataArgs = SerializationUtils.fromJsonString(
                param, CalcDataArgs.class);
            //校验未通过
            Label labcheckfail =  this.getView().getControl("labcheckfail");
            labcheckfail.setText(String.valueOf(calcDataArgs.getCheckNoPassCount()));

            Label labcheckremaind =  this.getView().getControl("labcheckremaind");
            labcheckremaind.setText(String.valueOf(calcDataArgs.getCheckRemaindCount()));

            //成功核算
            Label labsuccesscount =  this.getView().getControl("labsuccesscount");
            labsuccesscount.setText(String.valueOf(calcDataArgs.getSuccessCcCount()));

            // labsuccesscountzc shows the same getSuccessCcCount value as labsuccesscount.
            Label labsuccesscountzc =  this.getView().getControl("labsuccesscountzc");
            labsuccesscountzc.setText(String.valueOf(calcDataArgs.getSuccessCcCount()));

            Label labsuccesscocount =  this.getView().getControl("labsuccesscocount");
            labsuccesscocount.setText(String.valueOf(calcDataArgs.getSuccessCoCount()));
            // flexpanelap2 is hidden only when the fail, check-no-pass and check-remaind counts
            // are all empty per CadEmptyUtils; if any one is non-empty, its visibility is left
            // unchanged.
            if (CadEmptyUtils.isEmpty(calcDataArgs.getFailCcCount())
                &&  CadEmptyUtils.isEmpty(calcDataArgs.getCheckNoPassCount())
                && CadEmptyUtils.isEmpty(calcDataArgs.getCheckRemaindCount())) {
                this.getView().setVisible(false, new String[]{"flexpanelap2"});
            }
        }
    }

    /**
     * 核算组织是否启用制造工厂
     */
    private void changeManuorgStatus() {
        DynamicObject accountorg = (DynamicObject) getModel().getValue("accountorg");
        // A null accounting org hides manuorg. Otherwise visibility follows
        // OrgHelper.isOrgEnableMultiFactory for the org's pk, which the cast requires to be a
        // Long.
        if (accountorg != null
            && OrgHelper.isOrgEnableMultiFactory((Long) accountorg.getPkValue())) {
            this.getView().setVisible(true, new String[]{"manuorg"});
        } else {
            this.getView().setVisible(false, new String[]{"manuorg"});
        }
    }


}
