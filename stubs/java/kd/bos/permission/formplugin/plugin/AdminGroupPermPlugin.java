/* Stand-in for the form platform: the platform's own admin group permission plug-in, named here only as a log category. */
package kd.bos.permission.formplugin.plugin;

public class AdminGroupPermPlugin {
}
