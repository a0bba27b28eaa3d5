/*
 * Builds the calculation-result all-item report dataset from sca_calcresult for the report
 * framework's query call. query turns the report filter into a QFilter through getQFilter, which
 * also fills a params map and sets currencyId. It then loads result entries, fills cost-object
 * total rows from their subelement rows, tags each row with a material group, applies the group
 * selection and joins current-period update differences that are queried separately.
 * getSelectFields shapes the final columns and labels total rows, and getAllDataSet appends
 * cost-center, period and grand-total rows. count and getRowMeta turn a finished dataset into
 * typed Object[] rows, blanking or filling columns according to whether a row is a cost-object
 * total.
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
 * 计算结果全项表查询
 **/
public class CalcAllItemQueryPlugin extends AbstractReportListDataPlugin {
	/**
	 * Set by getQFilter and read by getSelectFields.
	 */
	private Long currencyId;
    /**
     * Localized label for total rows. getSelectFields writes it into subelement for rows without a
     * subelement, and getAllDataSet and count find cost-object total rows by comparing subelement
     * to this exact string, so all three must use the same value. It is also appended to
     * cost-center and period names on subtotal rows.
     */
    private final String total = ResManager.loadKDString("小计","CalcAllItemQueryPlugin_0", "macc-sca-form" ,new Object[0]);
    /**
     * Localized label placed in entryperiod on the single grand-total row built by getAllDataSet.
     */
    private final String sum = ResManager.loadKDString("合计","CalcAllItemQueryPlugin_4", "macc-sca-form" ,new Object[0]);
    /**
     * Column list projected by unionDataSet after joining each row with its cost object's base
     * unit.
     */
    private static final String[] SELECTED_FIELDS = new String[] {"costobject", "entrymanuorg", "costaccount", "period" 
    		  , "entrybizstatus", "entryperiod", "entrycostcenter", "entrycostcentername", "entrycostobject" 
    		  , "entrycostobjectname", "unit", "elementid", "element", "subelement", "materialgroup" 
    		  , "material", "matversion", "auxpty", "resource", "pdstartqty", "pdstartamount" 
    		  , "pdcurrqty", "pdcurramount", "pdcompqty", "pdcompanount", "pdendqty", "pdendamount" 
    		  , "totalqty", "totalamount", "stdqty", "stdamount", "diff", "diffqty" 
    		  , "diffamount", "totalupdatediff"};
    
