/*
 * Restricts the rows a standard cost difference list shows. After the base class adds its org and
 * cost account filters, setFilter appends a biztype condition and an enabled-cost-account
 * condition. It then adds either bill type ids looked up once at class load, or source system and
 * creation type conditions, depending on which entity the list shows.
 */
package kd.macc.sca.formplugin.restore;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.formplugin.base.BaseOrgAndCostAccountListPlugin;

public class StdCostDiffBillListPlugin extends BaseOrgAndCostAccountListPlugin{

    public StdCostDiffBillListPlugin(){
        // Makes the inherited org filtering use the calorg field.
        ORG_FIELD = "calorg";
    }

	protected static final String ACCTORG = "calorg";
	private static final String[] COLLECT_BILLTYPE=new String[]{"im_mdc_mftreturnorder","im_mdc_mftfeedorder",
			"im_materialreqoutbill","im_mdc_mftproorder",
			"im_mdc_omoutbill","im_mdc_omfeedbill","im_mdc_omreturnbill"};
	/**
	 * Resolved once when the class is initialised, so this list stays fixed for as long as the
	 * class stays loaded.
	 */
	private static List<Long> collectBillTypeFilter = getBillTypeFilter(COLLECT_BILLTYPE);
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		List<QFilter> qFilters = e.getQFilters();
		String entityId = getBillEntityId();
		// sca_costdiffcollect lists biztype B rows drawn from the seven bill forms above. Any
		// other entity gets biztype A rows with srcsys B and createtype W.
		if("sca_costdiffcollect".equals(entityId)){
			qFilters.add(new QFilter("biztype", QCP.equals, "B"));
			qFilters.add(new QFilter("costaccount.enable", QCP.equals, "1"));
			qFilters.add(new QFilter("billtype", QCP.in, collectBillTypeFilter));
		} else {
			qFilters.add(new QFilter("biztype", QCP.equals, "A"));
			qFilters.add(new QFilter("costaccount.enable", QCP.equals, "1"));
			qFilters.add(new QFilter("srcsys", QCP.equals, "B"));
			qFilters.add(new QFilter("createtype", QCP.equals, "W"));
		}
	}

	private static List<Long> getBillTypeFilter(String[] billNums) {
		QFilter billformidQF = new QFilter("billformid", QCP.in, billNums);
		// Turns form numbers into bos_billtype ids, because the billtype filter above compares
		// against ids rather than form numbers.
		DynamicObjectCollection billtypes = QueryServiceHelper.query("bos_billtype", "id", new QFilter[]{billformidQF});
		List<Long> billTypeList = new ArrayList<>(10);
		for(DynamicObject billtype : billtypes){
			billTypeList.add(Long.valueOf(billtype.getLong("id")));
		}
		return billTypeList;
	}
}
