/* Stand-in for the form platform: what a control binds to. */
package kd.bos.form;

import kd.bos.dataentity.entity.DynamicObject;

public class BindingContext {
    private final DynamicObject dataEntity;

    public BindingContext(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }
}
