/*
 * Backs the role-member grid with server-side paging over user–role relations of the
 * "hrcs_userrolerelat" entity for one role. Filter and sort settings cached for the entry are
 * turned from grid column names into relation property paths. They are then used both to count the
 * rows and to fetch a single page. Fetched relations become "memberentry" rows, which are written
 * back into the model at their absolute positions. A saved client entry state, if one is cached,
 * is replayed once before each bind.
 */
package kd.hr.hrcs.formplugin.web.perm.role;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.property.entryfilter.EntryFilterItemInfo;
import kd.bos.entity.property.entryfilter.EntryQueryParam;
import kd.bos.entity.property.entryfilter.EntrySortItemInfo;
import kd.bos.form.BindingContext;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleMemberAssignServiceHelper;

public class RoleAssignMemberEntryGrid extends EntryGrid {

	private static final Log LOGGER = LogFactory.getLog(RoleAssignMemberEntryGrid.class);
	private static final String MEMBERENTRY = "memberentry";
	private static final String MEMBERENTRY_STATE = "memberentryState";
	/**
	 * Maps grid column keys to property paths on the relation entity; keys not listed here are
	 * passed through unchanged.
	 */
	private static final Map<String, String> PROP_NAME = new HashMap<>();
	static {
		PROP_NAME.put("membername", "user.name");
		PROP_NAME.put("membernumber", "user.number");
		PROP_NAME.put("hrbu", "permfile.org.name");
		PROP_NAME.put("dataproperty", "customenable");
		PROP_NAME.put("isforbidden", "user.isforbidden");
		PROP_NAME.put("creatorname","creator.name");
	}
	@Override
	public boolean isNeedPaged() {
		return true;
	}

	@Override
	protected void bindPageData(BindingContext bctx) {
		try {
			// The cached state is posted back to the client and then removed, so it is replayed on
			// only one bind; a failure is logged and binding still goes ahead.
			String entryStateStr = this.getView().getPageCache().get(MEMBERENTRY_STATE);
			if (HRStringUtils.isNotEmpty(entryStateStr)) {
				Map<String, Object> state = SerializationUtils.fromJsonString(entryStateStr, Map.class);
				IClientViewProxy proxy = view.getService(IClientViewProxy.class);
				proxy.postBack(MEMBERENTRY, state);
				this.getView().getPageCache().remove(MEMBERENTRY_STATE);
			}
		} catch (Exception exception) {
			LOGGER.info("Got error.", exception);
		}

		super.bindPageData(bctx);

	}

	@Override
	protected DynamicObject[] getEntryDataEntities(int startIndex, int endIndex) {
		List<QFilter> qFilters = new ArrayList<>();
		String orderBy = null;
		EntryQueryParam queryParam = getPageCacheQueryParam();
		if (null != queryParam) {
			// Translating changes the cached param object in place, so the filter below is built
			// on relation property paths, not on grid column keys.
			translateQueryParam(queryParam);
			FilterBuilder filterBuilder = new FilterBuilder(EntityMetadataCache.getDataEntityType("hrcs_userrolerelat"),
					queryParam.buildFilterCondition());
			filterBuilder.buildFilter();
			qFilters = filterBuilder.getQFilters();
			// Sort items with style 0 are dropped; style 1 gives ASC and any other style gives
			// DESC. The items are joined with commas, e.g. "user.name ASC,user.number DESC".
			orderBy = queryParam.getSortItems().stream().filter(it -> 0 != it.getSortStyle()).map(
					it -> it.getSortColumnName() + " " + (it.getSortStyle() == 1 ? "ASC" : "DESC")).collect(Collectors.joining(","));
		}
		// The entry state counts pages from 1, while the service is given a zero-based page index.
		int pageIndex = this.getEntryState().getCurrentPageIndex() - 1;
		int pageSize = this.getEntryState().getPageRows();
		LOGGER.info("start get user info by role with params qfilters: {} pageIndex: {} pageSize: {}.", qFilters,
				pageIndex, pageSize);
		DynamicObject[] relations = RoleMemberAssignServiceHelper.getUserInfoByRole(getRoleId(), qFilters, orderBy, pageIndex, pageSize);
		LOGGER.info("end get user info by role with results size: {}.", relations.length);
		List<DynamicObject> items = new ArrayList<>();
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_rolememassign");
		HRBaseServiceHelper userServiceHelper = new HRBaseServiceHelper("bos_user");
		if (!ObjectUtils.isEmpty(relations)) {
			AtomicInteger index = new AtomicInteger(1);
			for (DynamicObject relation : relations) {
				DynamicObject item = serviceHelper.generateEmptyEntryDynamicObject(MEMBERENTRY);
				// A relation with no user gets an empty "bos_user" object, so the reads below have
				// an object to work on instead of null.
				DynamicObject user = Optional.ofNullable(relation.getDynamicObject("user"))
						.orElseGet(userServiceHelper::generateEmptyDynamicObject);
				DynamicObject permFile = relation.getDynamicObject("permfile");
				// Relations with no permission file are skipped entirely, so "seq" numbers only
				// the rows that are actually added.
				if (!Objects.isNull(permFile)) {
					item.set("picturefield", user.getString("picturefield"));
					item.set("membername", user.getLocaleString("name"));
					item.set("membernumber", user.getString("number"));
					item.set("isforbidden", user.getString("isforbidden"));
					item.set("userrolerelateid", relation.getLong("id"));
					item.set("permfileid", permFile.getLong("id"));
					item.set("hrbu", permFile.getLocaleString("org.name"));
					item.set("dataproperty", relation.getString("customenable"));
					item.set("scheme", relation.get("scheme"));
					item.set("createtime", relation.getDate("createtime"));
					item.set("creatorname", relation.getString("creator.name"));
					item.set("validstart", relation.getDate("validstart"));
					item.set("validend", relation.getDate("validend"));
					item.set("seq", index.getAndIncrement());
					String sourceType = relation.getString("sourcetype");
					item.set("sourcetype", sourceType);
					// Only source types "3" and "4" link to a source record (an init record or a
					// dynamic scheme); for other types "sourcebdtype" and "sourcebd" stay unset.
					if (HRStringUtils.equals(sourceType, "3")) {
						item.set("sourcebdtype", "hrcs_perminitrecord");
						item.set("sourcebd", relation.get("initrecord"));
					} else if (HRStringUtils.equals(sourceType, "4")) {
						item.set("sourcebdtype", "hrcs_dynascheme");
						item.set("sourcebd", relation.get("scheme"));
					}
					items.add(item);
				}
			}
		}
		if (!items.isEmpty()) {
			DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(MEMBERENTRY);
			dynamicObjects.clear();
			// The collection is rebuilt so that each fetched row sits at its absolute index.
			// Positions before startIndex are filled with blank rows, e.g. startIndex 20 and
			// 20 items give 20 blanks followed by rows 0 to 19 of the page.
			for (int index = 0; index < startIndex + items.size(); index++) {

				if (index < startIndex) {
					dynamicObjects.addNew();
				} else {
					dynamicObjects.add(items.get(index - startIndex));
				}
			}
			// The rebuilt collection is pushed into both the model and the entry cache; when
			// nothing was fetched, the model is left untouched.
			this.getModel().setValue(MEMBERENTRY, dynamicObjects);
			this.getModel().updateEntryCache(dynamicObjects);
		}
		return items.toArray(new DynamicObject[0]);
	}