    /**
     * Steps run in a fixed order. getQFilter must run first because it sets currencyId and the
     * params entries that getDataSetByClassified and getSumDataSet read later. Material grouping
     * happens before the update-difference join, and the SQL projection comes before
     * getAllDataSet, because the subtotals match on the label that projection writes.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        // Side channel filled by getQFilter with materialGrpStd, mulMaterialGroup, materialGroupId
        // and showGroup.
        Map<String, Object> params = new HashMap<>(16);
        QFilter baseFilter = getQFilter(reportQueryParam,params);
        // Always-true start, so the manufacturing-org restriction can be added only when it
        // applies.
        QFilter manuFilter = new QFilter("1","=",1);
        long orgId = getQueryParam().getFilter().getLong("org");
        // With multi-factory enabled, rows are limited to the production orgs the user may see for
        // this report under the selected accounting org.
        if (OrgHelper.isOrgEnableMultiFactory(orgId)) {
            final List<Long> manuOrg = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(Long.valueOf(orgId), "sca_calcallitemrpt");
            manuFilter.and("costobject.manuorg", "in", manuOrg);
        }
        ORM orm = ORM.create();
        // The same algo key is reused for both sca_calcresult queries in this method.
        String algoKey = this.getClass().getName() + ".query";
        DataSet dataSetBase = orm.queryDataSet(algoKey, "sca_calcresult", getQueryFields(),
                new QFilter[]{baseFilter,manuFilter});

        // Runs before grouping so that cost-object total rows already hold their summed amounts
        // when they are grouped and classified.
        dataSetBase = updateSumAmount(dataSetBase);
        DataSet dataSet = getDataSetByClassified(dataSetBase, params);

        // Entries with difftype 3 supply the current-period update difference. Their pdcurramount
        // is read as curupdatediff and later joined onto the report rows.
        QFilter fxfilter = new QFilter("entryentity.difftype","=","3");
        DataSet updateData = QueryServiceHelper.queryDataSet(algoKey, "sca_calcresult",
                "period,entryentity.obj costobject,costobject.manuorg AS entrymanuorg,entryentity.element.id AS elementid,entryentity.element.number AS elementnumber"
        + ",entryentity.subelement.number AS subelementnumber,entryentity.subelement.name AS subelement,entryentity.material AS material"
        + ",entryentity.matversion AS matversion,entryentity.auxpty AS auxpty,entryentity.pdcurramount AS curupdatediff,entryentity.resource AS resource",
                new QFilter[]{baseFilter,fxfilter},null);

        //更新成本差异[小计]
        if(isShowDetail()) {
            // In detail mode the update difference keeps material, version, auxiliary property and
            // resource as keys, so it can match detail rows one to one.
            updateData = updateData.groupBy(new String[] {"period","costobject","entrymanuorg","elementid","elementnumber","subelementnumber"
                    ,"subelement","material","matversion","auxpty"
                ,"resource"}).sum("curupdatediff").finish();

        }else {
            // Without detail, material keys are replaced by 0L constants so this dataset keeps the
            // same columns as the detail branch and the later union and select still line up.
            updateData = updateData.groupBy(new String[] {"period","costobject","entrymanuorg","elementid","elementnumber","subelementnumber","subelement"}).sum("curupdatediff").finish()
            		.select("period,costobject,entrymanuorg,elementid,elementnumber,subelementnumber,subelement,0L material,0L matversion,0L auxpty, 0L resource,curupdatediff");
        }
        // Adds one row per period, cost object and manufacturing org summing all update
        // differences. Element keys are null and material keys zero, so its columns match
        // updateData for the union.
        DataSet updateSumData = updateData.groupBy(new String[] {"period","costobject","entrymanuorg"}).sum("curupdatediff").finish()
        		.select("period,costobject,entrymanuorg,null as elementid,null as elementnumber,null as subelementnumber,null subelement,0L material,0L matversion,0L auxpty,0L resource,curupdatediff");
        updateData = updateData.union(updateSumData);
        dataSet = getGroupData(dataSet);
        // Read back from params as set by getQFilter from the showgroup filter item.
        Boolean showGroup = (Boolean)params.get("showGroup");
        dataSet = getSumDataSet(dataSet,showGroup);

        // A left join keeps every report row; where no update difference matches, curupdatediff is
        // null.
        JoinDataSet join = dataSet.join(updateData,JoinType.LEFT);
          // The base keys are period, cost object, element and subelement. Material-level keys are
          // added only in detail mode, matching the keys updateData was grouped by above.
          join.on("period", "period").on("costobject", "costobject").on("elementid", "elementid") 
        	   .on("subelement", "subelement"); 
        if(isShowDetail()){ 
       	 join.on("material", "material").on("matversion", "matversion").on("auxpty", "auxpty") 
       	   .on("resource","resource");
        }
          
        // Keeps all report columns and adds only curupdatediff from the right side.
        dataSet = join.select(dataSet.getRowMeta().getFieldNames(),new String[]{"curupdatediff"}).finish();
        // Final projection: adds entrycurrency from currencyId, labels total rows and sets the
        // colour and ordering columns read by getAllDataSet.
        dataSet = dataSet.executeSql(getSelectFields());
        return getAllDataSet(dataSet);
    }

	/**
	 * 无子成本项目的行，金额取同一成本对象、成本账簿、期间下各子成本项目金额的合计
	 */
	private DataSet updateSumAmount(DataSet dataSetBase) {
		// Only rows with a subelement feed the sums. The rows that lack one are the rows being
		// filled.
		DataSet sumDatabase = dataSetBase.copy().filter("subelement != null");
		// Sums go into new columns with suffix 1 so they can sit beside the original amounts after
		// the join.
		sumDatabase = sumDatabase.groupBy(new String[] {"costobject","costaccount","period"})
				.sum("pdstartamount", "pdstartamount1").sum("pdcurramount", "pdcurramount1").sum("pdcompanount", "pdcompanount1")
				.sum("pdendamount", "pdendamount1").sum("totalamount", "totalamount1").sum("stdamount", "stdamount1")
				.sum("diffamount", "diffamount1").sum("totalupdatediff", "totalupdatediff1").finish();
		
		// Left-joins each row to the sums of its cost object, cost account and period. Where a
		// group has no subelement rows, no sum row exists and the suffixed columns come back null.
		sumDatabase = dataSetBase.join(sumDatabase,JoinType.LEFT).on("costobject", "costobject").on("costaccount", "costaccount").on("period", "period")
		.select(dataSetBase.getRowMeta().getFieldNames(), new String[] {"pdstartamount1","pdcurramount1","pdcompanount1","pdendamount1",
		"totalamount1","stdamount1","diffamount1","totalupdatediff1"}).finish();
		
		
		// Example: for one cost object, account and period, a row with no subelement and
		// subelement rows of 30 and 70 give the first row a pdstartamount of 100. The subelement
		// rows keep 30 and 70. The same rule runs for each amount below.
		sumDatabase.updateField("pdstartamount", "case when subelement!=null then pdstartamount else pdstartamount1 end");
		sumDatabase.updateField("pdcurramount", "case when subelement!=null then pdcurramount else pdcurramount1 end");
		sumDatabase.updateField("pdcompanount", "case when subelement!=null then pdcompanount else pdcompanount1 end");
		sumDatabase.updateField("pdendamount", "case when subelement!=null then pdendamount else pdendamount1 end");
		sumDatabase.updateField("totalamount", "case when subelement!=null then totalamount else totalamount1 end");
		sumDatabase.updateField("stdamount", "case when subelement!=null then stdamount else stdamount1 end");
		sumDatabase.updateField("diffamount", "case when subelement!=null then diffamount else diffamount1 end");
		sumDatabase.updateField("totalupdatediff", "case when subelement!=null then totalupdatediff else totalupdatediff1 end");
		
		// Drops the helper columns so the result has exactly the input schema.
		return sumDatabase.select(dataSetBase.getRowMeta().getFieldNames());
	}
	
