/* Stand-in for the HR base platform: a tree list filtered by cloud and app: the list fields that hold them. */
package kd.hr.hbp.formplugin.web.template;

public interface IHRF7TreeFilter {
    String getBizAppId();

    String getCloudId();
}
