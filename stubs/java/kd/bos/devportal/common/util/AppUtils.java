/* Stand-in for the form platform: the tree of clouds and their apps, from the stand-in store (bos_devportal_bizcloud, bos_devportal_bizapp). */
package kd.bos.devportal.common.util;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Store;
import kd.bos.runner.Values;

public class AppUtils {
    /**
     * A root node whose children are the given clouds that hold one of the given apps, each with
     * those apps as children. A cloud node's data is "cloud", an app node's is appNodeData.
     */
    public static TreeNode getSubsysTree(String[] cloudIds, String[] appIds, String searchText, String appNodeData,
            boolean showCloud, boolean multi, boolean expand) {
        TreeNode root = new TreeNode("", "root", "root", true);
        List<DynamicObject> apps = Store.get().query("bos_devportal_bizapp", new QFilter("id", "in", Arrays.asList(appIds)));
        for (DynamicObject cloud : Store.get().query("bos_devportal_bizcloud", new QFilter("id", "in", Arrays.asList(cloudIds)))) {
            TreeNode cloudNode = new TreeNode(root.getId(), cloud.getString("id"), cloud.getString("name"), true);
            cloudNode.setData("cloud");
            for (DynamicObject app : apps) {
                if (Values.same(cloud, app.get("bizcloud"))) {
                    TreeNode appNode = new TreeNode(cloudNode.getId(), app.getString("id"), app.getString("name"));
                    appNode.setData(appNodeData);
                    cloudNode.addChild(appNode);
                }
            }
            if (cloudNode.getChildren() != null && !cloudNode.getChildren().isEmpty()) {
                root.addChild(cloudNode);
            }
        }
        return root;
    }
}
