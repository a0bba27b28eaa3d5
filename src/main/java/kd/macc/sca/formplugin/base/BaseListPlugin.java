/*
 * Abstract list-plugin base that builds combo-box option lists for filter fields: accounting orgs,
 * cost centers, cost accounts and periods. Each builder queries a base-data entity through
 * QueryServiceHelper. It filters by the org or account id it is given, or by permitted or current
 * orgs when none is given. Each row becomes a ComboItem with the name as caption and the id string
 * as value. Most builders return null on an empty query, while getPeriodComboItemsByLast returns
 * an empty list. The list entity name and app id read from the view decide the org lookup and
 * whether the cost-center duty filter applies.
 */
package kd.macc.sca.formplugin.base;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public abstract class BaseListPlugin extends BaseManuorgListPlugin {

	protected FilterContainerInitArgs filterContainerInitArgs = null;

	protected String ORG_FIELD = "org";

	/**
	 * Passes the list's entity name and app id, so the options depend on the form the list is
	 * opened from.
	 */
	protected List<ComboItem> getORGComboItemList() {

		return OrgHelper.getOrgComboItems(this.getBillEntityId(),this.getAppId());
	}

	protected String getBillEntityId() {

		// Valid only while the view is an IListView; any other view makes the cast throw.
		return ((IListView) this.getView()).getListModel().getDataEntityType().getName();
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
	}

	protected List<ComboItem> getCostCenterComboItemListBy(String orgId) {
		QFilter filter = null;
		// An empty orgId or "0" means no org was chosen, and the filter then covers the user's
		// permitted orgs after OrgUnitServiceHelper filters them by duty "10".
		if (!StringUtils.isEmpty(orgId) && !"0".equals(orgId)) {
			// Long.valueOf throws NumberFormatException for a non-numeric orgId.
			filter = new QFilter("accountorg","=",Long.valueOf(orgId));
		} else {
			List<Long> permOrgIds = PermissionServiceHelper.getUserHasPermOrgs(Long.parseLong(RequestContext.get().getUserId())).getHasPermOrgs();
			List<Long> orgIds = OrgUnitServiceHelper.filterOrgDuty(permOrgIds, "10");
			filter = new QFilter("accountorg","in",orgIds);
		}
		QFilter enableFilter = new QFilter("enable","=","1");

		/**
		 * 分配标准与自定义成本动因以外的单据按组织职能过滤
		 */
		String entityId = getBillEntityId();
		// Every entity except the two named ones restricts cost centers to orgduty 4; those two
		// see centers of any duty.
		if (!"sca_mfgfeeallocstdnew".equals(entityId) && !"sca_diycostdriver".equals(entityId)) {
			filter.and("orgduty","=",4l);
		}

		DynamicObjectCollection ccs = QueryServiceHelper.query("bos_costcenter",
				"id,name",
				new QFilter[]{
						filter,
						enableFilter
				},"number asc");
		// Null, not an empty list, signals that no cost center matched, so callers must handle
		// null.
		if (CollectionUtils.isEmpty(ccs))
			return null;
		List<ComboItem> acctItems = new ArrayList<>();
		ccs.forEach(cc -> {
			ComboItem item = new ComboItem();
			item.setCaption(new LocaleString(cc.getString("name")));
			item.setValue(cc.getString("id"));

			// Skips an item already present, judged by ComboItem.equals.
			if (!acctItems.contains(item)) {
				acctItems.add(item);
			}
		});
		return acctItems;
	}

	/**
	 * 根据核算组织和生产组织获取成本中心
	 * @param orgId   核算组织
	 * @param manuOrgId 生产组织
	 * @return
	 */
	protected List<ComboItem> getCostCenterComboItemListByManuOrg(String orgId ,String manuOrgId) {
		QFilter filter;
		// With an org chosen, CostCenterHelper builds the filter from the org, at most one
		// manufacturing org and the form context; an empty manuOrgId passes an empty list.
		if (!StringUtils.isEmpty(orgId) && !"0".equals(orgId)) {

			List<Long> manuOrgList = new ArrayList<>();
			if(!CadEmptyUtils.isEmpty(manuOrgId)) manuOrgList.add(Long.parseLong(manuOrgId));

			//根据生产组织和生产组织多选基础资料获取成本中心
			filter = CostCenterHelper.getCostCenterByMultFactoryForList(Long.parseLong(orgId),
					manuOrgList,getAppId(),getBillEntityId());

		} else {//未选择核算组织,取当前可用的核算组织
			// Without an org, falls back to the account orgs OrgHelper reports as current for this
			// entity and app.
			List<Long> orgIds = OrgHelper.getCurrAccountOrg(getBillEntityId(),this.getAppId());
			filter = new QFilter("accountorg","in",orgIds);
		}

		String entityId = getBillEntityId();
		QFilter enableFilter = new QFilter("enable","=","1");
		if (!"sca_mfgfeeallocstdnew".equals(entityId) && !"sca_diycostdriver".equals(entityId)) {
			filter.and("orgduty","=",4l);
		}

		// No sort order is given, unlike the single-argument builder, so options keep the order
		// the query returns.
		DynamicObjectCollection ccs = QueryServiceHelper.query("bos_costcenter",
				"id,name",new QFilter[]{filter,enableFilter});
		if (CollectionUtils.isEmpty(ccs))
			return null;
		List<ComboItem> acctItems = new ArrayList<>();
		ccs.forEach(cc -> {
			ComboItem item = new ComboItem();
			item.setCaption(new LocaleString(cc.getString("name")));
			item.setValue(cc.getString("id"));

			if (!acctItems.contains(item)) {
				acctItems.add(item);
			}
		});
		return acctItems;
	}

	protected List<ComboItem> getCostCenterComboItemListBy(String orgId,List<Long> orgdutys) {
		QFilter filter = null;
		if (!StringUtils.isEmpty(orgId) && !"0".equals(orgId)) {
			filter = new QFilter("accountorg","=",Long.valueOf(orgId));
		} else {
			List<Long> permOrgIds = PermissionServiceHelper.getUserHasPermOrgs(Long.parseLong(RequestContext.get().getUserId())).getHasPermOrgs();
			List<Long> orgIds = OrgUnitServiceHelper.filterOrgDuty(permOrgIds, "10");
			filter = new QFilter("accountorg","in",orgIds);
		}
		QFilter enableFilter = new QFilter("enable","=","1");
		// With no duties given, no duty restriction is built and a null entry takes its slot in
		// the filter array; otherwise centers must have one of the listed duties.
		QFilter orgdutyFilter = CadEmptyUtils.isEmpty(orgdutys)?null:new QFilter("orgduty","in",orgdutys);

		DynamicObjectCollection ccs = QueryServiceHelper.query("bos_costcenter",
				"id,name",new QFilter[]{filter,enableFilter,orgdutyFilter});
		if (CollectionUtils.isEmpty(ccs))
			return null;
		List<ComboItem> acctItems = new ArrayList<>();
		ccs.forEach(cc -> {
			ComboItem item = new ComboItem();
			item.setCaption(new LocaleString(cc.getString("name")));
			item.setValue(cc.getString("id"));

			if (!acctItems.contains(item)) {
				acctItems.add(item);
			}
		});
		return acctItems;
	}

	protected List<ComboItem> getCostAccountComboItemListBy(List<Object> orgIds) {
		QFilter filter = null;
		if (!CadEmptyUtils.isEmpty(orgIds)) {
			List<Long> lOrgIds = new ArrayList<>();
			// Ids that do not parse as long are dropped without notice, so ["12","x"] yields [12].
			orgIds.forEach(id -> {
				try {
					lOrgIds.add(Long.valueOf(id.toString()));
				} catch (Exception e) {

				}
			});
			filter = new QFilter("calorg", "in",lOrgIds);
		} else {
			// With no orgs given, any cost account with a positive calorg qualifies.
			filter = new QFilter("calorg", ">",0L);
		}

		QFilter enableFilter = new QFilter("enable", "=",Boolean.valueOf(true));
		QFilter statusFilter = new QFilter("status", "=","C");

		// Only the first org id adds the enabled-account filter from StartCostHelper; if it does
		// not parse, the clause id = 0 is added instead.
		if (!CadEmptyUtils.isEmpty(orgIds)) {
			Long org = Long.valueOf(0l);
			try {
				org = Long.parseLong(orgIds.get(0).toString());
				filter.and(StartCostHelper.getEnabledCostAccountIdsFilter(org,this.getAppId()));
			}catch (Exception ex) {
				filter.and("id","=",0l);
			}
		}
		// Accounts must have status C and be enabled; main accounts sort first, then by number.
		DynamicObjectCollection ccs = QueryServiceHelper.query("cal_bd_costaccount",
				"id,name",
				new QFilter[]{
						filter,
						statusFilter,
						enableFilter
				},"ismainaccount desc,number asc");

		if (CollectionUtils.isEmpty(ccs))
			return null;
		List<ComboItem> acctItems = new ArrayList<>();
		ccs.forEach(cc -> {
			ComboItem item = new ComboItem();
			item.setCaption(new LocaleString(cc.getString("name")));
			item.setValue(cc.getString("id"));

			if (!acctItems.contains(item)) {
				acctItems.add(item);
			}
		});
		return acctItems;
	}

	protected String getAppId() {
		return this.getView().getFormShowParameter().getAppId();
	}

	protected Long getPeriodBy(String costAccountId) {
		QFilter filter = null;
		// An empty costAccountId puts -1 into the account filter instead of leaving it out.
		if (!StringUtils.isEmpty(costAccountId)) {
			filter = new QFilter("entry.costaccount","=",Long.valueOf(costAccountId));
		} else {
			filter = new QFilter("entry.costaccount","=",-1l);
		}
		QFilter enableFilter = new QFilter("entry.isenabled","=",Boolean.valueOf(true));
		DynamicObject period = QueryServiceHelper.queryOne("cal_sysctrlentity",
				"entry.currentperiod.id pid", new QFilter[] {
						filter,
						enableFilter
				});

		// Returns the current period id of the row that queryOne returns, or null when no enabled
		// entry matches.
		return period == null ? null : Long.valueOf(period.getLong("pid"));
	}

	protected List<ComboItem> getPeriodComboItemListBy(String costAccountId) {
		QFilter filter = null;
		if (!StringUtils.isEmpty(costAccountId)) {
			filter = new QFilter("entry.costaccount","=",Long.valueOf(costAccountId));
		} else {
			filter = new QFilter("entry.costaccount","=",-1l);
		}
		QFilter enableFilter = new QFilter("entry.isenabled","=",Boolean.valueOf(true));
		DynamicObjectCollection ccs = QueryServiceHelper.query("cal_sysctrlentity",
				"entry.currentperiod.id pid,entry.currentperiod.name pname",
				new QFilter[]{
						filter,
						enableFilter
				});
		if (CollectionUtils.isEmpty(ccs))
			return null;
		List<ComboItem> acctItems = new ArrayList<>();
		ccs.forEach(cc -> {
			ComboItem item = new ComboItem();
			String name = cc.getString("pname");
			// Rows with an empty period name are skipped entirely, so an unnamed period never
			// becomes an option.
			if (StringUtils.isNotEmpty(name)) {
				item.setCaption(new LocaleString(name));
				item.setValue(cc.getString("pid"));

				if (!acctItems.contains(item)) {
					acctItems.add(item);
				}
			}
		});
		return acctItems;
	}

	  /**
     * 获取当前期间及之前最多两个期间,不早于成本账簿启用期间
     *
     * @param costAccountId
     * @return
     */
    protected List<ComboItem> getPeriodComboItemsByLast(Long costAccountId) {
        // Returns an empty list, never null, when the period data or the current period is
        // missing.
        List<ComboItem> periodComboItems = new ArrayList<>();
        DynamicObject curPeriodAndEnAblePeriod = PeriodHelper.getCurrentPeriodAndEnAblePeriod(costAccountId);
        if (curPeriodAndEnAblePeriod == null) {
            return periodComboItems;
        }
        DynamicObject currentperiod = curPeriodAndEnAblePeriod.getDynamicObject("currentperiod");
        if (currentperiod == null) {
            return periodComboItems;
        }
        // 成本账簿启用期间Id
        Long startperiodId = 0l;
        // startperiodId stays 0 when there is no start period, so neither stop check matches and
        // up to three periods are added.
        DynamicObject startperiod = curPeriodAndEnAblePeriod.getDynamicObject("startperiod");
        if (startperiod != null) {
        	startperiodId = startperiod.getLong("id");
        }
        // 拼装 当前期间
        addComboItem(periodComboItems, null, currentperiod);

        // 如果 成本账簿启用期间 等于 当前期间 则直接返回
        if (Long.compare(startperiodId, currentperiod.getLong("id")) == 0) {
            return periodComboItems;
        }
        DynamicObject prePeriod = PeriodHelper.getPreviousPeriod(currentperiod.getPkValue());
        if (prePeriod == null) {
            return periodComboItems;
        }
        // 拼装 上一期间
        addComboItem(periodComboItems, null, prePeriod);
        // 如果 成本账簿启用期间 等于 上一期间 则直接返回
        if (Long.compare(startperiodId, prePeriod.getLong("id")) == 0) {
            return periodComboItems;
        }
        // Stops after at most three periods even when the start period is further back.
        DynamicObject prePrePeriod = PeriodHelper.getPreviousPeriod(prePeriod.getPkValue());
        if (prePrePeriod == null) {
            return periodComboItems;
        }
        // 拼装 上上期间
        addComboItem(periodComboItems, null, prePrePeriod);

        return periodComboItems;
    }

	private void addComboItem(List<ComboItem> periodComboItems, String caption, DynamicObject period) {
		// A null period adds nothing. An empty caption falls back to the period name, and every
		// caller here passes null. Unlike the other builders, no duplicate check is made.
		if (null == period) {
			return;
		}
		ComboItem item = new ComboItem();
		String periodId = period.getString("id");
		if (StringUtils.isEmpty(caption)) {
			item.setCaption(new LocaleString(period.getString("name")));
		} else {
			item.setCaption(new LocaleString(caption));
		}
		item.setValue(periodId);
		periodComboItems.add(item);
	}
}
