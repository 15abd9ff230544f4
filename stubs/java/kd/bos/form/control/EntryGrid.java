/*
 * Stand-in for the form platform: the grid of an entry. The runner's "row" step selects rows and
 * "page" turns pages, "filter" and "sort" set the server-side filter and sort. When the form binds its data and on updateView, a grid shows its rows; a
 * paged grid (isNeedPaged) shows the rows of its current page, which it fetches first.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.entryfilter.EntryFilterItemInfo;
import kd.bos.entity.property.entryfilter.EntryQueryParam;
import kd.bos.entity.property.entryfilter.EntrySortItemInfo;
import kd.bos.form.BindingContext;
import kd.bos.form.control.events.HyperLinkClickEvent;
import kd.bos.form.control.events.HyperLinkClickListener;
import kd.bos.form.control.events.PackageDataEvent;
import kd.bos.form.control.events.PackageDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.runner.FormView;
import kd.bos.runner.Log;

public class EntryGrid extends AbstractGrid {
    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperLinkClickListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private String entryKey;
    private IDataModel model;

    public String getEntryKey() {
        return entryKey == null ? key : entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    @Override
    public IDataModel getModel() {
        return model == null ? super.getModel() : model;
    }

    public int[] getSelectRows() {
        return getEntryState().getSelRows();
    }

    /** Rows are selected (by the user or a plug-in); the last one gets the focus, becomes the entry's current row and is clicked. */
    public void selectRows(int... rows) {
        int focus = rows.length == 0 ? -1 : rows[rows.length - 1];
        getEntryState().setSelRows(rows, focus);
        if (focus >= 0) {
            getModel().setEntryCurrentRowIndex(getEntryKey(), focus);
        }
        log("selected rows " + Arrays.toString(rows));
        if (focus >= 0) {
            RowClickEvent e = new RowClickEvent(this, focus);
            new ArrayList<>(rowClickListeners).forEach(l -> l.entryRowClick(e));
        }
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    /** Selects rows and focuses one of them. */
    public void selectRows(int[] rows, int focusRow) {
        getEntryState().setSelRows(rows, focusRow);
        log("selected rows " + Arrays.toString(rows));
    }

    public void addPackageDataListener(PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkClickListeners.add(listener);
    }

    /** The user clicks the hyperlink cell of a field in a row. */
    public void hyperLinkClick(String fieldName, int row) {
        HyperLinkClickEvent e = new HyperLinkClickEvent(this, fieldName, row);
        new ArrayList<>(hyperLinkClickListeners).forEach(l -> l.hyperLinkClick(e));
    }

    /** The user turns to a page, and may change the page size. */
    public void gotoPage(int pageIndex, int pageRows) {
        getEntryState().setCurrentPageIndex(pageIndex);
        if (pageRows > 0) {
            getEntryState().setPageRows(pageRows);
        }
        bindData(new BindingContext(getModel().getDataEntity()));
    }

    /** The user filters a column of a grid that filters on the server; the grid shows its first page. */
    public void filter(String column, String compareType, Object value) {
        EntryQueryParam param = getQueryParam();
        param.getFilterItems().removeIf(item -> column.equals(item.getPropName()));
        EntryFilterItemInfo item = new EntryFilterItemInfo();
        item.setPropName(column);
        item.setCompareType(compareType);
        item.setValue(value);
        param.getFilterItems().add(item);
        requery(param);
    }

    /** The user sorts a column of a grid that sorts on the server (1 ascending, 2 descending, 0 none); the grid shows its first page. */
    public void sort(String column, int sortStyle) {
        EntryQueryParam param = getQueryParam();
        param.getSortItems().removeIf(item -> column.equals(item.getSortColumnName()));
        EntrySortItemInfo item = new EntrySortItemInfo();
        item.setSortColumnName(column);
        item.setSortStyle(sortStyle);
        param.getSortItems().add(item);
        requery(param);
    }

    /** The filters and sorts the user set, kept in the page cache as the host keeps them. */
    private EntryQueryParam getQueryParam() {
        String cached = view.getPageCache().get("entryQueryParam." + getEntryKey());
        return cached == null ? new EntryQueryParam() : JSON.parseObject(cached, EntryQueryParam.class);
    }

    private void requery(EntryQueryParam param) {
        view.getPageCache().put("entryQueryParam." + getEntryKey(), JSON.toJSONString(param));
        gotoPage(1, 0);
    }

    /** A plug-in sets a property of a column (header, tips, visible ...). */
    public void setColumnProperty(String columnKey, String property, Object value) {
        log("column " + columnKey + " " + property + " " + Log.json(value));
    }

    public boolean isNeedPaged() {
        return false;
    }

    /** Binds the grid to the data: a paged grid fetches and shows its current page. */
    public void bindData(BindingContext bctx) {
        if (isNeedPaged()) {
            bindPageData(bctx);
        } else {
            showOperationColumns();
        }
    }

    /**
     * Shows each row, with the visible items of the entry's operation columns, which the form's
     * metadata declares as "operationColumns": {"column": {"item": visible by default}}; the
     * package data listeners may change an item's visibility.
     */
    private void showOperationColumns() {
        JSONObject entries = ((FormView) view).getMeta().getJSONObject("entries");
        JSONObject entry = entries == null ? null : entries.getJSONObject(getEntryKey());
        JSONObject columns = entry == null || entry.getJSONObject("operationColumns") == null ? new JSONObject()
                : entry.getJSONObject("operationColumns");
        DynamicObjectCollection rows = getModel().getEntryEntity(getEntryKey());
        for (int i = 0; i < rows.size(); i++) {
            StringBuilder shown = new StringBuilder("row " + i + " " + Log.json(shown(rows.get(i))));
            for (String columnKey : columns.keySet()) {
                OperationColumn column = new OperationColumn();
                column.setKey(columnKey);
                column.setView(view);
                List<OperationColItem> items = new ArrayList<>();
                columns.getJSONObject(columnKey).forEach((item, visible) -> items.add(new OperationColItem(item, (Boolean) visible)));
                PackageDataEvent e = new PackageDataEvent(column, rows.get(i), items);
                packageDataListeners.forEach(l -> l.packageData(e));
                shown.append(' ').append(columnKey).append(' ').append(items.stream().filter(OperationColItem::isVisible)
                        .map(OperationColItem::getOperationKey).collect(Collectors.toList()));
            }
            log(shown.toString());
        }
    }

    protected void bindPageData(BindingContext bctx) {
        GridState state = getEntryState();
        int count = getRowCount();
        int pages = Math.max(1, (count + state.getPageRows() - 1) / state.getPageRows());
        state.setCurrentPageIndex(Math.min(Math.max(1, state.getCurrentPageIndex()), pages));
        int start = (state.getCurrentPageIndex() - 1) * state.getPageRows();
        int end = Math.min(start + state.getPageRows(), count);
        onFetchPageData(state.getCurrentPageIndex(), state.getPageRows());
        DynamicObject[] rows = getEntryDataEntities(start, end);
        log("page " + state.getCurrentPageIndex() + "/" + pages + " of " + count + " rows: "
                + Log.json(Arrays.stream(rows).map(EntryGrid::shown).collect(Collectors.toList())));
    }

    /** The rows from startIndex to endIndex (exclusive) of the entry. */
    protected DynamicObject[] getEntryDataEntities(int startIndex, int endIndex) {
        DynamicObjectCollection rows = getModel().getEntryEntity(getEntryKey());
        return rows.subList(startIndex, endIndex).toArray(new DynamicObject[0]);
    }

    protected int getRowCount() {
        return getModel().getEntryRowCount(getEntryKey());
    }

    /** A paged grid's hook before its page is fetched; true when the plug-in fetched it itself. */
    protected boolean onFetchPageData(int pageIndex, int pageRows) {
        return false;
    }

    private static Map<String, Object> shown(DynamicObject row) {
        Map<String, Object> values = new LinkedHashMap<>();
        row.values().forEach((k, v) -> {
            if (v != null && !(v instanceof List)) {
                values.put(k, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
        });
        return values;
    }
}
