/* Stand-in for the form platform: the base of list form plug-ins. */
package kd.bos.list.plugin;

import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractListPlugin extends AbstractFormPlugin {
    /** The list is about to fetch its rows: a plug-in may add filters. */
    public void setFilter(SetFilterEvent e) {
    }

    /** The user clicked a hyperlink cell of the list. */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    /** The list's filter panel is being set up, before the rows are fetched. */
    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    /** The picker of a filter panel field is about to open. */
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }
}