    /**
     * @return 分物料组数据和成品数据
     */
    private DataSet getDataSetByClassified(DataSet dataSet,Map<String, Object> params) {
    	DynamicObject materialGrpStdDyn = (DynamicObject)params.get("materialGrpStd");
    	DataSet allDataSet = null;
    	// For the one grouping standard whose id is compared here, the group comes straight from
    	// the queried columns: matgroup for lines with a material (material > 0), otherwise the
    	// product's group.
    	if(materialGrpStdDyn!=null && materialGrpStdDyn.getLong("id")==730148448254487552L) {
    		List<String> fieldNames  = new ArrayList<>(Arrays.asList(dataSet.getRowMeta().getFieldNames()));
    		fieldNames.remove("group");
    		fieldNames.remove("matgroup");
    		fieldNames.add("case when material>0 then matgroup else group end materialgroup");
    		allDataSet = dataSet.select(fieldNames.toArray(new String[0]));
    	}else {
    		// For other standards, groups come from a helper dataset keyed by material. Lines with
    		// a material join on that material; lines with material 0 join on the cost object's
    		// product instead.
    		DataSet materialDataSet = MaterialGroupHelper.getClassifiedMaterialDataSet((DynamicObjectCollection)params.get("mulMaterialGroup"), false, (DynamicObject)params.get("materialGrpStd"));
    		DataSet matDataSet = dataSet.filter("material != 0");
    		DataSet notMatDataSet = dataSet.filter("material = 0");
    		matDataSet = matDataSet.leftJoin(materialDataSet).on("material", "material")
    				.select(dataSet.getRowMeta().getFieldNames(),new String[]{"materialgroup"}).finish();

    		notMatDataSet = notMatDataSet.leftJoin(materialDataSet).on("product", "material")
    				.select(dataSet.getRowMeta().getFieldNames(),new String[]{"materialgroup"}).finish();

    		allDataSet = DataSetUtils.union(matDataSet, notMatDataSet);
    	}

    	DynamicObjectCollection mulMaterialGroup = (DynamicObjectCollection)params.get("mulMaterialGroup");
    	// With no group selected, every row is kept whatever its materialgroup.
    	if(mulMaterialGroup!=null && mulMaterialGroup.size()>0) {
    		Set<Long> materialGroupId = (Set<Long>)params.get("materialGroupId");
    		if(materialGroupId!=null && materialGroupId.size()>0) {

    			// First pass collects the cost objects having at least one row in a selected
    			// group.
    			DataSet dataSetCostObject = allDataSet.copy().filter("materialgroup in ("+StringUtils.join(materialGroupId,",")+")");
    			Set<Long> costObjectIds = new HashSet<>();
    			Iterator<Row> it = dataSetCostObject.iterator();
    			while(it.hasNext()) {
    				Row row = it.next();
    				costObjectIds.add(row.getLong("costobject"));
    			}
    			// The second pass keeps subelement rows by their own group, and total rows by
    			// their cost object.
    			if(costObjectIds.size()>0) {
    				DataSet fenDataSet = allDataSet.copy().filter("subelement != null and materialgroup in ("+StringUtils.join(materialGroupId,",")+")");
    				DataSet proDataSet = allDataSet.copy().filter("subelement = null and costobject in ("+StringUtils.join(costObjectIds,",")+")");
    				allDataSet = DataSetUtils.union(fenDataSet, proDataSet);
    			}else {
    				// A false condition empties the dataset while keeping its schema: groups were
    				// chosen but nothing matched.
    				allDataSet = allDataSet.filter("1 = 2");
    			}

    		}else {
    			// Groups were selected but getMaterialGroup found no ids, so the report is empty.
    			allDataSet = allDataSet.filter("1 = 2");
    		}

    	}
    	return allDataSet;
    }

    /**
     * @param dataSet
     * @return 各类合计汇总
     */
    private DataSet getAllDataSet(DataSet dataSet){

    	//按成本中心汇总
    	DataSet costCenterSumData = dataSet.filter("subelement='"+total+"'")
    			.groupBy(new String[] {"entrycurrency","entryperiod","entrycostcenter","entrycostcentername"})
    			.sum("pdstartamount").sum("pdcurramount").sum("pdcompanount")
    			.sum("pdendamount").sum("totalamount").sum("stdamount")
    			.sum("diff").sum("diffamount").sum("totalupdatediff").sum("curupdatediff").finish()
    			.select("entrycurrency,entryperiod,entrycostcenter,concat(entrycostcentername,'"+total
    					+"') AS entrycostcentername,0 AS entrycostobject,0 AS entrymanuorg,'' as entrybizstatus,'' as entrycostobjectname"
    					+",0 AS unit,0 AS elementid,'' as elementnumber,'' as subelementnumber,'' as element,'' as subelement,0 as materialgroup"
    					+",0 AS material,0 as matversion,0 AS auxpty,0 as resource,0 AS pdstartqty,pdstartamount,0 AS pdcurrqty,pdcurramount"
    					+",0 AS pdcompqty,pdcompanount,0 AS pdendqty,pdendamount,0 AS totalqty,totalamount,0 as stdqty,stdamount"
    					+",diff,0 as diffqty,diffamount,totalupdatediff,curupdatediff,'1' as colour,0L as periodord,1L as costcenterord");		
    			
    	// Period subtotal: same sums grouped by currency and period only, with periodord 1.
    	DataSet periodSumData = dataSet.filter("subelement='"+total+"'")
    			.groupBy(new String[] {"entrycurrency","entryperiod"})
    			.sum("pdstartamount").sum("pdcurramount").sum("pdcompanount")
    			.sum("pdendamount").sum("totalamount").sum("stdamount")
    			.sum("diff").sum("diffamount").sum("totalupdatediff").sum("curupdatediff").finish()
    			.select("entrycurrency,concat(entryperiod,'"+total
    					+"') AS entryperiod,0 AS entrycostcenter,'' AS entrycostcentername,0 AS entrycostobject,0 AS entrymanuorg,'' as entrybizstatus,'' as entrycostobjectname"
    					+",0 AS unit,0 AS elementid,'' as elementnumber,'' as subelementnumber,'' as element,'' as subelement,0 as materialgroup"
    					+",0 AS material,0 as matversion,0 AS auxpty,0 as resource,0 AS pdstartqty,pdstartamount,0 AS pdcurrqty,pdcurramount"
    					+",0 AS pdcompqty,pdcompanount,0 AS pdendqty,pdendamount,0 AS totalqty,totalamount,0 as stdqty,stdamount"
    					+",diff,0 as diffqty,diffamount,totalupdatediff,curupdatediff,'1' as colour,1L as periodord,1L as costcenterord");

    	// Grand total per currency; entryperiod carries the sum label.
    	DataSet allSumData = dataSet.filter("subelement='"+total+"'")
    			.groupBy(new String[] {"entrycurrency"})
    			.sum("pdstartamount").sum("pdcurramount").sum("pdcompanount")
    			.sum("pdendamount").sum("totalamount").sum("stdamount")
    			.sum("diff").sum("diffamount").sum("totalupdatediff").sum("curupdatediff").finish()
    			.select("entrycurrency,'"+sum
    					+"' AS entryperiod,0 AS entrycostcenter,'' AS entrycostcentername,0 AS entrycostobject,0 AS entrymanuorg,'' as entrybizstatus,'' as entrycostobjectname"
    					+",0 AS unit,0 AS elementid,'' as elementnumber,'' as subelementnumber,'' as element,'' as subelement,0 as materialgroup"
    					+",0 AS material,0 as matversion,0 AS auxpty,0 as resource,0 AS pdstartqty,pdstartamount,0 AS pdcurrqty,pdcurramount"
    					+",0 AS pdcompqty,pdcompanount,0 AS pdendqty,pdendamount,0 AS totalqty,totalamount,0 as stdqty,stdamount"
    					+",diff,0 as diffqty,diffamount,totalupdatediff,curupdatediff,'1' as colour,1L as periodord,1L as costcenterord");
    	// The input is reduced to the subtotal column set so the unions line up. Sorting by
    	// period, then periodord, cost-center name and costcenterord, places each subtotal after
    	// the rows it sums when the names compare that way.
    	DataSet unionData = dataSet.select(costCenterSumData.getRowMeta().getFieldNames()).union(costCenterSumData).union(periodSumData).orderBy(new String[] {
                "entryperiod","periodord","entrycostcentername","costcenterord","entrycostobjectname","elementnumber","subelementnumber"});

    	// The grand total is appended after sorting, so it follows every sorted row.
    	return unionData.union(allSumData);
    }

