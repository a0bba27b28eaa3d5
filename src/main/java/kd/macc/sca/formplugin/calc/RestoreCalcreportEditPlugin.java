/*
 * Shows the result page of a calculation or validity-check task and opens the related detail pages
 * from its grid. createNewData loads the sca_restore_calcreport record named by the "calcrecordid"
 * custom parameter. beforeBindData then hides panels according to the task name and "billtype",
 * and fills the count labels from the JSON in "nextpagepara", read as CalcDataArgs. afterBindData
 * colours the "result" cell of each grid row. A hyperlink click on a grid row is routed by bill
 * type and by the row's "item" text to a check report, a reconciliation report, a data-check
 * result or the row's check detail.
 */
package kd.macc.sca.formplugin.calc;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.CurrencyHelper;
import kd.macc.sca.algox.utils.TimeUtils;
import kd.macc.sca.algox.wip.input.CalcDataArgs;

import net.sf.json.JSONObject;

public class RestoreCalcreportEditPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    @Override
    public void registerListener(EventObject event){
    	// The parent's listeners are registered first, then this plugin is added to the
    	// "entryentity" grid so that row hyperlinks reach hyperLinkClick.
    	super.registerListener(event);
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    /**
     * Reads the serialized CalcDataArgs from "nextpagepara" and copies its counters into the
     * summary labels. Nothing changes when the stored text is empty.
     */
    private void buildTotalData(){
        String param = this.getModel().getValue("nextpagepara").toString();
        if(param != null && !param.equals("")){
            CalcDataArgs calcDataArgs = SerializationUtils.fromJsonString(param, CalcDataArgs.class);
            Label labcheckfail = this.getView().getControl("labcheckfail");
            // The check-failure and check-remaining labels are set only when their counts are
            // non-null. The two success labels below are always set.
            if(calcDataArgs.getCheckNoPassCount() != null)
                labcheckfail.setText(String.valueOf(calcDataArgs.getCheckNoPassCount()));

            Label labcheckremaind = this.getView().getControl("labcheckremaind");
            if(calcDataArgs.getCheckRemaindCount() != null)
                labcheckremaind.setText(String.valueOf(calcDataArgs.getCheckRemaindCount()));

            Label labsuccesscount = this.getView().getControl("labsuccesscount");
            labsuccesscount.setText(String.valueOf(calcDataArgs.getSuccessCcCount()));

            Label labsuccesscocount = this.getView().getControl("labsuccesscocount");
            labsuccesscocount.setText(String.valueOf(calcDataArgs.getSuccessCoCount()));

            // The "flexpanelap2" panel is hidden only when the fail count is empty and both check
            // counts are present and exactly zero. For example, noPass=0, remaind=0 and an empty
            // failCc hide it, while noPass=null or remaind=2 leave it visible.
            if( CadEmptyUtils.isEmpty(calcDataArgs.getFailCcCount()) &&
                    calcDataArgs.getCheckNoPassCount() != null && calcDataArgs.getCheckNoPassCount() == 0 &&
                    calcDataArgs.getCheckRemaindCount() != null && calcDataArgs.getCheckRemaindCount() == 0)
                this.getView().setVisible(Boolean.FALSE, new String[]{ "flexpanelap2" });
        }
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        // TaskRunningEditPlugin.nextpage passes "calcrecordid" from its page cache. When the
        // parameter is absent, the data entity the platform prepared is kept unchanged.
        Object calcRecordId = this.getView().getFormShowParameter().getCustomParam("calcrecordid");
        if (calcRecordId == null) {
            return;
        }
        DynamicObject data = BusinessDataServiceHelper.loadSingle(calcRecordId, "sca_restore_calcreport");
        e.setDataEntity(data);
    }

    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
        String taskName = (String)this.getModel().getValue("taskname");
        // A task whose name contains the localized validity-check text hides the "flexpanelap3"
        // panel and the "dtentryentity" control. It then returns before the labels are filled and
        // before "usetime" is formatted.
        if(taskName.contains(ResManager.loadKDString("合法性检查", "RestoreCalcreportEditPlugin_1", "macc-sca-form", new Object[0]))){
            this.getView().setVisible(Boolean.FALSE, new String[]{ "flexpanelap3","dtentryentity"});
            return;
        }
        // Bill type "1" hides three panels and then fills the labels. Types "2" and "3" only fill
        // the labels. Any other type leaves the labels untouched.
        String reportType = this.getModel().getValue("billtype").toString();
        if(reportType.equals("1")){
            this.getView().setVisible(Boolean.FALSE, new String[]{ "flexpanelap2" });
            this.getView().setVisible(Boolean.FALSE, new String[]{ "fplfinishcalcresult" });
            this.getView().setVisible(Boolean.FALSE, new String[]{ "flexpanelap51" });
            buildTotalData();
        }
        else if("2".equals(reportType) || "3".equals(reportType)){// 合法性检查类型，显示总的统计数据
            buildTotalData();
        }

        // "usetime" holds a number of seconds, which TimeUtils turns into display text. Resetting
        // the changed flag afterwards means the values set during binding do not count as user
        // edits.
        long allSecond = (Long)this.getModel().getValue("usetime");
        Label label = this.getView().getControl("labusetime");
        label.setText(TimeUtils.formatSecondToTime(allSecond));
        this.getModel().setDataChanged(false);
    }

    /**
     * The branches are not exclusive: one click can open the check report, a report chosen by the
     * row's item text, and the row's detail page, each in its own tab. Any early return below ends
     * the whole handler, including the later branches.
     */
    public void hyperLinkClick(HyperLinkClickEvent event){
        String billType = (String)this.getModel().getValue("billtype");
        if(event.getRowIndex() == 0 && ("2".equals(billType) || "3".equals(billType) )){// 合法性检查类型，显示检查结果明细报告
            String param = null;
            try {
                // If reading "nextpagepara" throws, for example because the value is null, the
                // click is ignored entirely.
                Object val = this.getModel().getValue("nextpagepara").toString();
                param = String.valueOf(val);
            } catch (Exception ex){
                return;
            }
            if(CadEmptyUtils.isEmpty(param)) return;

            // The stored JSON must carry a "checkResultId" that exists as an
            // sca_restore_calcreport record. If it does not, the method returns and no later
            // branch runs.
            JSONObject checkDescJs = JSONObject.fromObject(param);
            Object checkResultId = checkDescJs.get("checkResultId");
            if(!QueryServiceHelper.exists("sca_restore_calcreport", checkResultId)) return;

            JSONObject custparamJs = new JSONObject();
            custparamJs.accumulate("checkResultId", checkResultId);
            BillShowParameter formShowParameter = new BillShowParameter();
            formShowParameter.setFormId("sca_restore_calcreport");
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setCustomParam("custparam", custparamJs.toString());
            formShowParameter.setPkId(checkResultId);
            // The report opens with the record id as its primary key and with "custparam" carrying
            // the same id as JSON.
            formShowParameter.setStatus(OperationStatus.ADDNEW);
            formShowParameter.setCaption(ResManager.loadKDString("差异分摊计算合法性检查报告","RestoreCalcreportEditPlugin_5", "macc-sca-form", new Object[0]));
            this.getView().showForm(formShowParameter);
        }

        // The item text of the clicked row is matched against localized captions to pick the
        // report to open.
        final String item = String.valueOf(this.getModel().getValue("item", event.getRowIndex()));
        if(item != null){
            if(ResManager.loadKDString("检查差异分摊对数报表","RestoreCalcreportEditPlugin_0", "macc-sca-form", new Object[0]).equals( item)){
                // Organization, cost account and period come from the header fields. The currency
                // is derived from the cost account, and each of these becomes an equality filter
                // on the report.
                Long orgId = (Long)getModel().getValue("org_id");
                Long costaccountId = (Long)getModel().getValue("costaccount_id");
                Long periodId = (Long)getModel().getValue("period_id");
                Long currencyId = CurrencyHelper.getCurrencyByCostAccountId(costaccountId);
                ReportShowParameter showParameter = new ReportShowParameter();
                showParameter.setFormId("sca_diffalloccheckrpt");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                ReportQueryParam queryParam = new ReportQueryParam();
                FilterInfo filterInfo = queryParam.getFilter();
                filterInfo.addFilterItem("forg", orgId, "=");
                filterInfo.addFilterItem("costacc", costaccountId, "=");
                filterInfo.addFilterItem("currency", currencyId, "=");
                filterInfo.addFilterItem("headperiod", periodId, "=");
                // Both difference reports receive the same fixed "difftypes" list and show only
                // rows that have differences.
                filterInfo.addFilterItem("difftypes", ",C,T,S,R,Q,P,M,K,H,G,","=");
                filterInfo.addFilterItem("showdiffonly",Boolean.TRUE);
                showParameter.setQueryParam(queryParam);
                showParameter.setHasRight(true);
                this.getView().showForm(showParameter);
            }

            if(ResManager.loadKDString("检查本期生成的下阶差异（从标准成本差异单获取）与下阶差异•本期投入是否一致", "RestoreCalcreportEditPlugin_6", "macc-sca-form", new Object[0]).equals(item)){
                Long orgId = (Long)getModel().getValue("org_id");
                Long costaccountId = (Long)getModel().getValue("costaccount_id");
                Long periodId = (Long)getModel().getValue("period_id");
                Long currencyId = CurrencyHelper.getCurrencyByCostAccountId(costaccountId);
                ReportShowParameter showParameter = new ReportShowParameter();
                // This report uses different filter keys from the one above (fcostaccount,
                // fcurrency, fperiod), so the keys cannot be shared between the two blocks.
                showParameter.setFormId("sca_diffallocinrpt");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                ReportQueryParam queryParam = new ReportQueryParam();
                FilterInfo filterInfo = queryParam.getFilter();
                filterInfo.addFilterItem("forg", orgId, "=");
                filterInfo.addFilterItem("fcostaccount", costaccountId, "=");
                filterInfo.addFilterItem("fcurrency", currencyId, "=");
                filterInfo.addFilterItem("fperiod", periodId, "=");
                filterInfo.addFilterItem("difftypes",",C,T,S,R,Q,P,M,K,H,G,","=");
                filterInfo.addFilterItem("showdiffonly",Boolean.TRUE);
                showParameter.setQueryParam(queryParam);
                showParameter.setHasRight(true);
                this.getView().showForm(showParameter);
            }

            if(ResManager.loadKDString("检查实际成本是否一致", "RestoreCalcreportEditPlugin_7", "macc-sca-form", new Object[0]).equals(item)){
                // Looks up the data-check result whose check plan is this record and whose check
                // task is the fixed id. It is opened read-only, and only when the lookup finds
                // one.
                QFilter filter = new QFilter("checkplan", "=",getModel().getDataEntity().getPkValue());
                filter.and("checktask", "=", 1701567723173311488L);
                DynamicObject dynamicObject =QueryServiceHelper.queryOne("cal_datacheck_result","id", new QFilter[] { filter });
                if(dynamicObject != null){
                    BillShowParameter formShowParameter = new BillShowParameter();
                    formShowParameter.setFormId("cal_datacheck_result");
                    formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    formShowParameter.setPkId(dynamicObject.getLong("id"));
                    formShowParameter.setStatus(OperationStatus.VIEW);
                    this.getView().showForm(formShowParameter);
                }
            }
        }
        // Every click that reaches this point opens the clicked entry row's detail, but only if
        // its primary key exists in sca_checkreportdetail. The key is passed as the "entryId"
        // custom parameter.
        Object entryId = this.getModel().getEntryEntity("entryentity").get(event.getRowIndex()).getPkValue();
        if(!QueryServiceHelper.exists("sca_checkreportdetail", entryId)) return;
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setFormId("sca_checkreportdetail");
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCustomParam("entryId", entryId);
        formShowParameter.setCaption(ResManager.loadKDString("差异分摊计算合法性检查结果明细","RestoreCalcreportEditPlugin_4",  "macc-sca-form", new Object[0]));
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        // 根据业务结果设置不同的颜色
        AbstractGrid grid = this.getView().getControl("entryentity");
        // One style is built per entry row, with its row index equal to the entry index. Results
        // "3" and "6" are red, "4" and "5" are green and "7" is orange. Any other value gets a
        // style with no colour set.
        List<CellStyle> csList = new ArrayList<>(16);
        DynamicObjectCollection dys = this.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < dys.size(); i++) {
            DynamicObject obj = dys.get(i);
            String dtstatus = obj.getString("result");
            CellStyle cs = new CellStyle();
            if ("3".equals(dtstatus) || "6".equals(dtstatus)) {
                cs.setForeColor("#FB2323");
            }
            if ("5".equals(dtstatus) || "4".equals(dtstatus)) {
                cs.setForeColor("#1BA854");
            }
            if ("7".equals(dtstatus)) {
                cs.setForeColor("#FF991C");
            }
            cs.setFieldKey("result");
            cs.setRow(i);
            csList.add(cs);
        }
        grid.setCellStyle(csList);
    }
}
