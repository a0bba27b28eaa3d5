/*
 * Maps an entity name and an operation key to the executor that runs that step of an automatic
 * execution scheme. The caller builds a dispatcher with both strings, calls getExecutor, and then
 * calls execute on the result if it is non-null. The dispatcher keeps no state besides the two
 * strings, and each call to getExecutor builds a new executor.
 */
package kd.macc.sca.business.invocation;

import kd.macc.sca.business.invocation.executor.AutoPricingExecutor;
import kd.macc.sca.business.invocation.executor.AutofinishCalclogExecutor;
import kd.macc.sca.business.invocation.executor.CostBomOperExecutor;
import kd.macc.sca.business.invocation.executor.CostBomSettingOperExecutor;
import kd.macc.sca.business.invocation.executor.CostObjectOperExecutor;
import kd.macc.sca.business.invocation.executor.CostRouterOperExecutor;
import kd.macc.sca.business.invocation.executor.CostRouterSettingOperExecutor;
import kd.macc.sca.business.invocation.executor.FactnedOutputOperExecutor;
import kd.macc.sca.business.invocation.executor.MatAllocOperExecutor;
import kd.macc.sca.business.invocation.executor.MatUseCollectOperExecutor;
import kd.macc.sca.business.invocation.executor.MfgFeeAllocExecutor;
import kd.macc.sca.business.invocation.executor.MfgFeeCcoOperExecutor;
import kd.macc.sca.business.invocation.executor.MfgFeeCollectOperExecutor;
import kd.macc.sca.business.invocation.executor.PlanCostCalcExecutor;
import kd.macc.sca.business.invocation.executor.PlannedOutputOperExecutor;
import kd.macc.sca.business.invocation.executor.PurchPriceOperExecutor;
import kd.macc.sca.business.invocation.executor.RealTimeCalcExecutor;
import kd.macc.sca.business.invocation.executor.ResourceUseOperExecutor;
import kd.macc.sca.business.invocation.executor.StdCostCalcExecutor;
import kd.macc.sca.business.invocation.executor.StdCostUpdateExecutor;
import kd.macc.sca.business.invocation.executor.WorkFeeOperExecutor;

public class InvocationDispatcher {

	private String entityName;

	private String	oper;

	public InvocationDispatcher(String entityName, String oper) {
		this.entityName = entityName;
		this.oper = oper;
	}

	/**
	 * Returns null for any entity name with no case, so callers must check the result before
	 * calling execute. A null entityName makes the switch throw NullPointerException, as Java does
	 * for a switch on a null String.
	 */
	public Executor getExecutor() {
		Executor executor = null;
		switch (this.entityName) {
			//成本对象
			case "cad_costobject":
				// Executors built with only the operation key each handle a single entity.
				executor = new CostObjectOperExecutor(this.oper);
				break;
			// 资源活动消耗
			case "sca_resourceuse":
				executor = new ResourceUseOperExecutor(this.oper);
				break;
			// 生产计划产量
			case "cad_plannedoutputbill":
				executor = new PlannedOutputOperExecutor(this.oper);
				break;
			// 实际生产产量
			case "cad_factnedoutputbill":
				executor = new FactnedOutputOperExecutor(this.oper);
				break;
			//材料费用归集表
			case "sca_matusecollect":
			// The sca_ and aca_ variants share one executor class, and the entity name is passed
			// along so that the executor can tell which variant it is serving.
			case "aca_matusecollect":
				executor = new MatUseCollectOperExecutor(this.entityName,this.oper);
				break;
			// 制造费用归集
			case "sca_mfgfeebill":
			case "aca_mfgfeebill":
				executor = new MfgFeeCollectOperExecutor(this.entityName, this.oper);
				break;
			case "sca_matalloc":
			case "aca_matalloc":
				executor = new MatAllocOperExecutor(this.entityName,this.oper);
				break;
			// 制造费用分配
			case "sca_mfgfeealloc":
				executor = new MfgFeeAllocExecutor(this.oper);
				break;
			// 标准BOM
			case "cad_costbom":
				executor = new CostBomOperExecutor(this.oper);
				break;
			// BOM配置方案
			case "cad_bomsetting":
				executor = new CostBomSettingOperExecutor(this.oper);
				break;
			// 标准路线
			case "cad_router":
				executor = new CostRouterOperExecutor(this.oper);
				break;
			// 路线配置方案
			case "cad_routersetting":
				executor = new CostRouterSettingOperExecutor(this.oper);
				break;
				// 采购价差
			case "sca_purchpricediff":
				executor = new PurchPriceOperExecutor(this.entityName, this.oper);
				break;
			// 自动完工
			case "sca_finishcalwizards":
				executor = new AutofinishCalclogExecutor(this.entityName, this.oper);
				break;
			// 制造费用归集
			case "cad_mfgfeebill":
				// cad_mfgfeebill goes to the same collect executor as the sca_ and aca_ fee bills
				// above, again with its own entity name.
				executor = new MfgFeeCollectOperExecutor(this.entityName, this.oper);
				break;
			// 工时费计算
			case "eca_workhoursfee":
				executor = new WorkFeeOperExecutor(this.entityName, this.oper);
				break;
			// 按核算对象分配制造费用
			case "cad_mfgfeeallocco":
				executor = new MfgFeeCcoOperExecutor(this.entityName, this.oper);
				break;
			// 计划成本计算
			case "sca_plancostcalclog":
				executor = new PlanCostCalcExecutor(this.entityName, this.oper);
				break;
			// These two keys are the entity name plus a _CALC or _UPDATE suffix, so one log entity
			// selects either the standard cost calculation or the update executor.
			case "sca_salorderstdcalclog_CALC":
				executor = new StdCostCalcExecutor(this.oper);
				break;
			case "sca_salorderstdcalclog_UPDATE":
				executor = new StdCostUpdateExecutor(this.oper);
				break;
			// 自动取价
			case "cad_purprices": // 采购价
			// All three price sources share AutoPricingExecutor, and the entity name passed in
			// tells the remote pricing service which price source to fill.
			case "cad_resourceout": // 资源外协
			case "cad_outsourceprice": // 委外
				executor = new AutoPricingExecutor(this.entityName, this.oper);
				break;
			// 实时成本计算
			case "aca_realtimecalclog":
				executor = new RealTimeCalcExecutor(this.entityName, this.oper);
				break;
			default:
				break;
		}
		return executor;
	}


}