    /**
     * Converts a finished report dataset into Object[] rows laid out as getRowMeta. It first scans
     * a copy to collect element ids and the cost objects of total rows, because the second pass
     * consumes the dataset iterator.
     */
    protected List<Object[]> count(DataSet dataSet, Boolean isShowDetail) {
        List<Object[]> dataList = new ArrayList<>();
        Set<Long> costObjectIds = new HashSet<>();
        Set<Long> elementIds =new HashSet<>();
        Iterator<Row> curRows = dataSet.copy().iterator();
        while (curRows.hasNext()) {
            Row row = curRows.next();
            elementIds.add(row.getLong("elementid"));
            if (total.equals(row.getString("subelement"))) {
                costObjectIds.add(row.getLong("entrycostobject"));
            }
        }
        // Cost objects are loaded once so each total row can take its material, bomversion (as
        // matversion) and auxpty.
        DynamicObjectCollection costObjects = QueryServiceHelper.query("cad_costobject",
                "id,material,bomversion matversion,auxpty", new QFilter[] {new QFilter("id", "in", costObjectIds)});
        //查询类型为003、004的成本项目，及其计算依据为001的资源费率
        QFilter elementNameFilter = new QFilter("id","in",elementIds);
        // Element types 003 and 004 are the only ones that get a substitute unit below; a resource
        // rate with calcbasis 001 then picks between the two substitutes.
        QFilter elementTypeFilter = new QFilter("type","in", Arrays.asList("003","004"));

        DynamicObjectCollection element = QueryServiceHelper.query("cad_element", "id", new QFilter[]{elementNameFilter,elementTypeFilter});

        Set<Long> existsElementIds = new HashSet<>();
        element.forEach(p->{
        	existsElementIds.add(p.getLong("id"));
        });
        DynamicObjectCollection resource = QueryServiceHelper.query("cad_resourcerate", "element", new QFilter[]{
                new QFilter("element","in",existsElementIds),
                new QFilter("calcbasis","=","001")
        });
        Set<Long> existsEleIds = new HashSet<>();
        resource.forEach(p->{
        	existsEleIds.add(p.getLong("element"));
        });
        // The field order depends on isShowDetail, so material columns appear only when that flag
        // is true.
        Field[] fields = getRowMeta(isShowDetail).getFields();
        DynamicObject curCostObject  = null;
        Iterator<Row> rowIterator = dataSet.iterator();
        while (rowIterator.hasNext()) {
            Row row = rowIterator.next();
            // A row counts as a cost-object total only if its subelement equals the total label
            // and its cost object was found. Otherwise it is treated as an element row.
            curCostObject = total.equals(row.getString("subelement"))?getCurCostObject(row.getLong("entrycostobject"), costObjects):null;
            Object[] rowData = new Object[fields.length];

            for (int i = 0; i < fields.length; i++) {
                String name = fields[i].getName();
                Object val = row.get(name);
                switch (name){
                	// A null unit stays null unless the element has type 003 or 004. With a
                	// calcbasis 001 resource rate it becomes 9L. Without one it becomes 11L,
                	// except in detail mode when current quantity is null or zero, current amount
                	// is nonzero and resource > 0, which gives 9L.
                	case "unit":
                		Long elementId = row.getLong("elementid");
                		if(val == null && existsElementIds.contains(elementId) && existsEleIds.contains(elementId)) {
                			val = 9L;
                			break;
                		}
                		if(val == null && existsElementIds.contains(elementId) && !existsEleIds.contains(elementId)) {
                			if(isShowDetail && (row.get("pdcurrqty") == null || BigDecimal.ZERO.compareTo(row.getBigDecimal("pdcurrqty")) == 0) && row.get("pdcurramount") != null && BigDecimal.ZERO.compareTo(row.getBigDecimal("pdcurramount")) != 0 && row.getLong("resource")>0) {
                    			val = 9L;
                    			break;
                			}else {
                				val = 11L;
                			}
                		}
                		break;
                    // On element rows these identity columns are blanked: ids become 0L, bizstatus
                    // becomes an empty string and the cost object name null. Total rows keep them.
                    case "entrycostcenter":
                    case "entrycostobject":
                    case "entrycostobjectname":
                    case "entrymanuorg":
                    case "entrybizstatus":
						if (curCostObject != null) {
							break;
						}
                        if("entrycostobjectname".equals(name)){
                            val = null;
                            break;
                        }
                        val = "entrybizstatus".equals(name) ? "" : 0L;
                        break;
                    // Period and cost-center name show only on total rows; element rows get null.
                    case "entryperiod":
                    case "entrycostcentername":
                    	if (curCostObject == null) {
                    		val = null;
                    	}
                    	break;
                    // Total rows take material, version and auxiliary property from the cost
                    // object record instead of the result line.
                    case "material":
                    case "matversion":
                    case "auxpty":
                        if (curCostObject != null) {
                            val = curCostObject.getLong(name);
                        }
                        break;
                }
                rowData[i] = val;
            }
            dataList.add(rowData);
        }
        return dataList;
    }

