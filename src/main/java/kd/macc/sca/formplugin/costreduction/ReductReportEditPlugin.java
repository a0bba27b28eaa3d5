/*
 * Drives a report form: it can load a stored report record, pick which panels show from the task
 * name and bill type, fill the success-count and elapsed-time labels, and colour each entry's
 * result cell. Clicking a hyperlink on an entry row opens forms in new tabs. For row 0 of a type
 * "2" report, it first opens another report with "showReport" added to a JSON custom parameter.
 * That key is what initialize looks for to open a report in view mode on the record named by
 * "checkResultId".
 */
package kd.macc.sca.formplugin.costreduction;

import java.util.ArrayList;
import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.TimeUtils;

import net.sf.json.JSONObject;

/**
 * 还原合法性检查报告EDIT
 */
public class ReductReportEditPlugin extends AbstractFormPlugin implements HyperLinkClickListener {
    @Override
    public void initialize() {
        // When the custom parameter carries "showReport", the bill parameter is pointed at the
        // "checkResultId" record and set to view status before the base initialize runs. With no
        // parameter or no key, nothing changes.
        BillShowParameter param = (BillShowParameter)this.getView().getFormShowParameter();
        String custparam = (String)this.getView().getFormShowParameter().getCustomParam("custparam");
        if(!CadEmptyUtils.isEmpty(custparam)){
            JSONObject custparamJs = JSONObject.fromObject(custparam);
            if(custparamJs.containsKey("showReport")){
                param.setPkId(custparamJs.getLong("checkResultId"));
                param.setStatus(OperationStatus.VIEW);
            }
        }
        super.initialize();
    }
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    /**
     * Parses "nextpagepara" as JSON and shows its "sucPrdCnt" value in the success-count label. An
     * empty string leaves the label untouched.
     */
    private void buildTotalData(){
        String param = this.getModel().getValue("nextpagepara").toString();
        if (param!=null && !param.equals("")){
            JSONObject json = JSONObject.fromObject(param);
            //成功核算产品数量

            Label labsuccesscocount = this.getControl("labsuccesscocount");
            labsuccesscocount.setText(json.getString("sucPrdCnt"));
        }
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        // With a "calcrecordid" custom parameter, the stored "sca_reductreport" record with that
        // id becomes the form's data instead of a blank entity.
        Object calcRecordId = this.getView().getFormShowParameter().getCustomParam("calcrecordid");
        if (calcRecordId == null) {
            return;
        }
        DynamicObject data = BusinessDataServiceHelper.loadSingle(calcRecordId, "sca_reductreport");
        e.setDataEntity(data);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // A task name containing the localized check-task text hides "flexpanelap3" and returns at
        // once, so on that path the time label is not filled and the changed flag is not cleared.
        String taskName =(String)this.getModel().getValue("taskname");
        if(taskName.contains(ResManager.loadKDString("合法性检查","ReductReportEditPlugin_1","macc-sca-form",new Object[0]))){
            //全部其他都先隐藏
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap3"});
            return;
        }
        else{
            // Type "1" hides three panels and then fills the totals, type "2" fills them with
            // every panel shown, and any other type does neither.
            String reportType = this.getModel().getValue("billtype").toString();
            if (reportType.equals("1")){
                this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap2"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"fplfinishcalcresult"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap51"});
                buildTotalData();
            }
            else if (reportType.equals("2")){
                buildTotalData();

            }

        }
        //耗时
        long allSecond = (Long) this.getModel().getValue("usetime");
        Label label = this.getView().getControl("labusetime");
        label.setText(TimeUtils.formatSecondToTime(allSecond));
        // Clearing the changed flag keeps the freshly loaded form from counting as edited.
        this.getModel().setDataChanged(false);
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String billType = (String) this.getModel().getValue("billtype");
        // Only row 0 of a type "2" report reads its "subparam" JSON, and it opens the named report
        // only if that report exists. Control then carries on below, so the detail lookup also
        // runs for this row.
        if(evt.getRowIndex()==0&&"2".equals(billType)) {
            String param = String.valueOf(this.getModel().getValue("subparam", evt.getRowIndex()));
            if(CadEmptyUtils.isEmpty(param))
                return;
            JSONObject checkDescJs = JSONObject.fromObject(param);
            Object checkResultId=checkDescJs.get("checkResultId");
            if(!QueryServiceHelper.exists("sca_reductreport",checkResultId))
                return;
            checkDescJs.put("showReport","1");
            BillShowParameter formShowParameter =
                    new BillShowParameter();
            formShowParameter.setFormId("sca_reductreport");
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setCustomParam("custparam",checkDescJs.toString());
            formShowParameter.setStatus(OperationStatus.ADDNEW);
            formShowParameter.setCaption(ResManager.loadKDString("实际成本还原计算合法性检查报告","ReductReportEditPlugin_0","macc-sca-form",new Object[0]));
            this.getView().showForm(formShowParameter);
        }
        // The clicked row's entry id is looked up in "sca_reductcheckdetail". If the detail
        // exists, it opens in a new tab with the id passed as "entryId"; otherwise the click ends
        // here.
        Object entryId = this.getModel().getEntryEntity("entryentity").get(evt.getRowIndex()).getPkValue();
        if(!QueryServiceHelper.exists("sca_reductcheckdetail",entryId))
            return;
        BillShowParameter formShowParameter =
                new BillShowParameter();
        formShowParameter.setFormId("sca_reductcheckdetail");
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCustomParam("entryId",entryId);
        formShowParameter.setCaption(ResManager.loadKDString("实际成本还原计算合法性检查结果明细","ReductReportEditPlugin_2","macc-sca-form",new Object[0]));
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        this.getView().showForm(formShowParameter);
    }
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        AbstractGrid grid = this.getView().getControl("entryentity");
        // One style is built per row for the "result" cell: "3" and "6" share one colour, "4" and
        // "5" a second, "7" a third, and other codes get no colour. For example, results 3, 7, 1
        // give rows 0, 1, 2 the first, the third and no colour.
        ArrayList<CellStyle> csList = new ArrayList(16);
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
        this.getModel().setDataChanged(false);

    }
}
