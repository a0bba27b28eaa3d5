/*
 * Confirms cost confirmation documents inside the operation transaction. It gathers their source
 * calculation results and cost objects and marks the results' differences with "1". It then
 * spreads differences across main and joint products by weighted finished quantity and saves
 * finished-settlement difference bills as cost adjustment bills. After that it sets status "B" on
 * change records, the documents, cost objects, object-account links and the calculation results,
 * in that order. onPreparePropertys loads the fields later events read, and helper objects are
 * created lazily in fields and reused for the life of the plugin instance.
 */
package kd.macc.sca.opplugin.calc;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.CalcResultHelper;
import kd.macc.sca.algox.utils.PeriodHelper;
import kd.macc.sca.algox.utils.ScaCalcHelper;
import kd.macc.sca.common.costcalc.CalcResultObjectInfo;
import kd.macc.sca.common.costcalc.Diff2CostAdjust;
import kd.macc.sca.common.costcalc.ShareHelper;
import kd.macc.sca.common.costcalc.groupkey.MatFinalGroupKey;

/**
 * 成本确认-确认插件
 */
public class CostConfirmOpPlugin extends AbstractOperationServicePlugIn {
	private static final Log logger = LogFactory.getLog(CostConfirmOpPlugin.class);
	// 完工结算差异单生成器
	private FinishDiffBillBuilder finishDiffBillBuilder;
	//辅助处理角色-成本核算对象
	private CostConfirm_Object costObjectHelper;
	//辅助处理角色-变更记录
	private CostConfirm_ChangeRecord changeRecordHelper;
	//成本核算对象与核算账户关联关系辅助处理类
	private CostConfirm_Object2Account object2AccountHelper;
	//差异结转成本调整单
	private Diff2CostAdjust diff2CostAdjust;

	/**
	 * 获取生成器
	 * @return
	 */
	private FinishDiffBillBuilder getFinishDiffBillBuilder() {
		// Created on the first call and kept, so onPreparePropertys and endOperationTransaction
		// work with the same builder whose select fields were requested.
		if (null == finishDiffBillBuilder) {
			this.finishDiffBillBuilder = new FinishDiffBillBuilder();
		}
		return finishDiffBillBuilder;
	}
	
	/**
	 * The four public getters below follow the same create-on-first-use pattern as the private
	 * builder getter, each caching its helper in its own field.
	 */
	public CostConfirm_Object getCostObjectHelper() {	
		if (null == costObjectHelper) {
			this.costObjectHelper = new CostConfirm_Object();
		}
		return costObjectHelper;
	}

	public CostConfirm_ChangeRecord getChangeRecordHelper() {
		if(null == changeRecordHelper) {
			this.changeRecordHelper = new CostConfirm_ChangeRecord();
		}
		return changeRecordHelper;
	}

	public CostConfirm_Object2Account getObject2AccountHelper() {
		if(null == object2AccountHelper) {
			this.object2AccountHelper = new CostConfirm_Object2Account();
		}
		return object2AccountHelper;
	}

	
	public Diff2CostAdjust getDiff2CostAdjust() {
		if(null == diff2CostAdjust) {
			this.diff2CostAdjust = new Diff2CostAdjust();
		}
		return diff2CostAdjust;
	}