    /**
     * Linear search by id; returns null when the cost object is not in the loaded collection.
     */
    private DynamicObject getCurCostObject(Long costObjectId, DynamicObjectCollection costObject) {
        for (DynamicObject cost : costObject) {
            if (costObjectId.equals(cost.getLong("id"))) {
                return cost;
            }
        }
        return null;
    }

    /**
     * Schema for the rows built by count; it has 33 fields with detail and 29 without.
     */
    protected RowMeta getRowMeta(Boolean isShowDetail) {
        List<Field> field = getRowMetaField(isShowDetail);
        return new RowMeta(field.toArray(new Field[0]));
    }

    /**
     * The order of fields here is the column order that count fills, so adding or moving a field
     * shifts every value in the Object[] rows.
     */
    protected List<Field> getRowMetaField(Boolean isShowDetail) {
        List<Field> field = new ArrayList<>(34);
        field.add(new Field("entrycurrency", DataType.LongType));
        field.add(new Field("entryperiod", DataType.StringType));
        field.add(new Field("entrycostcenter", DataType.LongType));
        field.add(new Field("entrycostcentername", DataType.StringType));
        field.add(new Field("entrycostobject", DataType.LongType));
        field.add(new Field("entrymanuorg", DataType.LongType));
        field.add(new Field("entrybizstatus", DataType.StringType));
        field.add(new Field("entrycostobjectname", DataType.StringType));
        field.add(new Field("unit", DataType.LongType));//单位
        field.add(new Field("elementid", DataType.LongType));//成本项目
        field.add(new Field("element", DataType.StringType));
        field.add(new Field("subelement", DataType.StringType));
        if(isShowDetail){
            field.add(new Field("material", DataType.LongType));
            field.add(new Field("matversion", DataType.LongType));
            field.add(new Field("auxpty", DataType.LongType));
            field.add(new Field("resource", DataType.LongType));
        }
        //目标表格字段类型
        field.add(new Field("pdstartqty", DataType.BigDecimalType));
        field.add(new Field("pdstartamount", DataType.BigDecimalType));
        field.add(new Field("pdcurrqty", DataType.BigDecimalType));
        field.add(new Field("pdcurramount", DataType.BigDecimalType));
        field.add(new Field("pdcompqty", DataType.BigDecimalType));
        field.add(new Field("pdcompanount", DataType.BigDecimalType));
        field.add(new Field("pdendqty", DataType.BigDecimalType));
        field.add(new Field("pdendamount", DataType.BigDecimalType));
        field.add(new Field("totalqty", DataType.BigDecimalType));
        field.add(new Field("totalamount", DataType.BigDecimalType));
        field.add(new Field("stdqty", DataType.BigDecimalType));
        field.add(new Field("stdamount", DataType.BigDecimalType));
        field.add(new Field("diff", DataType.BigDecimalType));//成本差异额
        field.add(new Field("diffqty", DataType.BigDecimalType));
        field.add(new Field("diffamount", DataType.BigDecimalType));//差异成本额
        field.add(new Field("totalupdatediff", DataType.BigDecimalType));
        field.add(new Field("curupdatediff", DataType.BigDecimalType));//本期差异额
        return field;
    }

    /**
     * Header fields give the cost object, org, account, period and cost center. Entry fields give
     * element, subelement, material and the measures. product, unit and group come from the entry
     * object's material, and matunit and matgroup from the entry material. Both diff and
     * diffamount read entryentity.diff.
     */
    private String getQueryFields() {
        return "costobject,costobject.manuorg AS entrymanuorg,"
                + "costaccount,period,period.name AS entryperiod,costcenter.id AS entrycostcenter,costcenter.name AS entrycostcentername,"
                + "entryentity.obj AS entrycostobject,bizstatus AS entrybizstatus,entryentity.obj.name AS entrycostobjectname,"
                + "entryentity.obj.material as product,entryentity.obj.material.baseunit unit,entryentity.obj.material.group group"
                + ",entryentity.element.id AS elementid,entryentity.element.number AS elementnumber,entryentity.element.name AS element"
                + ",entryentity.subelement.name AS subelement,entryentity.subelement.number AS subelementnumber"
                + ",entryentity.material AS material,entryentity.material.baseunit matunit,entryentity.material.group matgroup"
                + ",entryentity.matversion AS matversion,entryentity.auxpty AS auxpty,entryentity.pdstartqty AS pdstartqty,entryentity.pdstartamount AS pdstartamount"
                + ",entryentity.pdcurrqty AS pdcurrqty,entryentity.pdcurramount AS pdcurramount,entryentity.pdcompqty AS pdcompqty"
                + ",entryentity.pdcompanount AS pdcompanount,entryentity.pdendqty AS pdendqty,entryentity.pdendamount AS pdendamount"
                + ",entryentity.totalqty AS totalqty,entryentity.totalamount AS totalamount,entryentity.stdqty AS stdqty"
                + ",entryentity.stdamount AS stdamount,entryentity.diff AS diff,entryentity.diffqty AS diffqty,entryentity.diff AS diffamount"
                + ",entryentity.costupdatediffamt AS totalupdatediff,entryentity.resource AS resource";
    }

    /**
     * Looks up the base unit of each entry cost object's material; the result is keyed by
     * costobject for a join on entrycostobject.
     */
    private DataSet getCostObjectUnit(DataSet data) {
        String algoKey = this.getClass().getName() + ".getCostObjectUnit";
        Set<Long> costObjectIds = new HashSet<>();
        Iterator<Row> it = data.iterator();
        while(it.hasNext()) {
            Row row = it.next();
            costObjectIds.add(row.getLong("entrycostobject"));
        }
        return QueryServiceHelper.queryDataSet(algoKey, "cad_costobject", "id costobject,material.baseunit.id unit"
                , new QFilter[] {new QFilter("id", "in", costObjectIds)}, null);
    }

