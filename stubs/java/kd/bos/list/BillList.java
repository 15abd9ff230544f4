/*
 * Stand-in for the form platform: the list control of a list form, listing the stored rows of the
 * form's entity that pass the filters the list was opened with, its own and the plug-ins'
 * (setFilter), and keeping the rows the user selects (the runner's "row" step).
 */
package kd.bos.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.FormView;
import kd.bos.runner.Log;
import kd.bos.runner.Store;

public class BillList extends Control {
    private final ListFilterParameter filterParameter = new ListFilterParameter();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final List<DynamicObject> shownRows = new ArrayList<>();
    private int focusRow = -1;

    public ListFilterParameter getFilterParameter() {
        return filterParameter;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** The focused row, or null. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return focusRow < 0 ? null : selectedRow(focusRow);
    }

    /** The stored rows of the list's entity that pass its filters and the plug-ins' setFilter. */
    public List<DynamicObject> rows() {
        List<QFilter> filters = new ArrayList<>(filterParameter.getQFilters());
        if (filterParameter.getFilter() != null) {
            filters.add(filterParameter.getFilter());
        }
        if (view.getFormShowParameter() instanceof ListShowParameter) {
            ListFilterParameter opened = ((ListShowParameter) view.getFormShowParameter()).getListFilterParameter();
            filters.addAll(opened.getQFilters());
            filters.add(opened.getFilter());
        }
        SetFilterEvent e = new SetFilterEvent(this);
        for (IFormPlugin p : new ArrayList<>(((FormView) view).getPlugins())) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(e);
            }
        }
        filters.addAll(e.getCustomQFilters());
        return Store.get().query(view.getEntityId(), filters.toArray(new QFilter[0]));
    }

    /** Fetches the rows again and shows them, with the columns the list's metadata names. */
    public void refresh() {
        shownRows.clear();
        shownRows.addAll(rows());
        List<Object> ids = new ArrayList<>();
        shownRows.forEach(r -> ids.add(r.getPkValue()));
        log("refresh: rows " + ids);
        JSONArray columns = ((FormView) view).getMeta().getJSONArray("columns");
        for (int i = 0; columns != null && i < shownRows.size(); i++) {
            Map<String, Object> shown = new LinkedHashMap<>();
            for (Object column : columns) {
                Object v = shownRows.get(i).get((String) column);
                shown.put((String) column, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
            log("row " + i + " " + Log.json(shown));
        }
    }

    /** The user selects rows of those shown; the last one gets the focus. */
    public void selectRows(int... rows) {
        selectedRows.clear();
        for (int i : rows) {
            selectedRows.add(selectedRow(i));
        }
        focusRow = rows.length == 0 ? -1 : rows[rows.length - 1];
        log("selected rows " + Arrays.toString(rows));
    }

    /** The user clicks the hyperlink of a field in a shown row: the row gets the focus, then the list plug-ins hear it. */
    public void hyperLinkClick(String fieldName, int row) {
        selectRows(row);
        HyperLinkClickArgs e = new HyperLinkClickArgs(this, fieldName, row);
        for (IFormPlugin p : new ArrayList<>(((FormView) view).getPlugins())) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).billListHyperLinkClick(e);
            }
        }
    }

    public void clearSelection() {
        selectedRows.clear();
        focusRow = -1;
        log("clearSelection");
    }

    private ListSelectedRow selectedRow(int i) {
        DynamicObject row = shownRows.get(i);
        ListSelectedRow selected = new ListSelectedRow(row.getPkValue());
        selected.setNumber(row.getString("number"));
        selected.setName(row.getString("name"));
        return selected;
    }
}