	/**
	 * 设置需要处理的字段
	 * 
	 * @param e
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Fields added here are loaded onto the data entities handed to later events; build() in
		// endOperationTransaction relies on the builder's own select fields being among them.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("bizstatus");         //业务状态
		fieldKeys.add("costobject");        //成本核算对象
		fieldKeys.add("srcbill");           //源单
		fieldKeys.add("period");            //核算期间
		fieldKeys.add("costaccount");       //核算账户
		fieldKeys.add("diff");              //成本差异额
		fieldKeys.addAll(getFinishDiffBillBuilder().getCostConfirmSelectFields());		
	}

	/**
	 * 添加校验器
	 * 
	 * @param e
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// The base class validators are kept and a period validator is appended, so validation
		// happens before endOperationTransaction runs.
		super.onAddValidators(e);
		logger.info("成本确认单确认操作：开始");
		e.getValidators().add(new CostConfirmPeriodValidator());
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		// srcbill values are kept as read and later serve as the "in" filter for loading results,
		// while cost object ids go into a set so duplicates collapse.
		List<Object> calcResultIds = new ArrayList<>(10);
		Set<Long> costObjectIds = new HashSet<>(32);
		for (DynamicObject costConfirm : e.getDataEntities()) {
			//成本核算单据id
			calcResultIds.add(costConfirm.get("srcbill"));
			//成本核算对象id
			costObjectIds.add(costConfirm.getLong("costobject.id"));
		}

		// Org, cost account and period come from the first document only, so every document in one
		// call is handled with those three values when fetching the main/joint snapshot.
		DynamicObject costConfirm = e.getDataEntities()[0];
		long orgId = costConfirm.getLong("org.id");
		long costAccountId = costConfirm.getLong("costaccount.id");
		long periodId = costConfirm.getLong("period.id");
		//更新核算结果确认成本差异信息
		CalcResultHelper.updateDiff(calcResultIds, "1");

		//主联产品快照信息
		Map<Long, Map<Long,CalcResultObjectInfo>> mainJoinSideCalcResultInfo = ScaCalcHelper.getMainJoinSideCalcResultInfo(orgId,costAccountId,periodId, PeriodHelper.getPrePeriodId(periodId), costObjectIds);
		//进行主联产品差异分摊
		mainJoinShare(calcResultIds, mainJoinSideCalcResultInfo);

		//完工结算差异单
		List<DynamicObject> finishDiffBillObjs = getFinishDiffBillBuilder().build(e.getDataEntities());
		//生成调整单
		if (!finishDiffBillObjs.isEmpty()) {
			// The second argument "Y" is passed through to the adjustment service; its result may
			// be null or empty, which the check below handles by logging only.
			DynamicObject[] bills = getDiff2CostAdjust().calCostBillService(finishDiffBillObjs.toArray(new DynamicObject[0]),"Y");

			// 保存调整单
			if (bills != null && bills.length > 0) {
				// All bills are saved with the entity type of the first one, so the service's
				// output is treated as one bill type.
				SaveServiceHelper.save(bills[0].getDataEntityType(), bills);
				//记录日志
				logger.info(String.format("共确认%s张成本确认单，创建%s张完工结算差异单并保存成功", e.getDataEntities().length, bills.length));
			} else {
				// Runs when difference bills existed but produced no adjustment bills; when the
				// builder returns nothing, neither log line is written.
				logger.info(String.format("共确认%s张成本确认单，未创建完工结算差异单", e.getDataEntities().length));

			}
		}
															
		//处理变更记录	
		getChangeRecordHelper().updateStatus(e.getDataEntities(), mainJoinSideCalcResultInfo, "B");
		//更新确认状态	
		updateBizStatus(e.getDataEntities());	
		//处理成本核算对象		
		getCostObjectHelper().updateStatus(e.getDataEntities(), mainJoinSideCalcResultInfo, "B",null);		
		//处理成本核算对象与核算账户关联关系		
		getObject2AccountHelper().updateStatus(e.getDataEntities(), mainJoinSideCalcResultInfo, "B",null);		
		// 重置核算结果参数“成本确认单状态”
		CalcResultHelper.updateBizStatus(calcResultIds, "B");

		// Reached only after every status update above completes; a business error thrown in
		// mainJoinShare stops the flow before any bill or status is written.
		logger.info(String.format("确认成功 %s 张", e.getDataEntities().length));
	}
	
	/**
	 * 进行主联产品成本差异分摊
	 * @param calcResultIds 核算单id集合
	 * @param mainJoinSideCalcResultInfo 核算快照信息
	 */
	private void mainJoinShare(List<Object> calcResultIds, Map<Long, Map<Long, CalcResultObjectInfo>> mainJoinSideCalcResultInfo) {
		//查询出所有需要确认的核算单据
		DynamicObject[] calcResults = BusinessDataServiceHelper.load("sca_calcresult","id,costobject.id,org.id,costaccount.id,costcenter.id,currency.amtprecision,entryentity.caltype,entryentity.obj,entryentity.producttype,entryentity.resource,entryentity.costlevel,entryentity.calcbasis,entryentity.element,entryentity.subelement,entryentity.material,entryentity.auxpty,entryentity.matversion,entryentity.datatype,entryentity.difftype,entryentity.keycol,entryentity.keycolid,entryentity.diff,entryentity.diffqty", new QFilter[]{new QFilter("id", "in", calcResultIds)});
		// When nothing loads, the loop is skipped but the final save still runs with the loaded
		// array.
		if(!CadEmptyUtils.isEmpty(calcResults)) {
			//循环核算单进行分摊计算
			for(DynamicObject calcResult : calcResults) {
				// Results whose cost object has no snapshot map, or whose snapshot reports no
				// joint product, are left unchanged yet still saved at the end.
				long costObjectId = calcResult.getLong("costobject.id");
				
				Map<Long, CalcResultObjectInfo> objectInfoMap = mainJoinSideCalcResultInfo.get(costObjectId);
				if(objectInfoMap == null){
					continue;
				}
				//非联产品，不存在分摊
				if(!ShareHelper.existsJoinPro(objectInfoMap))
					continue;
				long orgId = calcResult.getLong("org.id");
				long costAccountId = calcResult.getLong("costaccount.id");
				long costCenterId = calcResult.getLong("costcenter.id");
				int amtPrecision = calcResult.getInt("currency.amtprecision");
				// Joint rows created during sharing are appended to this same collection, so they
				// are saved with the result.
				DynamicObjectCollection entryEntitys = calcResult.getDynamicObjectCollection("entryentity");
				
				//用于保存出库差异行-按成本维度进行聚合
				Map<MatFinalGroupKey, DynamicObject> sumMap = Maps.newHashMapWithExpectedSize(16);
				//用于保存汇总行
				Map<MatFinalGroupKey, DynamicObject> groupMap = Maps.newHashMapWithExpectedSize(entryEntitys.size());
				// Rows are split by caltype: "3" and "4" rows are candidates for sharing, "5" rows
				// are output totals filled at the end; a later row with an equal key replaces an
				// earlier one in either map.
				for(DynamicObject entryEntity : entryEntitys) {
					String calType = entryEntity.getString("caltype");
					//行维度
					MatFinalGroupKey key = new MatFinalGroupKey(orgId, costAccountId, costCenterId, costObjectId,
					entryEntity.getLong("obj.id"), entryEntity.getString("producttype"),
					entryEntity.getLong("resource.id"), entryEntity.getString("costlevel"),
					entryEntity.getString("calcbasis"), entryEntity.getLong("element.id"),
					entryEntity.getLong("subelement.id"), entryEntity.getLong("material.id"),
					entryEntity.getLong("auxpty.id"), entryEntity.getLong("matversion.id"),
					entryEntity.getString("datatype"), entryEntity.getString("difftype"),
					entryEntity.getString("keycol"),entryEntity.getLong("keycolid.id"));
					//只有汇总行和对象出库需要处理
					if("3".equals(calType) || "4".equals(calType)) {
						groupMap.put(key, entryEntity);
					}
					//出库汇总行 类型为 5
					if("5".equals(calType)) {
						sumMap.put(key, entryEntity);
					}
				}
				//存储分摊金额，准备分录金额汇总使用
				Map<Long, BigDecimal> costobjectTotalMap = Maps.newHashMapWithExpectedSize(10);
				//开始进行行维度按比例分摊，先按主产品的出库比例进行分摊
				List<MatFinalGroupKey> groupKeys = new ArrayList<>(groupMap.keySet());
				// A copy of the keys is iterated because new joint rows are put into groupMap
				// inside the loop; iterating the live key set while adding would fail, and rows
				// added here are not shared again.
				for(MatFinalGroupKey key : groupKeys) {
					DynamicObject entryEntity = groupMap.get(key);
					String productType = key.getProductType();
					// Original quantity and amount are read before the row is overwritten, and
					// every share below is computed from these values.
					BigDecimal diffQty = entryEntity.getBigDecimal("diffqty");
					BigDecimal diffAmt = entryEntity.getBigDecimal("diff");
					//必须是主产品，并且有实际出库数量,才进行分摊
					if("C".equals(productType) && ScaCalcHelper.isContainsProductFacted(objectInfoMap, "A") 
							&& (BigDecimal.ZERO.compareTo(diffQty) != 0 || BigDecimal.ZERO.compareTo(diffAmt) != 0) ) {
						//按主产品的分摊比例，折算出联产品应占比例
						logger.info("成本核算对象:{}存在联产品完工需要按权重分摊完工结算差异");
						// Same map as objectInfoMap; entries of product type "B" are skipped in
						// both passes below.
						Map<Long, CalcResultObjectInfo> objInfoMap = mainJoinSideCalcResultInfo.get(costObjectId);
						//基准总数
						BigDecimal totalRatio = BigDecimal.ZERO;
						//基准最大值，如合计比例为0，以此为基准进行分摊
						BigDecimal maxRatio = null;
						// First pass: sums finQty × weight over entries with non-zero finished
						// quantity and tracks the largest absolute product. Example: 60 × 1 and 40
						// × 0.5 give a total of 80 and a max of 60.
						boolean isAllFinQtyZero = true;
						for(Map.Entry<Long, CalcResultObjectInfo> objectInfoEntry : objInfoMap.entrySet()) {
							CalcResultObjectInfo objectInfo = objectInfoEntry.getValue();
							//只处理非核算对象本身的记录
							if("B".equals(objectInfo.getProductType())) {
								continue;
							}
							
							BigDecimal finQty = objectInfo.getFinishQty();
							//完工数量为0的跳过
							if(BigDecimal.ZERO.compareTo(finQty) == 0){
								continue;
							}
							isAllFinQtyZero = false;
							BigDecimal weight = objectInfo.getWeight();
							//出库比例 出库数量*权重
							BigDecimal finRatio = finQty.multiply(weight);
							
							//累计出库比例
							totalRatio = totalRatio.add(finRatio);
							
							//找到最大出库比例
							if(maxRatio != null && maxRatio.compareTo(finRatio.abs()) >= 0){
								continue;
							}
							maxRatio = finRatio.abs();
						}
						//取最大比例值进行分摊,防止比例合计为0的情况
						if(totalRatio.compareTo(BigDecimal.ZERO) == 0 && maxRatio != null){
							// Positive and negative products can cancel, e.g. 10 and −10; the
							// total then becomes 10, so each share is its product divided by the
							// largest absolute one.
							totalRatio = maxRatio;
						}
						//全部出库数量为0或者为负数的情况,禁止分摊
						//全部出库为0 的时候，但是产品和联产品仍然有出库数量的情况
						if(totalRatio.compareTo(BigDecimal.ZERO) == 0 && !isAllFinQtyZero){
							//主联产品完工比例分配失败，比例合计=0，无法分摊!
							DynamicObject costObjectDyo = BusinessDataServiceHelper.loadSingleFromCache(costObjectId,"cad_costobject","costcenter,name");
							DynamicObject subElementDyo = BusinessDataServiceHelper.loadSingleFromCache(key.getSubelementId(),"cad_subelement","name");
							//消息模板使用第2、3个参数，第1个参数占位
							String errStr = String.format(ResManager.loadKDString("主联产品完工比例分配失败，【∑主产品完工入库数量*权重+∑联产品完工入库数量*权重=0】，成本对象【%2$s】，子要素【%3$s】。","CostConfirmOpPlugin_0","macc-sca-form"),"",costObjectDyo != null ? costObjectDyo.getString("name"):"",subElementDyo != null ? subElementDyo.getString("name"):"");
							logger.info(errStr);
							// Aborts the whole confirmation with a business error.
							throw new  KDBizException(errStr);
						}
						//需要进行分摊的数量
						BigDecimal diffFinQty = diffQty;
						//需要进行分摊的金额
						BigDecimal diffFinAmt = diffAmt;
						//金额分摊的最大记录行
						DynamicObject allocMaxRow = null;
						// Record whether any main ("C") or joint entry received a share; together
						// they decide below whether the original row is zeroed.
						boolean isContainMainFact = false;
						boolean isContainJoinFact = false;
						//按照分摊比例对数量进行分摊
						for(Map.Entry<Long, CalcResultObjectInfo> entry : objInfoMap.entrySet()) {
							CalcResultObjectInfo objectInfo = entry.getValue();
							//只处理非核算对象本身的记录
							if("B".equals(objectInfo.getProductType())) {
								continue;
							}
							
							//分摊出库数量
							BigDecimal qty = objectInfo.getFinishQty();
							BigDecimal weight = objectInfo.getWeight();
							//分摊比例
							BigDecimal finRatio = qty.multiply(weight);
							BigDecimal ratio = BigDecimal.ZERO;
							//分摊比例计算
							if(totalRatio.compareTo(BigDecimal.ZERO) != 0){
								// Ratio keeps 10 decimals. Example: three equal entries give
								// 0.3333333333 each; with diffAmt 100 and precision 2 each share
								// is 33.33, leaving 0.01 unassigned for the rounding step below.
								ratio = finRatio.divide(totalRatio,10, RoundingMode.HALF_UP);
							}
							//分摊金额
							BigDecimal allocAmt = ratio.multiply(diffAmt).setScale(amtPrecision, RoundingMode.HALF_UP);
							//分摊数量
							BigDecimal allocQty = ratio.multiply(diffQty).setScale(10, RoundingMode.HALF_UP);
							
							//已经分摊数量
							diffFinQty = diffFinQty.subtract(allocQty);
							//已经分摊金额
							diffFinAmt = diffFinAmt.subtract(allocAmt);
							
							//主产品直接更新本行差异
							if("C".equals(objectInfo.getProductType())) {
								//NOTE 分录汇总金额=✓（分录金额）
								if("2".equals(key.getDataType())) {
									// Only rows of datatype "2" feed the per-object totals that
									// later fill the caltype "5" rows.
									addTotalMoney(costobjectTotalMap, objectInfo.getCostObjectId(), allocAmt);
								}
								//更新主产品差异金额
								entryEntity.set("diff", allocAmt);
								//更新主产品差异数量
								entryEntity.set("diffqty", allocQty);
								//记录分摊金额抬头
								if(allocMaxRow == null || allocMaxRow.getBigDecimal("diff").compareTo(allocAmt) < 0) {
									// The row with the largest signed amount so far is remembered;
									// on ties the first one stays and later receives any rounding
									// leftover.
									allocMaxRow = entryEntity;
								}
								isContainMainFact = true;
							} else {	//其他情况按正常逻辑处理，需要增加联产品行
								String belongProductType = objectInfo.getProductType();
								long joinCostObjectId = objectInfo.getCostObjectId(); 
								// The joint row's key equals the current row's key except for the
								// object, which becomes the joint cost object, and the product
								// type, which becomes the snapshot entry's type.
								MatFinalGroupKey joinKey = new MatFinalGroupKey(key.getOrgId(), key.getCostAccountId(),
										key.getCostCenterid(), key.getCostObjectId(), joinCostObjectId,
										belongProductType, key.getResourceId(), key.getCostLevel(),
										key.getCalcBasis(), key.getElementId(),
										key.getSubelementId(), key.getMaterialId(),
										key.getAuxptyId(), key.getMatVersionId(),
										key.getDataType(), key.getDiffType(),
										key.getKeycol(),key.getKeycolId());
								//联产品行
								DynamicObject joinRow = groupMap.get(joinKey);
								//未查到
								if(joinRow == null) {
									// No matching row exists, so a new one is appended and
									// registered in groupMap, letting later shared rows with the
									// same key reuse it instead of adding another.
									logger.info("联产品key:{},未找到联产品行!", joinKey);
									joinRow = entryEntitys.addNew();
									groupMap.put(joinKey, joinRow);
									//行类型 汇总行
									joinRow.set("caltype", entryEntity.get("caltype"));
									//联产品id
									joinRow.set("obj_id", joinCostObjectId);
									//联产品类型
									joinRow.set("producttype", belongProductType);
									//资源
									joinRow.set("resource", entryEntity.get("resource"));
									//成本类型
									joinRow.set("costlevel", entryEntity.get("costlevel"));
									//核算基础
									joinRow.set("calcbasis", entryEntity.get("calcbasis"));
									//要素
									joinRow.set("element", entryEntity.get("element"));
									//子要素
									joinRow.set("subelement", entryEntity.get("subelement"));
									//物料
									joinRow.set("material", entryEntity.get("material"));
									//辅助属性
									joinRow.set("auxpty", entryEntity.get("auxpty"));
									//物料成本版本
									joinRow.set("matversion", entryEntity.get("matversion"));
									//数据类型
									joinRow.set("datatype", entryEntity.get("datatype"));
									//差异类型
									joinRow.set("difftype", entryEntity.get("difftype"));
									//关键字
									joinRow.set("keycol", entryEntity.get("keycol"));
									//关键字
									joinRow.set("keycolid", entryEntity.get("keycolid"));
								}
								//NOTE 分录汇总金额=✓（分录金额）
								if("2".equals(key.getDataType())) {
									addTotalMoney(costobjectTotalMap, objectInfo.getCostObjectId(), allocAmt);
								}
								// The share replaces any amount the joint row already held rather
								// than adding to it.
								joinRow.set("diff", allocAmt);
								joinRow.set("diffqty", allocQty);
								if(allocMaxRow == null || allocMaxRow.getBigDecimal("diff").compareTo(allocAmt) < 0) {
									allocMaxRow = joinRow;
								}
								isContainJoinFact = true;
							}
						}
						//数量分配还存在余额，需要进行精度整理
						if(diffFinQty.compareTo(BigDecimal.ZERO) != 0 && allocMaxRow != null) {
							// Adding the quantity remainder to the largest row makes the written
							// quantities sum back to the original diffqty.
							allocMaxRow.set("diffqty",allocMaxRow.getBigDecimal("diffqty").add(diffFinQty));
						}
						//金额分配还存在余额，需要进行精度整理
						if(diffFinAmt.compareTo(BigDecimal.ZERO) != 0 && allocMaxRow != null) {
							//NOTE 分录汇总金额=✓（分录金额）
							if("2".equals(key.getDataType())) {
								// The leftover amount is counted in the total of the object whose
								// row received it.
								addTotalMoney(costobjectTotalMap, allocMaxRow.getLong("obj.id"), diffFinAmt);
							}
							// Adding the amount remainder makes the written amounts sum exactly to
							// the original diff, e.g. 33.33 + 33.33 + 33.34 = 100.
							allocMaxRow.set("diff",allocMaxRow.getBigDecimal("diff").add(diffFinAmt));
						}
						//只有联产品完工、主产品未完工时，主产品行差异置0
						if(!isContainMainFact && isContainJoinFact) {
							// When only joint entries received shares, the whole difference now
							// sits on joint rows, so the main row is cleared to avoid counting it
							// twice.
							entryEntity.set("diff", BigDecimal.ZERO);
							entryEntity.set("diffqty", BigDecimal.ZERO);
						}
					}
				}
				//再进行出库汇总
				for (Map.Entry<MatFinalGroupKey, DynamicObject> matFinalGroupEntry : sumMap.entrySet()) {
					// Each non-"B" output total row receives the sum accumulated for its key's
					// belong cost object id, or zero when nothing was accumulated for it.
					MatFinalGroupKey key = matFinalGroupEntry.getKey();
					DynamicObject value = matFinalGroupEntry.getValue();
					String productType = key.getProductType();
					//联产品不显示
					if("B".equals(productType)){
						continue;
					}
					BigDecimal totalAmt = costobjectTotalMap.get(key.getBelongCostObjectId());
					if(totalAmt == null){
						totalAmt = BigDecimal.ZERO;
					}
					value.set("diff", totalAmt);
				}
				
			}
		}
		// All loaded results are saved in one call, including ones skipped above.
		SaveServiceHelper.save(calcResults);
	}
	