    /**
     * In detail mode rows pass through unchanged. Otherwise material, matversion, auxpty and
     * resource are emitted as constant 0 and matunit as 0L, and every measure except curupdatediff
     * is summed over the listed keys.
     */
    private DataSet getGroupData(DataSet data) {
        if (isShowDetail()) {
            return data;
        }
        String strSql = "select costobject,unit,entrymanuorg,costaccount,period,entryperiod,entrycostcenter,entrycostcentername"
                + ",entrycostobject, entrybizstatus,entrycostobjectname,elementid,elementnumber,subelementnumber,element,subelement,materialgroup"
                +",0 AS material,0L matunit,0 AS matversion,0 AS auxpty, 0 AS resource"
                + ",sum(pdstartqty) AS pdstartqty,sum(pdstartamount) AS pdstartamount,sum(pdcurrqty) AS pdcurrqty,sum(pdcurramount) AS pdcurramount,sum(pdcompqty) AS pdcompqty,sum(pdcompanount) AS pdcompanount"
                + ",sum(pdendqty) AS pdendqty,sum(pdendamount) AS pdendamount,sum(totalqty) AS totalqty,sum(totalamount) AS totalamount"
                + ",sum(stdqty) AS stdqty,sum(stdamount) AS stdamount,sum(diff) AS diff,sum(diffqty) AS diffqty,sum(diffamount) AS diffamount"
                + ",sum(totalupdatediff) AS totalupdatediff"
                + " group by costobject,unit,entrymanuorg,costaccount,period,entryperiod,entrycostcenter,entrycostcentername,entrycostobject"
                + ",entrybizstatus,entrycostobjectname,elementid,elementnumber,subelementnumber,element,subelement,materialgroup,material,matunit,matversion,auxpty,resource";
        return data.executeSql(strSql);
    }

    /**
     * Attaches cost-object units from getCostObjectUnit to every row and keeps only
     * SELECTED_FIELDS.
     */
    private DataSet unionDataSet(DataSet data) {
        DataSet costObject = data.copy();
        costObject = getCostObjectUnit(costObject);
        return data.leftJoin(costObject).on("entrycostobject", "costobject")
                .select(SELECTED_FIELDS).finish();
    }

    /**
     * Both variants give subelement-less rows the total label and materialgroup 0L, and set colour
     * '1' where element is null. Detail mode keeps material keys. Its unit is the product unit on
     * total rows, the material unit when material > 0, and 9L otherwise. Without detail, material
     * keys are 0L and element rows get 9L.
     */
    private String getSelectFields() {
        if (isShowDetail()) {
            return "select costobject,entrymanuorg,costaccount,period,"+currencyId+" AS entrycurrency,entryperiod"
                    + ",entrycostcenter,entrybizstatus,entrycostcentername,entrycostobject,entrycostobjectname,"
                    + "case when subelement is null then unit when material > 0 then matunit else 9L end unit,elementid,elementnumber,subelementnumber,element"
                    + ",case when subelement is null then '"+total+"' else subelement end subelement,case when subelement is null then 0L else materialgroup end materialgroup"
                    + ",material,matversion,auxpty,resource"
                    + ",pdstartqty,pdstartamount,pdcurrqty,pdcurramount,pdcompqty"
                    + ",pdcompanount,pdendqty,pdendamount,totalqty,totalamount"
                    + ",stdqty,stdamount,diff,diffqty,diffamount"
                    + ",totalupdatediff,curupdatediff,case when element is null then '1' else '0' end as colour,0L as periodord,0L as costcenterord";
        }
        return "select costobject,entrymanuorg,costaccount,period,"+currencyId+" AS entrycurrency,entryperiod,entrycostcenter,entrybizstatus,entrycostcentername"
                + ",entrycostobject,entrycostobjectname,case when subelement is null then unit else 9L end unit,elementid,elementnumber,subelementnumber,element"
                + ",case when subelement is null then '"+total+"' else subelement end subelement,case when subelement is null then 0L else materialgroup end materialgroup"
                + ",0L material,0L matversion,0L auxpty, 0L resource"
                + ",pdstartqty,pdstartamount,pdcurrqty,pdcurramount,pdcompqty"
                + ",pdcompanount,pdendqty,pdendamount,totalqty,totalamount"
                + ",stdqty,stdamount,diff,diffqty,diffamount"
                + ",totalupdatediff,curupdatediff,case when element is null then '1' else '0' end as colour,0L as periodord,0L as costcenterord";
    }


    /**
     * With showGroup the material columns are dropped from both select and group by, so lines
     * merge across materials. Otherwise material, matunit, matversion, auxpty and resource stay as
     * grouping keys.
     */
    private DataSet getSumDataSet(DataSet dataSet,Boolean showGroup) {
            String strSql="select costobject,entrymanuorg,costaccount,period,entryperiod,entrycostcenter,entrycostcentername"
                    + ",entrycostobject, entrybizstatus,entrycostobjectname,unit,elementid,elementnumber,subelementnumber,element,subelement,materialgroup"
        			+",sum(pdstartqty) AS pdstartqty,sum(pdstartamount) AS pdstartamount,sum(pdcurrqty) AS pdcurrqty,sum(pdcurramount) AS pdcurramount,sum(pdcompqty) AS pdcompqty,sum(pdcompanount) AS pdcompanount"
                    + ",sum(pdendqty) AS pdendqty,sum(pdendamount) AS pdendamount,sum(totalqty) AS totalqty,sum(totalamount) AS totalamount"
                    + ",sum(stdqty) AS stdqty,sum(stdamount) AS stdamount,sum(diff) AS diff,sum(diffqty) AS diffqty,sum(diffamount) AS diffamount"
                    + ",sum(totalupdatediff) AS totalupdatediff ";
            
            if(showGroup) {
            	strSql += "group by costobject,entrymanuorg,costaccount,period,entrybizstatus,entryperiod,entrycostcenter,entrycostcentername"
                        + ",entrycostobject,entrycostobjectname,unit,elementid,elementnumber,subelementnumber,element,subelement,materialgroup";
            }else {
            	strSql += ",material,matunit,matversion,auxpty,resource group by costobject,entrymanuorg,costaccount,period,entrybizstatus,entryperiod,entrycostcenter,entrycostcentername"
                        + ",entrycostobject,entrycostobjectname,unit,elementid,elementnumber,subelementnumber,element,subelement,materialgroup,material,matunit,matversion,auxpty,resource";
            }
            return dataSet.executeSql(strSql);
    }

