/* Stand-in for the form platform: the base of grids, with the client state the user changes (page, selection). */
package kd.bos.form.control;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;

public class AbstractGrid extends Container {
    private final GridState entryState = new GridState();

    public GridState getEntryState() {
        return entryState;
    }

    /** The page the user is on (counted from 1), its size, the selected rows and the focused row. */
    public static class GridState {
        private int currentPageIndex = 1;
        private int pageRows = 20;
        private int[] selRows = new int[0];
        private int focusRow = -1;

        public int getCurrentPageIndex() {
            return currentPageIndex;
        }

        public void setCurrentPageIndex(int currentPageIndex) {
            this.currentPageIndex = currentPageIndex;
        }

        public int getPageRows() {
            return pageRows;
        }

        public void setPageRows(int pageRows) {
            this.pageRows = pageRows;
        }

        public int[] getSelRows() {
            return selRows;
        }

        public void setSelRows(int[] selRows, int focusRow) {
            this.selRows = selRows;
            this.focusRow = focusRow;
        }

        public int getFocusRow() {
            return focusRow;
        }

        /** The state as the client posts it. */
        public Map<String, Object> getState() {
            Map<String, Object> state = new LinkedHashMap<>();
            state.put("pageIndex", currentPageIndex);
            state.put("pageRows", pageRows);
            state.put("selRows", selRows);
            state.put("focusRow", focusRow);
            return state;
        }

        /** Restores a state that getState gave. */
        public void setState(Map<String, Object> state) {
            currentPageIndex = ((Number) state.get("pageIndex")).intValue();
            pageRows = ((Number) state.get("pageRows")).intValue();
            focusRow = ((Number) state.get("focusRow")).intValue();
            List<?> rows = (List<?>) state.get("selRows");
            selRows = rows.stream().mapToInt(r -> ((Number) r).intValue()).toArray();
        }
    }
}