	//NOTE 分录汇总金额=✓（分录金额）
	private void addTotalMoney(Map<Long, BigDecimal> costobjectTotalMap, Long costobjectId, BigDecimal allocAmt) {
		// Adds to the running total for the cost object, starting from zero on first use. Example:
		// 33.33 then 0.01 leaves 33.34.
		BigDecimal totalAmt = BigDecimal.ZERO;
		if(costobjectTotalMap.containsKey(costobjectId)) {
			totalAmt = costobjectTotalMap.get(costobjectId);
		}
		totalAmt = totalAmt.add(allocAmt);
		costobjectTotalMap.put(costobjectId, totalAmt);
	}

	/**
	 * 结束操作
	 * 
	 * @param e
	 */
	@Override
	public void onReturnOperation(ReturnOperationArgs e) {
		// Pairs with the start message logged when validators are added.
		logger.info("成本确认单确认操作：结束");
	}	
	
	/**
	 * 更新确认状态
	 * @param costConfirms
	 */
	private void updateBizStatus(DynamicObject[] costConfirms) {
		// Status "B" is set on the in-memory documents and saved; the same array is then passed to
		// the cost object and object-account helpers.
		for (DynamicObject costConfirm : costConfirms) {
			costConfirm.set("bizstatus", "B");
		}
		SaveServiceHelper.save(costConfirms);
		logger.info(String.format("共更新 %s 张成本确认单的确认状态",  costConfirms.length));
	}
}