	@Override
	protected int getRowCount() {
		LOGGER.info("start to get row count.");
		// The count uses the same filter translation as the page fetch but no sort, so the total
		// agrees with the filtered pages.
		List<QFilter> qFilters = new ArrayList<>();
		EntryQueryParam queryParam = getPageCacheQueryParam();
		if (null != queryParam) {
			translateQueryParam(queryParam);
			FilterBuilder filterBuilder = new FilterBuilder(EntityMetadataCache.getDataEntityType("hrcs_userrolerelat"),
					queryParam.buildFilterCondition());
			filterBuilder.buildFilter();
			qFilters = filterBuilder.getQFilters();
		}
		LOGGER.info("end to translate query param.");
		int count = RoleMemberAssignServiceHelper.getUserCountByRole(getRoleId(), qFilters);
		LOGGER.info("end to get row count: {}.", count);
		return count;
	}

	@Override
	protected boolean onFetchPageData(int pageIndex, int pageRows) {
		/**
		 * do nothing
		 */
		return true;
	}

	private EntryQueryParam getPageCacheQueryParam() {
		IPageCache pageCache = this.getView().getPageCache();
		String queryParamJson = pageCache.get(getPageCacheQueryParamKey());
		// Returns null when no filter or sort has been cached for this entry, and callers then
		// query with no filters.
		return queryParamJson == null ? null : SerializationUtils.fromJsonString(queryParamJson, EntryQueryParam.class);
	}

	private String getPageCacheQueryParamKey() {
		// The key is scoped by entry key, so each entry grid on the page keeps its own query
		// param.
		return "entryQueryParam." + this.getEntryKey();
	}

	private void translateQueryParam(EntryQueryParam queryParam) {
		LOGGER.info("Got original query param: {}.", queryParam);
		try {
			for (EntryFilterItemInfo item : queryParam.getFilterItems()) {
				// Only the property name is remapped; the operator and value stay as the client
				// sent them, apart from the boolean conversion below.
				String realPropName = PROP_NAME.get(item.getPropName());
				if (HRStringUtils.isNotEmpty(realPropName)) {
					item.setPropName(realPropName);
				}
				Object itemValue = item.getValue();
				// The boolean strings "true" and "false" become "1" and "0", both for a single
				// value and for each element of a list value; other values are kept as they are.
				if (itemValue instanceof String) {
					if (HRStringUtils.equals("false", (String) itemValue)) {
						item.setValue("0");
					} else if (HRStringUtils.equals("true", (String) itemValue)) {
						item.setValue("1");
					}
				} else if (itemValue instanceof List<?>) {
					item.setValue(((List<?>) itemValue).stream().map(it -> {
						if (it instanceof String) {
							if (HRStringUtils.equals("false", (String) it)) {
								return "0";
							}
							if (HRStringUtils.equals("true", (String) it)) {
								return "1";
							}
							return it;
						} else {
							return it;
						}
					})
							.collect(Collectors.toList()));
				}
			}
			for (EntrySortItemInfo item : queryParam.getSortItems()) {
				item.setSortColumnName(PROP_NAME.getOrDefault(item.getSortColumnName(), item.getSortColumnName()));
			}
		} catch (Exception exception) {
			LOGGER.info("translateQueryParam error.", exception);
		}
		LOGGER.info("Got latest query param: {}.", queryParam);
	}

	private String getRoleId() {
		String roleId = (String) this.getView().getFormShowParameter().getCustomParam("roleId");
		// When the form is opened without a "roleId" custom parameter, the fixed id below is used
		// instead.
		if (HRStringUtils.isEmpty(roleId)) {
			roleId = "1=UYGP=CQ7+O";
		}
		return roleId;
	}

}
