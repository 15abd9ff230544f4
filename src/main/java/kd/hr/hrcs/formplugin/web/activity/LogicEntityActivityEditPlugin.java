/*
 * Edit page plugin that links workflow activities to a logic entity. A new record takes its bizobj
 * from the caller and has it locked, and the activity-scheme button stays hidden until a save
 * succeeds. A successful saveforlogicentity also writes one hrbm_lcactivity row per saved activity
 * id, pairing it with the logic entity id passed in the bizmodel parameter. The button opens a
 * fixed menu of the hrcs app.
 */
package kd.hr.hrcs.formplugin.web.activity;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.form.control.Button;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.util.OpenPageUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 逻辑实体与流程节点关系编辑页插件。
 */
public class LogicEntityActivityEditPlugin extends HRDataBaseEdit {

    private static final Log LOGGER = LogFactory.getLog(LogicEntityActivityEditPlugin.class);

    private static final String KEY_BTN_ACT_SCHEME = "btn_actscheme";

    /**
     * Menu id looked up in the hrcs app when the activity-scheme button is clicked.
     */
    private static final String ACTIVITY_SCHEME_MENU_ID = "1291301895784156160";

    /**
     * 注册监听器
     *
     * @param e EventObject
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button button = this.getControl(KEY_BTN_ACT_SCHEME);
        // Registering the listener is what routes this button's clicks to click below.
        button.addClickListener(this);
    }

    /**
     * 绑定数据前逻辑处理。
     *
     * @param e EventObject
     */
    @Override
    public void beforeBindData(final EventObject e) {
        super.beforeBindData(e);

        // A primary key of 0 marks data not yet saved. The caller's number parameter then fills
        // bizobj, which is disabled so it cannot be changed.
        final long activityId = (long) this.getModel().getDataEntity().getPkValue();
        if (0L == activityId) {
            // 只有新增数据才会进这里。
            this.getModel().setValue("bizobj", this.getView().getFormShowParameter().getCustomParams().get("number"));
            this.getView().setEnable(Boolean.FALSE, "bizobj");
        }

        final long id = (long) this.getModel().getDataEntity().getPkValue();
        // The scheme button is hidden for unsaved data and shown again only after a successful
        // save in afterDoOperation.
        if (0L == id) {
            this.getView().setVisible(Boolean.FALSE, KEY_BTN_ACT_SCHEME);
        }
    }

    /**
     * 操作后逻辑处理。
     *
     * @param args 操作事件入参对象
     */
    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        final String operateKey = args.getOperateKey();
        LOGGER.info("Got operation key: {}.", operateKey);

        if (HRStringUtils.equals("saveforlogicentity", operateKey)) {
            if (args.getOperationResult().isSuccess()) {
                final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrbm_lcactivity");
                // bizmodel must be a Long custom parameter; the cast throws if it is absent or of
                // another type.
                final long logicEntityId = (long) this.getView().getFormShowParameter().getCustomParams().get("bizmodel");
                // One relation row is built per successfully saved id, and all are saved in one
                // call. For example, ids 11 and 12 with logic entity 5 give rows (11,5) and
                // (12,5).
                final DynamicObject[] items = args.getOperationResult().getSuccessPkIds().stream()
                        .map(activityId -> {
                            final DynamicObject item = serviceHelper.generateEmptyDynamicObject();
                            item.set("activity", activityId);
                            item.set("logicentity", logicEntityId);
                            return item;
                        }).toArray(DynamicObject[]::new);
                serviceHelper.save(items);

                this.getView().setVisible(Boolean.TRUE, KEY_BTN_ACT_SCHEME);
                LOGGER.info("Save logicactivity success with logic entity id: {} and activity ids: {}.", logicEntityId, args.getOperationResult().getSuccessPkIds());
            } else {
                // Failures are only logged, with messages joined by a newline and semicolon, or a
                // single dash when there are none.
                LOGGER.info("Got operation error info: {}.", args.getOperationResult().getAllErrorInfo().stream()
                        .map(OperateInfo::getMessage)
                        .reduce((acc, item) -> acc + "\n;" + item)
                        .orElse("-"));
            }
        }
    }

    /**
     * 点击事件处理。
     *
     * @param evt 事件对象
     */
    @Override
    public void click(final EventObject evt) {
        super.click(evt);

        final Object element = evt.getSource();
        if (element instanceof Button) {
            if (HRStringUtils.equals(KEY_BTN_ACT_SCHEME, ((Button) element).getKey())) {
                // Both the app and the menu must resolve; otherwise the click only logs and
                // nothing opens.
                final AppInfo appInfo = AppMetadataCache.getAppInfoByNumber("hrcs");
                final AppMenuInfo appMenuInfo = AppMetadataCache.getAppMenuInfoByAppNumAndMenuId("hrcs", ACTIVITY_SCHEME_MENU_ID);
                if (Objects.nonNull(appInfo) && Objects.nonNull(appMenuInfo)) {
                    OpenPageUtils.openMenu(this.getView(), appMenuInfo.getId(), appInfo.getId());
                } else {
                    LOGGER.info("Can not find menu with id: {} and appNum: hrcs", ACTIVITY_SCHEME_MENU_ID);
                }
            }
        }
    }

}
