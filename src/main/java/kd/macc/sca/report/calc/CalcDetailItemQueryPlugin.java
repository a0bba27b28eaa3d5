/*
 * Builds the rows of a cost calculation result detail report from sca_calcresult, with subtotals
 * and totals. getQFilter turns the report filter into a query filter and fills a params map, and
 * it also sets currencyId, so it must run before any step that reads them. query loads the result
 * entries, assigns each row a material group and filters by it, and folds in the current update
 * amounts from entries whose difftype is "3". Rows are then grouped or kept per material according
 * to the isshowdetail and showgroup flags, labelled through SQL text, and stacked under cost
 * center, period and currency totals. count turns the finished DataSet into plain row arrays in
 * the column order given by getRowMetaField.
 */
package kd.macc.sca.report.calc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.InFilterHelper;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DataSetUtils;
import kd.macc.sca.common.helper.MatBaseDataFilterHelper;

import org.apache.commons.lang.StringUtils;

/**
 * 成本计算结果明细情况表
 */

public class CalcDetailItemQueryPlugin extends AbstractReportListDataPlugin {

	/**
	 * Report currency id, set by getQFilter from the "currency" filter item; getSelectFields
	 * pastes it into the SQL as a literal entrycurrency column.
	 */
	private Long currencyId;

	/**
	 * This label marks subtotal rows. getSelectFields writes it into subelement, and getAllDataSet
	 * and count match on it.
	 */
	private final String total = ResManager.loadKDString("小计","CalcDetailItemQueryPlugin_0","macc-sca-form", new Object[0]);

	/**
	 * Label written into entryperiod of the single grand total row per currency built in
	 * getAllDataSet.
	 */
	private final String sum = ResManager.loadKDString("合计", "CalcDetailItemQueryPlugin_4", "macc-sca-form", new Object[0]);

	/**
	 * Column list that joinUnit keeps after joining cost object units onto the data.
	 */
	private static final String[] SELECTED_FIELDS = {"costobject", "entrymanuorg", "costaccount", "period", "entrybizstatus", "entryperiod", "entrycostcenter",
			"entrycostcentername", "entrycostobject", "entrycostobjectname", "unit", "elementid", "element", "subelement", "materialgroup", "material", "matversion",
			"auxpty", "resource", "costlevel", "pdstartqty", "pdstartamount", "pdcurrqty", "pdcurramount", "pdcompqty", "pdcompanount", "pdendqty", "pdendamount",
			"totalqty", "totalamount", "stdqty", "stdamount", "diff", "diffqty", "diffamount", "totalupdatediff"};

