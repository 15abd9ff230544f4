/* Stand-in for the form platform: a tab container, as the plug-ins name it. */
package kd.bos.form.container;

public class Tab extends kd.bos.form.control.Tab {
}
