/* Stand-in for the form platform: the base of list form plug-ins. */
package kd.bos.list.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractListPlugin extends AbstractFormPlugin {
}
