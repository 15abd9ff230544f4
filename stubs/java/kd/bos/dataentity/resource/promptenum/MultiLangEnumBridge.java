/* Stand-in for the form platform: a multi-language text given by its default text and resource id. */
package kd.bos.dataentity.resource.promptenum;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge {
    private final String description;
    private final String resourceID;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    public String loadKDString() {
        return ResManager.loadKDString(description, resourceID, systemType);
    }
}