    /**
     * Read at several steps of query. The keys of the update-difference grouping and of the join
     * must agree, so the flag has to keep the same value for a whole run.
     */
    private Boolean isShowDetail(){
        return (Boolean) getQueryParam().getFilter().getBoolean("isshowdetail");
    }

    /**
     * Org, cost account and period are always added, even when their value is null. Manufacturing
     * org and cost center are added only when set. Selected cost objects are replaced by the cost
     * objects found through getMainCostobjectIds. Specific materials take precedence over material
     * groups. Side results go into params and currencyId.
     */
    private QFilter getQFilter(ReportQueryParam reportQueryParam,Map<String, Object> params) {
        FilterInfo filterInfo = reportQueryParam.getFilter();
        Object value;
        value = getFilterItemValue(filterInfo, "org");
        Long orgId = (Long)value;
        QFilter filter = new QFilter("org", "=", value);
        value = getFilterItemValue(filterInfo, "manuorg");
        if (value != null) {
            filter.and(new QFilter("costobject.manuorg", "in", value));
        }
        value = getFilterItemValue(filterInfo, "costaccount");
        filter.and(new QFilter("costaccount", "=", value));
        // Stored for getSelectFields, which writes it into every row as entrycurrency.
        currencyId = (Long)getFilterItemValue(filterInfo, "currency");
        value = getFilterItemValue(filterInfo, "period");
        filter.and(new QFilter("period", "in", value));
        value = getFilterItemValue(filterInfo, "costcenter");
        if (value != null) {
            filter.and(new QFilter("costcenter","in",value));
        }
        List<Long> costObjectIds = new ArrayList<>(10);
        // Selected cost objects arrive as a collection of objects; only their ids are used.
        DynamicObjectCollection costobjcts = filterInfo.getDynamicObjectCollection("costobject");
        if(costobjcts!=null) {
            costObjectIds = costobjcts.stream().map(r->r.getLong("id")).collect(Collectors.toList());
        }
        if (!CadEmptyUtils.isEmpty(costObjectIds)) {
            // Runs against the filter built so far, so the mapping respects the org, account,
            // period and cost-center criteria.
            Set<Long> mainCostObjectIds = getMainCostobjectIds(filter, costObjectIds);
            filter.and(new QFilter("costobject", "in", mainCostObjectIds));
        }
        // 仅当生产状态为A或B时按生产状态过滤
        String bizstatus = (String) getFilterItemValue(filterInfo, "bizstatus");
        if ("A".equals(bizstatus) || "B".equals(bizstatus)) {
            filter.and(new QFilter("bizstatus", "=", bizstatus));
        }
        // Only entries whose caltype and datatype fall in these fixed code lists are reported.
        filter.and(new QFilter("entryentity.caltype", "in", new String[]{"1", "2", "3", "4", "5"}));
        filter.and(new QFilter("entryentity.datatype", "in", new String[]{"1","98", "99"}));

        //物料筛选
        Set<Long> mulMaterialIdSet = new HashSet<>(16);
        Set<Long> costObjectIdSet = new HashSet<>(16);

        DynamicObjectCollection mulgroupmaterial = filterInfo.getDynamicObjectCollection("mulgroupmaterial");

        DynamicObject materialGrpStd = filterInfo.getDynamicObject("materialgrpstd");
        params.put("materialGrpStd", materialGrpStd);

        DynamicObjectCollection mulmaterialgroup = filterInfo.getDynamicObjectCollection("mulmaterialgroup");
        params.put("mulMaterialGroup", mulmaterialgroup);

        // A material selection wins: the group branch runs only when no material collection is
        // given.
        if (null != mulgroupmaterial) {
            //根据物料id查询
            mulMaterialIdSet = mulgroupmaterial.stream().map(object -> (Long) object.getLong("id")).collect(Collectors.toSet());
            if (mulMaterialIdSet!=null && mulMaterialIdSet.size() > 0){
                //通过物料获得成本对象
                costObjectIdSet = getCostObjectIdSet(filter, mulMaterialIdSet);
                // Keeps entries for the chosen materials, plus caltype 5 entries of any cost
                // object that uses them.
                QFilter matfilter = (new QFilter("entryentity.material", "in", mulMaterialIdSet))
                        .or(new QFilter("costobject","in",costObjectIdSet).and(new QFilter("entryentity.caltype", "=", "5")));
                filter.and(matfilter);
            }
        } else if(!CadEmptyUtils.isEmpty(mulmaterialgroup)){
            //根据物料组查询符合条件的物料id
            List<QFilter> qFilters = new ArrayList<>();
            //基础资料过滤
            qFilters.add(MatBaseDataFilterHelper.getBaseFilter(Collections.singletonList(orgId)));
            //物料组
            if(!CadEmptyUtils.isEmpty(mulmaterialgroup) || materialGrpStd.getLong("id")!=730148448254487552L) {
            	QFilter classifiedMaterialIdFilter = new QFilter("id", "in",
            			MaterialGroupHelper.getClassifiedMaterialId(mulmaterialgroup, false, materialGrpStd));
            	qFilters.add(classifiedMaterialIdFilter);
            }
            Set<Long> materialIds = new HashSet<>(256);

            List<Object> matIds = QueryServiceHelper.queryPrimaryKeys("bd_material",qFilters.toArray(new QFilter[0]),null,-1);
            if(!CadEmptyUtils.isEmpty(matIds)) {
            	// Primary keys are converted through their string form to Long.
            	matIds.forEach(s->materialIds.add(Long.parseLong(String.valueOf(s))));
            }
            if (!CadEmptyUtils.isEmpty(materialIds)) {
                //通过物料获得成本对象
                costObjectIdSet = getCostObjectIdSet(filter, materialIds);

                // Same shape as the material branch above, but the material IN list is built with
                // a batch size of 20000 because it can be large.
                QFilter matIdQFilter = InFilterHelper.getQFilterByBachSize("entryentity.material", new ArrayList<>(materialIds),"in", 20000);
            	QFilter matfilter = matIdQFilter.or(new QFilter("costobject", "in", costObjectIdSet).and(new QFilter("entryentity.caltype", "=", "5")));
                filter.and(matfilter);
            }
        }
        
        // Computed whenever a group collection exists, even in the material branch, because
        // getDataSetByClassified filters by these ids.
        if(mulmaterialgroup!=null) {
    		params.put("materialGroupId", getMaterialGroup(materialGrpStd,mulmaterialgroup,orgId));
    	}

        // Stored as a Boolean object; getSumDataSet unboxes it.
        Boolean showgroup = filterInfo.getBoolean("showgroup");
        params.put("showGroup", showgroup);
        return filter;
    }