	/**
	 * Runs the whole pipeline in order: filter, main query, material group handling, update
	 * amounts, grouping, join, labelling and totals. Each step replaces the previous DataSet, so
	 * reordering them changes which columns later SQL can see.
	 */
	@Override
	public DataSet query(ReportQueryParam reportQueryParam, Object queryArg)
			throws Throwable {
		// 参数（成本核算组织、期间、核算成本对象）
		Map<String, Object> params = new HashMap<>(16);
		// Must come first: it fills params and sets currencyId, which getSelectFields later reads.
		QFilter baseFilter = getQFilter(reportQueryParam, params);
		// Starts as an always-true filter so the manufacturing org condition can be appended only
		// when the org runs multiple factories.
		QFilter manuFilter = new QFilter("1", "=", 1);
		long orgId = this.getQueryParam().getFilter().getLong("org");
		if (OrgHelper.isOrgEnableMultiFactory(orgId)) {
			// Manufacturing orgs under this cost accounting org that the user may use for this
			// report; only result rows whose cost object belongs to one of them are read.
			List<Long> manuOrg = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgId, "sca_calcdetailitemprt");
			manuFilter.and("costobject.manuorg", "in", manuOrg);
		}
		ORM orm = ORM.create();
		String algoKey = this.getClass().getName() + ".query";
		// Reads every column listed in getQueryFields, one row per result entry, under both the
		// user's filter and the manufacturing org filter.
		DataSet dataSetBase = orm.queryDataSet(algoKey, "sca_calcresult", getQueryFields(), new QFilter[]{baseFilter, manuFilter});
		// Adds a materialgroup column and, if groups were chosen, drops rows outside them.
		DataSet dataSet = getDataSetByClassified(dataSetBase, params);
		// Only entries with difftype "3" feed the curupdatediff column joined in below.
		QFilter fxfilter = new QFilter("entryentity.difftype", "=", "3");
		// 当期更新金额
		DataSet updateData = QueryServiceHelper.queryDataSet(algoKey, "sca_calcresult", "period," +
				"entryentity.obj as costobject," +
				"costobject.manuorg AS entrymanuorg," +
				"entryentity.element.id AS elementid," +
				"entryentity.element.number AS elementnumber," +
				"entryentity.subelement.name AS subelement," +
				"entryentity.subelement.number AS subelementnumber," +
				"entryentity.material AS material," +
				"entryentity.matversion AS matversion," +
				"entryentity.auxpty AS auxpty," +
				"entryentity.pdcurramount AS curupdatediff," +
				"entryentity.resource AS resource," +
				"entryentity.costlevel AS costlevel", new QFilter[]{baseFilter, fxfilter}, null);
		if (Boolean.TRUE.equals(isShowDetail())) {
			// Detail mode keeps the material, version, aux property, resource and cost level keys
			// so update amounts can be matched per material row.
			updateData = updateData.groupBy(new String[]{"period", "costobject", "entrymanuorg", "elementid", "elementnumber",
					"subelementnumber", "subelement", "material", "matversion", "auxpty", "resource", "costlevel"}).sum("curupdatediff").finish();
		} else {
			// Summary mode sums per element and subelement only, then fills the material-level
			// columns with 0L and '' so the DataSet has the same twelve key columns as in detail
			// mode.
			updateData = updateData.groupBy(new String[]{"period", "costobject", "entrymanuorg", "elementid", "elementnumber",
					"subelementnumber", "subelement"}).sum("curupdatediff").finish().select("period,costobject,entrymanuorg,elementid,elementnumber,subelementnumber,subelement," +
					"0L material,0L matversion,0L auxpty, 0L resource, '' costlevel, curupdatediff");
		}
		// 再次group by，保证组合键唯一
		updateData = updateData.groupBy(new String[]{"period", "costobject", "entrymanuorg", "elementid", "elementnumber",
				"subelementnumber", "subelement", "material", "matversion", "auxpty", "resource", "costlevel"}).sum("curupdatediff").finish();
		// This is a per cost object total with null element and subelement. It is keyed like the
		// rows that getSelectFields later labels as subtotals, and its column order matches
		// updateData so the union lines up.
		DataSet updateDataSum = updateData.groupBy(new String[]{"period", "costobject", "entrymanuorg"}).sum("curupdatediff").finish()
				.select("period,costobject,entrymanuorg," +
						"null as elementid," +
						"null as elementnumber," +
						"null as subelementnumber," +
						"null subelement," +
						"0L material," +
						"0L matversion," +
						"0L auxpty," +
						"0L resource, '' costlevel," +
						"curupdatediff");
		// Adds the per cost object totals below the element rows, so the left join can also attach
		// an update amount to the rows that later become subtotals.
		updateData = updateData.union(updateDataSum);
		// Only changes data in summary mode; see getGroupData.
		dataSet = getGroupData(dataSet);
		//分类汇总没有考虑 材料/材料辅助属性，影响distinct
		Boolean showGroup = (Boolean) params.get("showGroup");
		// showGroup comes from the "showgroup" filter item that getQFilter stored in params.
		dataSet = getSumDataSet(dataSet, showGroup);
		// dataset 与 updataddata关联
		JoinDataSet join = dataSet.join(updateData, JoinType.LEFT);
		// Period, cost object, element id and subelement name form the join key in both modes; a
		// left row with no match keeps a null curupdatediff.
		join.on("period", "period").on("costobject", "costobject").on("elementid", "elementid").on("subelement", "subelement");
		// In detail mode the join also matches on the material-level keys, so an update amount
		// lands on its own material row and not on every row of that element.
		if (Boolean.TRUE.equals(isShowDetail())) {
			join.on("material", "material").on("matversion", "matversion").on("auxpty", "auxpty")
					.on("resource", "resource").on("costlevel", "costlevel");
		}
		// Keeps every column of the left side and adds only curupdatediff from the update amounts.
		dataSet = join.select(dataSet.getRowMeta().getFieldNames(), new String[]{"curupdatediff"}).finish();
		//拼装列及币种相关字段
		dataSet = dataSet.executeSql(getSelectFields());
		// 拼装各种汇总 并 排序
		return getAllDataSet(dataSet);
	}

	/*
	  根据物料分类 查询物料对应的成本对象 动态设置材料分类
	*/
	private DataSet getDataSetByClassified(DataSet dataSet, Map<String, Object> params) {
		// All values in params were put there by getQFilter.
		DynamicObject materialGrpStdDyn = (DynamicObject) params.get("materialGrpStd");
		DataSet allDataSet = null;
		// 分类标准为物料基本分类时直接取物料自身分类
		if (materialGrpStdDyn != null && materialGrpStdDyn.getLong("id")== 730148448254487552L) {
			// Replaces group and matgroup with one materialgroup column: an entry with a material
			// uses that material's group (matgroup), and any other row uses the group of the cost
			// object's product (group).
			List<String> fieldNames = new ArrayList<String>(Arrays.asList(dataSet.getRowMeta().getFieldNames()));
			fieldNames.remove("group");
			fieldNames.remove("matgroup");
			fieldNames.add("case when material>0 then matgroup else group end materialgroup");
			allDataSet = dataSet.select(fieldNames.toArray(new String[0]));
		} else {
			//按分类标准取物料对应的物料分类
			DataSet materialDataSet = MaterialGroupHelper.getClassifiedMaterialDataSet((DynamicObjectCollection) params.get("mulMaterialGroup"),
					false, (DynamicObject) params.get("materialGrpStd"));
			//材料分拆出去
			DataSet matDataSet = dataSet.filter("material != 0");
			DataSet notMatDataSet = dataSet.filter("material = 0");
			// Left joins keep rows whose material is not in materialDataSet; their materialgroup
			// stays null.
			matDataSet = matDataSet.leftJoin(materialDataSet).on("material", "material").select(dataSet.getRowMeta().getFieldNames(), new String[]{"materialgroup"}).finish();
			// Here the join key is the product column, the cost object's material taken from
			// getQueryFields.
			notMatDataSet = notMatDataSet.leftJoin(materialDataSet).on("product", "material").select(dataSet.getRowMeta().getFieldNames(), new String[]{"materialgroup"}).finish();
			allDataSet = DataSetUtils.union(matDataSet, notMatDataSet);
		}
		// 按筛选的物料分类过滤
		DynamicObjectCollection mulMaterialGroup = (DynamicObjectCollection) params.get("mulMaterialGroup");
		// With no groups chosen, every row is kept whatever its materialgroup.
		if (mulMaterialGroup != null && mulMaterialGroup.size() > 0) {
			/* 1、先取物料分类匹配的行对应的成本对象 */
			Set<Long> materialGroupId = (Set<Long>) params.get("materialGroupId");
			if (materialGroupId != null && materialGroupId.size() > 0) {
				// A copy is filtered and iterated here so allDataSet itself can still be read by
				// the filters below.
				DataSet dataSetCostObject = allDataSet.copy().filter("materialgroup in (" + StringUtils.join(materialGroupId, ",") + ")");
				Set<Long> costObjectIds = new HashSet<Long>();
				Iterator<Row> it =dataSetCostObject.iterator();
				while (it.hasNext()) {
					Row  row = it.next();
					// Collects each cost object that has at least one row in a chosen group.
					costObjectIds.add(row.getLong("costobject"));
				}
				/* 2、有子要素的行按物料分类过滤，
				无子要素的行按成本对象过滤
				* */
				if(costObjectIds.size()>0){
					// Rows with a subelement must be in a chosen group themselves; rows without
					// one are kept for any cost object found above. Example: if cost object 5 has
					// a material row in chosen group 10, its subelement-less rows stay even though
					// their own group is not 10.
					DataSet fenDataSet = allDataSet.copy().filter("subelement != null and materialgroup in (" + StringUtils.join(materialGroupId, ",") + ")");
					DataSet proDataSet= allDataSet.copy().filter("subelement = null and costobject in (" + StringUtils.join(costObjectIds, ",") + ")");
					allDataSet = DataSetUtils.union(fenDataSet,proDataSet);
				}else {
					// The "1 = 2" filter keeps the columns but no rows, so later steps still get
					// the expected shape.
					allDataSet = allDataSet.filter("1 = 2");
				}
			} else {
				// Groups were chosen but none resolved to ids, so the report is empty.
				allDataSet = allDataSet.filter("1 = 2");
			}
		}
		return allDataSet;
	}

	/**
	 * 拼装汇总信息
	 * 币种-期间-成本中心-小计/币种-期间-小计/币种-合计
	 */
	private DataSet getAllDataSet(DataSet dataSet) {
		//成本中心汇总 分组字段(币种、会计期间、成本中心、成本中心名称)-排序
		DataSet costCenterSumData = dataSet.filter("subelement='" + total + "'").groupBy(new String[]{"entrycurrency", "entryperiod", "entrycostcenter", "entrycostcentername"})
				.sum("pdstartamount").sum("pdcurramount").sum("pdcompanount").sum("pdendamount").sum("totalamount").sum("stdamount").sum("diff")
				.sum("diffamount").sum("totalupdatediff").sum("curupdatediff").finish().select("entrycurrency," +
						"entryperiod," +
						"entrycostcenter," +
						"concat(entrycostcentername,'" + total + "') AS entrycostcentername," +
						"0 AS entrycostobject," +
						"0 AS entrymanuorg," +
						"'' as entrybizstatus," +
						"'' as entrycostobjectname," +
						"0 AS unit," +
						"0 AS elementid," +
						"'' as elementnumber," +
						"'' as subelementnumber," +
						"'' as element," +
						"'' as subelement," +
						"0 as materialgroup," +
						"0 AS material," +
						"0 as matversion," +
						"0 AS auxpty," +
						"0 as resource," +
						"'' as costlevel," +
						"0 AS pdstartqty," +
						"pdstartamount," +
						"0 AS pdcurrqty," +
						"pdcurramount," +
						"0 AS pdcompqty," +
						"pdcompanount," +
						"0 AS pdendqty," +
						"pdendamount," +
						"0 AS totalqty," +
						"totalamount," +
						"0 as stdqty," +
						"stdamount," +
						"diff," +
						"0 as diffqty," +
						"diffamount," +
						"totalupdatediff," +
						"curupdatediff," +
						"'1' as colour," +
						"0L as periodord," +
						"1L as costcenterord");

		//会计期间汇总 分组字段（币种、会计期间）-排序
		DataSet periodSumData = dataSet.filter("subelement='" + total + "'").groupBy(new String[]{"entrycurrency", "entryperiod"})
				.sum("pdstartamount").sum("pdcurramount").sum("pdcompanount").sum("pdendamount").sum("totalamount").sum("stdamount").sum("diff")
				.sum("diffamount").sum("totalupdatediff").sum("curupdatediff").finish().select("entrycurrency," +
						"concat(entryperiod,'" + total + "') AS entryperiod," +
						"0 AS entrycostcenter," +
						"'' AS entrycostcentername," +
						"0 AS entrycostobject," +
						"0 AS entrymanuorg," +
						"'' as entrybizstatus," +
						"'' as entrycostobjectname," +
						"0 AS unit," +
						"0 AS elementid," +
						"'' as elementnumber," +
						"'' as subelementnumber," +
						"'' as element," +
						"'' as subelement," +
						"0 as materialgroup," +
						"0 AS material," +
						"0 as matversion," +
						"0 AS auxpty," +
						"0 as resource," +
						"'' as costlevel," +
						"0 AS pdstartqty," +
						"pdstartamount," +
						"0 AS pdcurrqty," +
						"pdcurramount," +
						"0 AS pdcompqty," +
						"pdcompanount," +
						"0 AS pdendqty," +
						"pdendamount," +
						"0 AS totalqty," +
						"totalamount," +
						"0 as stdqty," +
						"stdamount," +
						"diff," +
						"0 as diffqty," +
						"diffamount," +
						"totalupdatediff," +
						"curupdatediff," +
						"'1' as colour," +
						"1L as periodord," +
						"1L as costcenterord");
		//总合计 根据币种分组汇总 分组字段（币种）
		DataSet allSumData = dataSet.filter("subelement='" + total + "'").groupBy(new String[]{"entrycurrency"})
				.sum("pdstartamount").sum("pdcurramount").sum("pdcompanount").sum("pdendamount").sum("totalamount").sum("stdamount").sum("diff")
				.sum("diffamount").sum("totalupdatediff").sum("curupdatediff").finish().select("entrycurrency," +
						"'" + sum + "' AS entryperiod," +
						"0 AS entrycostcenter," +
						"'' AS entrycostcentername," +
						"0 AS entrycostobject," +
						"0 AS entrymanuorg," +
						"'' as entrybizstatus," +
						"'' as entrycostobjectname," +
						"0 AS unit," +
						"0 AS elementid," +
						"'' as elementnumber," +
						"'' as subelementnumber," +
						"'' as element," +
						"'' as subelement," +
						"0 as materialgroup," +
						"0 AS material," +
						"0 as matversion," +
						"0 AS auxpty," +
						"0 as resource," +
						"'' as costlevel," +
						"0 AS pdstartqty," +
						"pdstartamount," +
						"0 AS pdcurrqty," +
						"pdcurramount," +
						"0 AS pdcompqty," +
						"pdcompanount," +
						"0 AS pdendqty," +
						"pdendamount," +
						"0 AS totalqty," +
						"totalamount," +
						"0 as stdqty," +
						"stdamount," +
						"diff," +
						"0 as diffqty," +
						"diffamount," +
						"totalupdatediff," +
						"curupdatediff," +
						"'1' as colour," +
						"1L as periodord," +
						"1L as costcenterord");
		//拼装排序 字段不变
		DataSet unionData = dataSet.select(costCenterSumData.getRowMeta().getFieldNames())
				.union(costCenterSumData).union(periodSumData)
				.orderBy(new String[]{"entryperiod", "periodord", "entrycostcentername", "costcenterord",
						"entrycostobjectname", "elementnumber",  "subelementnumber"});
		// Totals are built only from rows whose subelement is the subtotal label, so detail rows
		// are not counted twice. Cost center totals get costcenterord 1 and a name suffixed with
		// the label, and period totals get periodord 1 and a suffixed period, so each sorts after
		// its own rows. Quantities are written as 0 in total rows; only amounts are summed. The
		// grand total rows are added after orderBy so they stay at the end.
		return unionData.union(allSumData);
	}

	/**
	 * Turns the DataSet into arrays in the column order of getRowMeta. Only subtotal rows keep
	 * period, cost center and cost object labels and get material, version and aux property from
	 * cad_costobject; other rows have those labels blanked. unit and costlevel are derived from
	 * element types and resource rates.
	 */
	protected List<Object[]> count(DataSet dataSet, Boolean isShowDetail){
		List<Object[]> dataList = new ArrayList<Object[]>();
		//取出所有成本对象id，所有要素id用来后续查询
		Set<Long> costObjectIds = new HashSet<>();
		Set<Long> elementIds = new HashSet<>();
		// The first pass reads a copy, so the second pass over dataSet at the loop below still has
		// its rows.
		final Iterator<Row> curRows = dataSet.copy().iterator();
		while(curRows.hasNext()) {
			Row row = curRows.next();
			elementIds.add(row.getLong("elementid"));
			// Only subtotal rows contribute cost object ids, since only they show cost object
			// data.
			if (total.equals(row.getString("subelement"))) {
				costObjectIds.add(row.getLong("entrycostobject"));
			}
		}
		//查询取出需要显示的成本对象&父项id
		DynamicObjectCollection costObjects = QueryServiceHelper.query("cad_costobject",
				"id,material,bomversion matversion,auxpty" , new QFilter[]{new QFilter("id", "in", costObjectIds)});
		//查询要素表
		QFilter elementNameFilter = new QFilter("id", "in", elementIds);
		DynamicObjectCollection elements = QueryServiceHelper.query("cad_element", "id, type", elementNameFilter.toArray());
		Set<Long> existsElementIds = new HashSet<>();
		Set<Long> isMatPropElementIds = new HashSet<>();
		for (DynamicObject element : elements){
			String type = element.getString("type");
			// Elements of type "003" or "004" are the only ones whose empty unit gets filled
			// below.
			if ("003".equals(type) || "004".equals(type)){
				existsElementIds.add(element.getLong("id"));
			}
			// Elements of type "001" or "002" have costlevel cleared on rows without a material.
			if ("001".equals(type) || "002".equals(type)){
				isMatPropElementIds.add(element.getLong("id"));
			}
		}
		//查询人工费用-资源费率
		DynamicObjectCollection resource = QueryServiceHelper.query("cad_resourcerate",
				"element", new QFilter[]{new QFilter("element", "in", existsElementIds), new QFilter("calcbasis", "=", "001")});
		Set<Long> existsEleIds = new HashSet<>();
		resource.forEach(resourceRow -> existsEleIds.add(resourceRow.getLong("element")));
		// Field order here sets the position of every value in rowData.
		Field[] fields = this.getRowMeta(isShowDetail).getFields();
		DynamicObject curCostObject = null;
		Iterator<Row> rows = dataSet.iterator();
		while(rows.hasNext()) {
			Row row = rows.next();
			// Any row whose subelement is not the subtotal label gets null here, and the switch
			// below then blanks its label columns.
			curCostObject = total.equals(row.getString("subelement")) ? getCurCostObject(row.getLong("entrycostobject"), costObjects) : null;
			Object[] rowData = new Object[fields.length];
			for (int i = 0; i < fields.length; i++) {
				String name = fields[i].getName();
				Object val = row.get(name);
				switch (name) {
					// These name columns are shown only on subtotal rows.
					case "entryperiod":
					case "entrycostcentername":
					case "entrycostobjectname":
						if (curCostObject == null) {
							val = null;
						}
						break;
					// On rows that are not subtotals these id columns become 0L, not null.
					case "entrycostcenter":
					case "entrycostobject":
					case "entrymanuorg":
						if (curCostObject == null) {
							val = 0L;
						}
						break;
					// Subtotal rows take these values from the cost object itself, not from the
					// result entry.
					case "material":
					case "matversion":
					case "auxpty":
						if (curCostObject != null) {
							val = curCostObject.getLong(name);
						}
						break;
					// Only an empty unit on a "003"/"004" element is filled. Example: no unit, no
					// "001" resource rate, detail mode, pdcurrqty 0, pdcurramount 50 and resource
					// 7 gives 9; the same row with pdcurramount 0 gives 11.
					case "unit":
						Long elementId = row.getLong("elementid");
						if (val == null && existsElementIds.contains(elementId) && existsEleIds.contains(elementId)) {
							val = 9L;
						} else if (val == null && existsElementIds.contains(elementId) && !existsEleIds.contains(elementId)) {
							if (isShowDetail && (row.get("pdcurrqty") == null || BigDecimal.ZERO.compareTo(row.getBigDecimal("pdcurrqty")) == 0) &&
									row.get("pdcurramount") != null && BigDecimal.ZERO.compareTo(row.getBigDecimal("pdcurramount")) != 0 && row.getLong("resource") > 0) {
								val = 9L;
							} else {
								val = 11L;
							}
						}
						break;
					// Business status is shown only on subtotal rows.
					case "entrybizstatus":
						if (curCostObject == null) {
							val = "";
						}
						break;
					// costlevel is cleared on every row with a material, and on rows without one
					// when the element is of type "001" or "002"; all other rows keep it.
					case "costlevel":
						// A null or 0 material means the row is not a material entry.
						Long matId = (Long) row.get("material");
						if (matId == null || matId == 0) {
							if (isMatPropElementIds.contains(row.getLong("elementid"))) {
								val = "";
							}
						} else {
							val = "";
						}
						break;
				}
				rowData[i] = val;
			}
			dataList.add(rowData);
		}
		return dataList;
	}

	// 按id取成本对象
	private DynamicObject getCurCostObject(Long costObjectId, DynamicObjectCollection costObject) {
		// Linear search by id; returns null when the cost object is not in the collection.
		for (DynamicObject cost : costObject) {
			if (costObjectId.equals(cost.getLong("id"))) {
				return cost;
			}
		}
		return null;
	}

	/**
	 * Column layout used by count; it depends on the detail flag because getRowMetaField does.
	 */
	protected RowMeta getRowMeta(Boolean isShowDetail) {
		List<Field> field = getRowMetaField(isShowDetail);
		return new RowMeta(field.toArray(new Field[0]));
	}

	/**
	 * Gives 29 columns, or 34 in detail mode, where material, matversion, auxpty, resource and
	 * costlevel come right after subelement; elementnumber, materialgroup and colour are not part
	 * of it.
	 */
	protected List<Field> getRowMetaField( Boolean isShowDetail) {
		List<Field> field = new ArrayList<>(34);
		field.add(new Field("entrycurrency", DataType.LongType));
		field.add(new Field("entryperiod", DataType.StringType));
		field.add(new Field("entrycostcenter", DataType.LongType));
		field.add(new Field("entrycostcentername", DataType.StringType));
		field.add(new Field("entrycostobject", DataType.LongType));
		field.add(new Field("entrymanuorg", DataType.LongType));
		field.add(new Field("entrybizstatus", DataType.StringType));
		field.add(new Field("entrycostobjectname", DataType.StringType));
		field.add(new Field("unit", DataType.LongType));
		field.add(new Field("elementid", DataType.LongType));
		field.add(new Field("element", DataType.StringType));
		field.add(new Field("subelement", DataType.StringType));
		if (isShowDetail) {
			field.add(new Field("material", DataType.LongType));
			field.add(new Field("matversion", DataType.LongType));
			field.add(new Field("auxpty", DataType.LongType));
			field.add(new Field("resource", DataType.LongType));
			field.add(new Field("costlevel", DataType.StringType));
		}
		field.add(new Field("pdstartqty", DataType.BigDecimalType));
		field.add(new Field("pdstartamount", DataType.BigDecimalType));
		field.add(new Field( "pdcurrqty", DataType.BigDecimalType));
		field.add(new Field("pdcurramount", DataType.BigDecimalType));
		field.add(new Field("pdcompqty", DataType.BigDecimalType));
		field.add(new Field("pdcompanount", DataType.BigDecimalType));
		field.add(new Field("pdendqty", DataType.BigDecimalType));
		field.add(new Field("pdendamount", DataType.BigDecimalType));
		field.add(new Field("totalqty", DataType.BigDecimalType));
		field.add(new Field("totalamount", DataType.BigDecimalType));
		field.add(new Field("stdqty", DataType.BigDecimalType));
		field.add(new Field("stdamount", DataType.BigDecimalType));
		field.add(new Field("diff", DataType.BigDecimalType));
		field.add(new Field("diffqty", DataType.BigDecimalType));
		field.add(new Field("diffamount", DataType.BigDecimalType));
		field.add(new Field("totalupdatediff", DataType.BigDecimalType));
		field.add(new Field("curupdatediff", DataType.BigDecimalType));
		return field;
	}

	/**
	 * product and group hold the cost object's material and that material's group, and matgroup
	 * holds the entry material's group; getDataSetByClassified uses them to derive materialgroup.
	 */
	private String getQueryFields() {
		return "costobject," +
				"costobject.manuorg AS entrymanuorg," +
				"costaccount," +
				"period," +
				"period.name AS entryperiod," +
				"costcenter.id AS entrycostcenter," +
				"costcenter.name AS entrycostcentername," +
				"entryentity.obj AS entrycostobject," +
				"bizstatus AS entrybizstatus," +
				"entryentity.obj.name AS entrycostobjectname," +
				"entryentity.obj.material as product," +
				"entryentity.obj.material.baseunit unit," +
				"entryentity.obj.material.group group," +
				"entryentity.difftype difftype," +
				"entryentity.element.id AS elementid," +
				"entryentity.element.number AS elementnumber," +
				"entryentity.element.name AS element," +
				"entryentity.subelement.name AS subelement," +
				"entryentity.subelement.number AS subelementnumber," +
				"entryentity.material AS material," +
				"entryentity.material.baseunit matunit," +
				"entryentity.material.group matgroup," +
				"entryentity.matversion AS matversion," +
				"entryentity.auxpty AS auxpty," +
				"entryentity.pdstartqty AS pdstartqty," +
				"entryentity.pdstartamount AS pdstartamount," +
				"entryentity.pdcurrqty AS pdcurrqty," +
				"entryentity.pdcurramount AS pdcurramount," +
				"entryentity.pdcompqty AS pdcompqty," +
				"entryentity.pdcompanount AS pdcompanount," +
				"entryentity.pdendqty AS pdendqty," +
				"entryentity.pdendamount AS pdendamount," +
				"entryentity.totalqty AS totalqty," +
				"entryentity.totalamount AS totalamount," +
				"entryentity.stdqty AS stdqty," +
				"entryentity.stdamount AS stdamount," +
				"entryentity.diff AS diff," +
				"entryentity.diffqty AS diffqty," +
				"entryentity.diff AS diffamount," +
				"entryentity.costupdatediffamt AS totalupdatediff," +
				"entryentity.resource AS resource, " +
				"entryentity.costlevel AS costlevel";
	}

	/**
	 * 关联取出成本对象的计量单位
	 */
	private DataSet getCostObjectUnit(DataSet data) {
		// Iterating reads data up, which is why joinUnit passes in a copy.
		String algoKey = this.getClass().getName() + ".getCostObjectUnit";
		Set<Long> costObjectIds = new HashSet<Long>();
		Iterator<Row> it = data.iterator();
		while (it.hasNext()) {
			Row row = it.next();
			costObjectIds.add(row.getLong("entrycostobject"));
		}
		// Returns one row per cost object with its product's base unit id, under the names
		// costobject and unit.
		return QueryServiceHelper.queryDataSet(algoKey, "cad_costobject", "id costobject,material.baseunit.id unit",
				new QFilter[]{new QFilter("id", "in", costObjectIds)}, null);
	}

	/**
	 * Detail mode returns the rows unchanged. In summary mode, amounts and quantities are summed
	 * per the listed keys, and material, matunit, matversion, auxpty, resource and costlevel come
	 * out as constants 0 or '' so later SQL sees the same columns in both modes.
	 */
	private DataSet getGroupData(DataSet data) {
		if (isShowDetail()) {
			return data;
		}
		String strSql = "select costobject,unit,entrymanuorg,costaccount,period,entryperiod,entrycostcenter,entrycostcentername,entrycostobject, entrybizstatus,entrycostobjectname," +
				"elementid,elementnumber,subelementnumber,element,subelement,materialgroup," +
				"0L AS material,0L matunit,0L AS matversion,0L AS auxpty, 0 AS resource,'' costlevel," +
				"sum(pdstartqty) AS pdstartqty,sum(pdstartamount) AS pdstartamount,sum(pdcurrqty) AS pdcurrqty,sum(pdcurramount) AS pdcurramount," +
				"sum(pdcompqty) AS pdcompqty,sum(pdcompanount) AS pdcompanount,sum(pdendqty) AS pdendqty,sum(pdendamount) AS pdendamount," +
				"sum(totalqty) AS totalqty,sum(totalamount) AS totalamount,sum(stdqty) AS stdqty,sum(stdamount) AS stdamount,sum(diff) AS diff," +
				"sum(diffqty) AS diffqty,sum(diffamount) AS diffamount," +
				"sum(totalupdatediff) AS totalupdatediff " +
				"group by costobject,unit,entrymanuorg,costaccount,period,entryperiod,entrycostcenter,entrycostcentername,entrybizstatus,entrycostobject,entrycostobjectname," +
				"elementid,elementnumber,subelementnumber,element,subelement,materialgroup,material,matunit,matversion,auxpty,resource,costlevel";
		return data.executeSql(strSql);
	}


	/**
	 * The copy keeps data readable for the join after getCostObjectUnit has iterated its own copy.
	 */
	private DataSet joinUnit(DataSet data) {
		DataSet costObject = data.copy();
		// 关联取出成本对象的计量单位
		costObject = getCostObjectUnit(costObject);
		return data.leftJoin(costObject).on("entrycostobject", "costobject")
				.select(SELECTED_FIELDS).finish();
	}

	/**
	 * A null subelement marks a cost-object-level row: it is relabelled with the subtotal text,
	 * gets the product's unit and materialgroup 0L, and, when element is also null, colour '1'. In
	 * detail mode a material row uses its material's base unit and other rows get 9L; summary mode
	 * gives 9L to every row that has a subelement.
	 */
	private String getSelectFields(){
		if (Boolean.TRUE.equals(isShowDetail())) {
			return "select costobject,entrymanuorg,costaccount,period," + currencyId + " AS entrycurrency,entryperiod,entrycostcenter,entrybizstatus,entrycostcentername,entrycostobject,entrycostobjectname," +
					"case when subelement is null then unit when material > 0 then matunit else 9L end unit,elementid,elementnumber,subelementnumber,element," +
					"case when subelement is null then '"+total+"' else subelement end subelement,case when subelement is null then 0L else materialgroup end materialgroup," +
					"material,matversion,auxpty,resource,costlevel,pdstartqty,pdstartamount,pdcurrqty,pdcurramount,pdcompqty,pdcompanount," +
					"pdendqty,pdendamount,totalqty,totalamount,stdqty,stdamount,diff,diffqty,diffamount,totalupdatediff,curupdatediff," +
					"case when element is null then '1' else '0' end as colour," +
					"0L as periodord," +
					"0L as costcenterord";
		} else {
			return "select costobject,entrymanuorg,costaccount,period," + currencyId + " AS entrycurrency,entryperiod,entrycostcenter,entrybizstatus,entrycostcentername,entrycostobject,entrycostobjectname," +
					"case when subelement is null then unit else 9L end unit,elementid,elementnumber,subelementnumber,element," +
					"case when subelement is null then '"+total+"' else subelement end subelement,case when subelement is null then 0L else materialgroup end materialgroup," +
					"0L material,0L matversion,0L auxpty, 0L resource, '' costlevel," +
					"pdstartqty,pdstartamount,pdcurrqty,pdcurramount,pdcompqty,pdcompanount," +
					"pdendqty,pdendamount,totalqty,totalamount,stdqty,stdamount,diff,diffqty,diffamount,totalupdatediff,curupdatediff," +
					"case when element is null then '1' else '0' end as colour," +
					"0L as periodord," +
					"0L as costcenterord";
		}
	}

	/**
	 * 取分类汇总数据
	 */
	private DataSet getSumDataSet(DataSet dataSet, Boolean showGroup) {
		// Sums all quantity and amount columns per cost object, element, subelement and material
		// group.
		String strSql = "select costobject,entrymanuorg,costaccount,period,entryperiod,entrycostcenter,entrycostcentername,entrycostobject, entrybizstatus,entrycostobjectname,unit," +
				"elementid,elementnumber,subelementnumber,element,subelement,materialgroup," +
				"sum(pdstartqty) AS pdstartqty,sum(pdstartamount) AS pdstartamount,sum(pdcurrqty) AS pdcurrqty,sum(pdcurramount) AS pdcurramount," +
				"sum(pdcompqty) AS pdcompqty,sum(pdcompanount) AS pdcompanount,sum(pdendqty) AS pdendqty,sum(pdendamount) AS pdendamount," +
				"sum(totalqty) AS totalqty,sum(totalamount) AS totalamount,sum(stdqty) AS stdqty,sum(stdamount) AS stdamount,sum(diff) AS diff," +
				"sum(diffqty) AS diffqty,sum(diffamount) AS diffamount," +
				"sum(totalupdatediff) AS totalupdatediff ";
		// With showGroup set, the material-level columns are left out of both the select and the
		// group by, so rows that differ only in material merge into one.
		if (showGroup) {
			strSql = strSql + "group by costobject,entrymanuorg,costaccount,period,entrybizstatus,entryperiod,entrycostcenter,entrycostcentername,entrycostobject,entrycostobjectname," +
					"unit,elementid,elementnumber,subelementnumber,element,subelement,materialgroup";
		} else {
			// Otherwise the material-level columns are selected and grouped on, keeping one row
			// per material.
			strSql = strSql + ",material,matunit,matversion,auxpty,resource,costlevel group by costobject,entrymanuorg,costaccount,period,entrybizstatus,entryperiod,entrycostcenter,entrycostcentername,entrycostobject,entrycostobjectname," +
					"unit,elementid,elementnumber,subelementnumber,element,subelement,materialgroup,material,matunit,matversion,auxpty,resource,costlevel";
		}
		return dataSet.executeSql(strSql);
	}

	/**
	 * Reads the "isshowdetail" flag from the report filter.
	 */
	private Boolean isShowDetail() {
		return this.getQueryParam().getFilter().getBoolean("isshowdetail");
	}

	/**
	 * Besides returning the filter, puts materialGrpStd, mulMaterialGroup, showGroup and, when
	 * groups were chosen, materialGroupId into params, and sets currencyId.
	 */
	private QFilter getQFilter(ReportQueryParam reportQueryParam, Map<String, Object> params) {
		FilterInfo filterInfo = reportQueryParam.getFilter();
		Object value = null;
		// 核算组织
		value = getFilterItemValue(filterInfo, "org");
		Long orgId = (Long) value;
		// The org condition is always added, using the pk of the chosen org.
		QFilter filter = new QFilter("org", "=", value);
		// 制造组织： costobject.manuorg
		value = getFilterItemValue(filterInfo, "manuorg");
		if (value != null) {
			filter.and(new QFilter("costobject.manuorg", "in", value));
		}
		//核算账簿
		value = getFilterItemValue(filterInfo, "costaccount");
		// Always added, so a result row must match the chosen cost account.
		filter.and(new QFilter("costaccount", "=", value));
		//报表币种
		currencyId = (Long) getFilterItemValue(filterInfo, "currency");
		// 期间
		value = getFilterItemValue(filterInfo, "period");
		// Period is always filtered, against the list of chosen period pks.
		filter.and(new QFilter("period", "in", value));
		// 成本中心
		value = getFilterItemValue(filterInfo, "costcenter");
		if (value != null) {
			filter.and(new QFilter("costcenter", "in", value));
		}
		// 核算成本对象
		List<Long> costObjectIds = new ArrayList<>(10);
		DynamicObjectCollection costobjcts = filterInfo.getDynamicObjectCollection(("costobject"));
		if (costobjcts != null) {
			costObjectIds = costobjcts.stream().map(costObj -> costObj.getLong("id")).collect(Collectors.toList());
		}
		if (!CadEmptyUtils.isEmpty(costObjectIds)) {
			// Translated into main cost objects first, so the filter uses the header costobject of
			// results that contain the chosen objects.
			Set<Long> mainCostObjectIds = getMainCostobjectIds(filter, costObjectIds);
			filter.and(new QFilter("costobject", "in", mainCostObjectIds));
		}
		// 业务状态
		String bizstatus = (String) getFilterItemValue(filterInfo, "bizstatus");
		// Only "A" or "B" narrows by business status; any other value applies no status filter.
		if ("A".equals(bizstatus) || "B".equals(bizstatus)) {
			filter.and(new QFilter("bizstatus", "=", bizstatus));
		}
		// 核算类型
		// 当期发生、期末产成品、主产品 - 2、98、99
		filter.and(new QFilter("entryentity.caltype", "in", new String[]{"1", "2", "3", "4", "5"}));
		filter.and(new QFilter("entryentity.datatype", "in", new String[]{"2", "98", "99"}));

		// 材料
		Set<Long> mulMaterialIdSet = new HashSet<>(16);
		Set<Long> costObjectIdSet = new HashSet<>(16);
		DynamicObjectCollection mulgroupmaterial = filterInfo.getDynamicObjectCollection(("mulgroupmaterial"));
		//分类标准
		DynamicObject materialGrpStd = filterInfo.getDynamicObject("materialgrpstd");
		params.put("materialGrpStd",materialGrpStd);
		//物料分类
		DynamicObjectCollection mulmaterialgroup = filterInfo.getDynamicObjectCollection(("mulmaterialgroup"));
		params.put("mulMaterialGroup",mulmaterialgroup);
		// Chosen materials take precedence; material groups are used only when no material
		// collection was given.
		if (mulgroupmaterial != null) {
			mulMaterialIdSet = mulgroupmaterial.stream().map(object -> object.getLong("id")).collect(Collectors.toSet());
			if (mulMaterialIdSet != null && mulMaterialIdSet.size() > 0) {
				costObjectIdSet = getCostObjectIdSet(filter, mulMaterialIdSet);
				// 材料或当期发生或核算对象属于材料成本对象
				QFilter matfilter = new QFilter("entryentity.material", "in", mulMaterialIdSet).or(new QFilter("costobject", "in", costObjectIdSet).and(new QFilter("entryentity.caltype", "=", "5")));
				filter.and(matfilter);
			}
		} else if (!CadEmptyUtils.isEmpty(mulmaterialgroup)) {
			//材料分组filter
			List<QFilter> qFilters = new ArrayList<>();
			// 根据成本核算组织获取基础资料过滤条件(物料)
			qFilters.add(MatBaseDataFilterHelper.getBaseFilter(Collections.singletonList(orgId)));
			if (!CadEmptyUtils.isEmpty(mulmaterialgroup) || materialGrpStd.getLong("id") != 730148448254487552L) {
				QFilter classifiedMaterialIdFilter = new QFilter("id", "in", MaterialGroupHelper.getClassifiedMaterialId(mulmaterialgroup, false, materialGrpStd));
				qFilters.add(classifiedMaterialIdFilter);
			}
			// 物料id较多时按批次构造过滤条件
			Set<Long> materialIds = new HashSet<>(256);
			// Collects the material ids that pass the org base-data filter and the group filter.
			List<Object> matIds = QueryServiceHelper.queryPrimaryKeys("bd_material", qFilters.toArray(new QFilter[0]), null, -1);
			if (!CadEmptyUtils.isEmpty(matIds)) {
				matIds.forEach(matId -> materialIds.add(Long.parseLong(String.valueOf(matId))));
			}
			if (!CadEmptyUtils.isEmpty(materialIds)) {
				costObjectIdSet = getCostObjectIdSet(filter, materialIds);
				// The material id list is split into in-conditions of at most 20000 ids each.
				QFilter matIdQFilter = InFilterHelper.getQFilterByBachSize("entryentity.material",new ArrayList<>(materialIds),"in",20000);
				QFilter matfilter=matIdQFilter.or(new QFilter("costobject", "in", costObjectIdSet).and(new QFilter("entryentity.caltype", "=", "5")));
				filter.and(matfilter);
			}
		}
		// Group ids are computed whenever a group collection exists, even when materials were
		// chosen above.
		if (mulmaterialgroup != null){
			//取物料分类id集合
			params.put("materialGroupId",getMaterialGroup(materialGrpStd,mulmaterialgroup,orgId));
		}
		// 按分类汇总
		Boolean showgroup = filterInfo.getBoolean("showgroup");
		params.put("showGroup",showgroup);
		return filter;
	}

	/**
	 * 获取主产品id
	 */
	private static Set<Long> getMainCostobjectIds(QFilter filter, List<Long> costObjectIds) {
		// Only the conditions added to the filter so far apply here, since this runs partway
		// through getQFilter.
		List<QFilter> calResultFilter = new ArrayList<>(10);
		calResultFilter.add(filter);
		Set<Long> ids = new HashSet<>(16);
		calResultFilter.add(new QFilter("entryentity.caltype", "=", "5"));
		if (costObjectIds != null && !costObjectIds.isEmpty()) {
			calResultFilter.add(new QFilter("entryentity.obj", "in", costObjectIds));
		}
		// Returns the header costobject of every result that holds a caltype "5" entry for one of
		// the chosen objects. Example: choosing object 8 returns 3 if result 3 has such an entry
		// whose obj is 8.
		DataSet dataSet = QueryServiceHelper.queryDataSet("costobject", "sca_calcresult", "costobject",
				calResultFilter.toArray(new QFilter[0]), "");
		if (dataSet != null && dataSet.hasNext()) {
			for (Row row : dataSet) {
				ids.add(row.getLong("costobject"));
			}
		}

		return ids;
	}

	/**
	 * 获取所选物料分类及其下级分类id
	 */
	private Set<Long> getMaterialGroup(DynamicObject materialGrpStd, DynamicObjectCollection mulmaterialgroup, Long orgId) {
		// Returns the ids of the chosen groups and of every group beneath them, limited to groups
		// that the org's master data standard allows for the given classification standard.
		Set<Long> materialGroupSet = new HashSet<Long>(16);
		//创建组织
		List<Long> createOrgIds = new ArrayList<>(1);
		createOrgIds.add(orgId);
		// A platform business service supplies the filter for groups usable by this org under the
		// chosen standard.
		QFilter groupFilter = (QFilter) DispatchServiceHelper
				.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupByOrgs", new Object[]{"bd_material", createOrgIds, materialGrpStd.getLong("id"), true});
		String longNumberDLM = "!";
		// An always-false start lets each chosen group be OR-ed in; with no chosen groups it stays
		// false and nothing is found.
		QFilter filter = new QFilter("1", "!=", 1);
		//按分类长编码构造筛选条件
		for (DynamicObject materialGroup : mulmaterialgroup) {
			if (materialGroup != null) {
				String groupLongNum = materialGroup.getString("longnumber");
				// Matches a group and its descendants by long number. Example: "01" matches "01"
				// itself and "01!02", but not "011".
				QFilter temFilter = new QFilter("longnumber", "like", groupLongNum + longNumberDLM + "%");
				temFilter.or(new QFilter("longnumber", "=", groupLongNum));
				filter.or(temFilter);
			}
		}
		groupFilter.and(filter);
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bd_materialgroup", "id,number,name,standard,longnumber,isleaf",
				groupFilter.toArray(),
				"number asc");
		if (dynamicObjects != null) {
			materialGroupSet = dynamicObjects.stream().map(object -> object.getLong("id")).collect(Collectors.toSet());
		}
		return materialGroupSet;
	}

	/**
	 * 获取计算结果中包含所选材料的成本对象
	 */
	private Set<Long> getCostObjectIdSet(QFilter baseFilter, Set<Long> mulMaterialIdSet) {
		// Returns cost objects whose results, under the given base filter, hold an entry for one
		// of the materials.
		QFilter filter = new QFilter("entryentity.material", "in", mulMaterialIdSet);
		filter.and(baseFilter);
		Set<Long> costObjectIdSet = new HashSet<>(16);
		DynamicObjectCollection dys = QueryServiceHelper.query("sca_calcresult", "costobject",
				filter.toArray());
		if (dys != null) {
			costObjectIdSet = dys.stream().map(costObject -> costObject.getLong("costobject")).collect(Collectors.toSet());
		}
		return costObjectIdSet;
	}

	/**
	 * Returns null when the item or its value is missing, the pk for a single base-data object, a
	 * list of pks for a collection, and any other value unchanged.
	 */
	private Object getFilterItemValue(FilterInfo filterInfo, String propName) {
		FilterItemInfo filterItem = filterInfo.getFilterItem(propName);
		if (filterItem == null || filterItem.getValue() == null) {
			return null;
		} else {
			Object value = filterItem.getValue();
			if (value instanceof DynamicObject) {
				return ((DynamicObject) value).getPkValue();
			} else if (value instanceof DynamicObjectCollection) {
				DynamicObjectCollection values = (DynamicObjectCollection) value;
				return values.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
			} else {
				return value;
			}
		}
	}
}