    /**
     * 获得计算类型为5的成本对象id
     * */
    private static Set<Long> getMainCostobjectIds(QFilter filter, List<Long> costObjectIds) {
        // Filters are ANDed: the base filter, caltype 5 and, when given, the entry object ids.
        List<QFilter> calResultFilter = new ArrayList<>(10);
        calResultFilter.add(filter);
        Set<Long> ids = new HashSet<>(16);
        calResultFilter.add(new QFilter("entryentity.caltype", "=", "5"));
        if (costObjectIds != null && !costObjectIds.isEmpty()) {
            calResultFilter.add(new QFilter("entryentity.obj", "in", costObjectIds));
        }
        // Returns the header cost objects of results whose caltype 5 entries carry one of the
        // selected objects. An empty set means the outer filter matches nothing.
        final DataSet dataSet = QueryServiceHelper.queryDataSet("costobject",
                "sca_calcresult", "costobject",calResultFilter.toArray(new QFilter[0]), "");
        if (dataSet != null && dataSet.hasNext()) {
            for (Row row : dataSet) {
                ids.add(row.getLong("costobject"));
            }
        }
        return ids;
    }
    
    /**
     * @param materialGrpStd 物料分组标准
     * @return 所选物料组及其下级物料组的id
     */
    private Set<Long> getMaterialGroup(DynamicObject materialGrpStd, DynamicObjectCollection mulmaterialgroup, Long orgId) {
    	Set<Long> materialGroupSet = new HashSet<>(16);
    	List<Long> createOrgIds = new ArrayList<>(1);
    	createOrgIds.add(orgId);
		// A service call in the bd app returns the base filter of groups visible to the org under
		// the given standard.
		QFilter groupFilter = (QFilter)DispatchServiceHelper.
				invokeBizService("bd","bd","IMasterDataStandardService","getGroupByOrgs",
						new Object[]{"bd_material",createOrgIds,materialGrpStd.getLong("id"),true});
		// Separator inside long numbers. A selected group with long number 01 matches 01 itself
		// and every descendant whose long number starts with 01!.
		String longNumberDLM = "!";
		QFilter filter = null;
        for (DynamicObject materialGroup : mulmaterialgroup) {
        	if (materialGroup == null) {
    			continue;
    		}
    		String groupLongNum = materialGroup.getString("longnumber");
    		QFilter temFilter = new QFilter("longnumber", "like", groupLongNum + longNumberDLM + "%");
    		temFilter.or(new QFilter("longnumber","=", groupLongNum));
    		// The per-group conditions are ORed, so any selected branch qualifies.
    		filter = filter == null ? temFilter : filter.or(temFilter);
        }
        // If every entry was null, only the standard and org restriction applies.
        if (filter != null) {
            groupFilter.and(filter);
        }
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bd_materialgroup",
				"id,number,name,standard,longnumber,isleaf",groupFilter.toArray(),"number asc");
		if (dynamicObjects != null) {
			materialGroupSet = dynamicObjects.stream().map(object -> (Long) object.getLong("id")).collect(Collectors.toSet());
		}
    	return materialGroupSet;
	}

    /**
     * 根据物料id查询出成本对象
     * */
    private Set<Long> getCostObjectIdSet(QFilter baseFilter, Set<Long> mulMaterialIdSet){
        // Finds header cost objects of results that have any of the given materials in an entry
        // and also meet the base filter.
        QFilter filter = new QFilter("entryentity.material", "in", mulMaterialIdSet);
        filter.and(baseFilter);
        Set<Long> costObjectIdSet = new HashSet<>(16);
        DynamicObjectCollection dys = QueryServiceHelper.query("sca_calcresult","costobject", filter.toArray());
        if (dys != null){
            costObjectIdSet = dys.stream().map(costObject -> (Long) costObject.getLong("costobject")).collect(Collectors.toSet());
        }
        return costObjectIdSet;
    }

    /**
     * Returns the primary key for a single object, a list of primary keys for a collection, the
     * raw value otherwise, and null when the item or its value is absent.
     */
    private Object getFilterItemValue(FilterInfo filterInfo, String propName) {
        FilterItemInfo filterItem = filterInfo.getFilterItem(propName);
        if (filterItem != null && filterItem.getValue() != null) {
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
        return null;
    }
}
