/*
 * Form plugin for a message subscription record. The user picks a message publisher and a consumer
 * app, and the plugin copies the publisher's header fields, read-only labels and API entry rows
 * into the subscription model. beforeBindData and afterCreateNewData seed the model from the show
 * parameter, and propertyChanged keeps dependent fields in step when the publisher, the number or
 * the consumer app changes. beforeF7Select narrows the publisher and consumer-app pickers through
 * the subscriber-domain links read from t_hrcs_subbsifield. Operation hooks switch the toolbar
 * between a view button set and an edit button set, gate statusconvert on the publisher's
 * issubscribe value with a confirm round trip, and flip apisubstatus on the selected API rows
 * before apisub and apisubcancel run.
 */
package kd.hr.hrcs.formplugin.web.msgcenter;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.application.impl.common.HRLongValueParseService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.HRMsgBaseConstants;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.servicehelper.MsgCenterServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * The plugin class of message subscription detail pages.
 */
public class MsgSubEdit extends HRDataBaseEdit implements BeforeF7SelectListener, HRMsgBaseConstants {

    /**
     * Entity key of the app-to-business-type mapping. It is queried when the consumer app changes,
     * to fill subscribebd, and when the consumer-app picker opens, to turn domain ids back into
     * app ids.
     */
    private static final String HBSS_APPBUSINESSTYPE = "hbss_appbusinesstype";
    /** Button key */
    private static final String BAR_CANCEL_SUB = "bar_cancelsub";
    /**
     * Toolbar keys. setViewButtonStatus and modifyDo show and hide these as two complementary
     * sets, so a button added here has to be handled in both places to keep the sets consistent.
     */
    private static final String BAR_MODIFY = "bar_modify";
    private static final String BAR_SAVE = "bar_save";
    private static final String BAR_SUB_LOG = "bar_sublog";
    private static final String BAR_API_SUB = "bar_apisub";
    private static final String BAR_API_CANCEL_SUB = "bar_apicancelsub";

    /** Field mark */
    private static final String PUB_STATUS = "pubstatus";
    /**
     * Combo field copied from the publisher. beforeDoOperation refuses statusconvert when it is
     * "1" and asks for confirmation when it is "3".
     */
    private static final String IS_SUBSCRIBE = "issubscribe";

    /** Operate key of changing the status to cancelled */
    private static final String STATUS_CONVERT = "statusconvert";
    /** Confirm whether to continue after "cancel" is clicked */
    private static final String AFTER_CONFIRM = "afterconfirm";
    /**
     * Subscriber domain basedata field. It is filled from the consumer app's business type and
     * then used to filter the publisher picker.
     */
    private static final String SUBSCRIBE_BD = "subscribebd";
    private static final String CONSUMER_CLOUD = "consumercloud";
    private static final String CONSUMER_APP = "consumerapp";
    /**
     * Shared helper on the dev-portal app entity, used to find apps whose masterid is in a given
     * set of app ids. Because it is static final, one instance serves every plugin instance.
     */
    private static final HRBaseServiceHelper APP_HELPER = new HRBaseServiceHelper("bos_devportal_bizapp");

    /**
     * Registers this plugin as the F7 listener for both pickers, so beforeF7Select can route by
     * field key. Other basedata fields keep their default lookups.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // The cast assumes the control at this key is a BasedataEdit; any other control type fails
        // with ClassCastException during listener registration.
        BasedataEdit consumerApp = (BasedataEdit)this.getControl(CONSUMER_APP);
        consumerApp.addBeforeF7SelectListener(this);

        //Filter data in the form of F7.
        BasedataEdit msgPublisher = (BasedataEdit)this.getControl("msgpublisher");
        msgPublisher.addBeforeF7SelectListener(this);
    }

    /**
     * Seeds the model before the view binds. With a pkId (an existing subscription) it switches to
     * the view buttons and refills the publisher fields from the stored publisher. Without one it
     * shows Save and presets the publisher and consumer app from the custom params "id" and
     * "appId". Any other show parameter type only shows Save.
     */
    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        IDataModel model = this.getModel();
        Object objParameter = this.getView().getFormShowParameter();
        // Control display of buttons according to how the page was opened.
        if (objParameter instanceof BaseShowParameter) {
            BaseShowParameter baseShowParameter = (BaseShowParameter)this.getView().getFormShowParameter();
            if (baseShowParameter.getPkId() != null) {
                setViewButtonStatus();
                //BaseShowParameter open according to the primary key.
                HRBaseServiceHelper subHelper = new HRBaseServiceHelper("hrcs_msgsubscriber");
                // Reads only the publisher id and modifytime of the stored subscription. The pkId
                // is turned into text and back into a Long, so both Long and String keys are
                // accepted.
                DynamicObject subDy = subHelper.queryOriginalOne("msgpublisher.id,modifytime",
                    Long.valueOf(String.valueOf(baseShowParameter.getPkId())));
                long id = subDy.getLong("msgpublisher.id");
                DynamicObject dy = MsgCenterServiceHelper.getPubDyById(id);
                // When the publisher no longer resolves, setMsgModel is skipped, so neither the
                // mirrored fields nor the labels are refreshed.
                if (dy == null) {
                    return;
                }
                model.setValue("msgpublisher", subDy.getLong("msgpublisher.id"));
                setMsgModel(model, dy);
            } else {
                //baseShowParameter open according to core parameters.
                this.getView().setVisible(Boolean.TRUE, BAR_SAVE);
                // Preset the publisher passed as custom parameter "id".
                String strId = (String)baseShowParameter.getCustomParam("id");
                // Only a non-empty "id" of a publisher that still exists presets the publisher.
                if (StringUtils.isNotEmpty(strId)) {
                    Long id = HRLongValueParseService.getInstance().parseLong(strId);
                    DynamicObject dy = MsgCenterServiceHelper.getPubDyById(id);
                    if (dy != null) {
                        this.getModel().setValue("msgpublisher", id);
                        setMsgModel(model, dy);
                    }
                }
                // appId is passed to the consumerapp field as a string key, without parsing.
                String strAppId = (String)baseShowParameter.getCustomParam("appId");
                if (StringUtils.isNotEmpty(strAppId)) {
                    this.getModel().setValue(CONSUMER_APP, strAppId);
                }
            }
        } else {
            // A non-BaseShowParameter opening gets only the Save button; no fields are preset.
            this.getView().setVisible(Boolean.TRUE, BAR_SAVE);
        }
    }

    /**
     * Refreshes everything derived from msgpublisher after it changes. With a publisher set it
     * reloads the data from the database. When the publisher is cleared it blanks every mirrored
     * header field, drops all API rows and redraws the view. The writes are wrapped in
     * beginInit/endInit, so they are applied as a data load rather than as user edits.
     */
    private void setModelValue(IDataModel model) {
        if (model.getValue("msgpublisher") != null) {
            doSetModelValue(model);
        } else {
            model.beginInit();

            model.setValue("name", "");
            model.setValue("msgcode", "");
            model.setValue("msgdomain", "");
            model.setValue("msgactiontype", "");
            model.setValue("pubdate", "");
            model.setValue("msgprobo", "");
            model.setValue("msgtag", "");
            model.setValue("puber", "");
            model.setValue("msgdescription", "");
            model.setValue("actioncloud", "");
            model.setValue("actionapp", "");
            model.setValue("issyspreset1", "");
            model.setValue(PUB_STATUS, "");

            // Rows are deleted only when some exist, so an empty grid is left untouched.
            DynamicObjectCollection listDys = model.getEntryEntity("apientryentity");
            if (listDys != null && listDys.size() > 0) {
                model.deleteEntryData("apientryentity");
            }
            model.getDataEntity(true);
            model.endInit();
            this.getView().updateView();
        }
    }

    /**
     * Loads the full publisher record by the id of the selected msgpublisher and rebuilds the API
     * grid from it. Only publisher API rows whose apipubstatus equals "P" are copied, packed from
     * row 0 upward. For example, source rows [P, X, P] give two grid rows at indexes 0 and 1.
     */
    private void doSetModelValue(IDataModel model) {
        model.beginInit();

        DynamicObject msgPublisherDy = (DynamicObject)model.getValue("msgpublisher");
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_msgpublisher");
        // queryOne loads the whole publisher, including the apientryentity collection that the
        // loop below iterates.
        DynamicObject dy = helper.queryOne(msgPublisherDy.get("id"));

        setMsgModel(model, dy);

        DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection)dy.get("apientryentity");

        DynamicObjectCollection listDys = model.getEntryEntity("apientryentity");
        if (listDys != null && listDys.size() > 0) {
            model.deleteEntryData("apientryentity");
        }
        model.getDataEntity(true);

        // row counts only the copied rows, so skipped source rows leave no gaps in the grid.
        int row = 0;
        for (DynamicObject apiEntityDy : dynamicObjectCollection) {
            if (StringUtils.equals(apiEntityDy.getString("apipubstatus"), "P")) {
                setAPIModel(model, row, apiEntityDy, dy);
                row++;
            }
        }
        model.endInit();
        this.getView().updateView();
    }

    /**
     * Inserts a grid row at row and copies one publisher API entry into it. Every new row starts
     * with apisubstatus "0". apipuberdate takes the publisher header's publishdate, not a value
     * from the entry. pubapi keeps the source entry id so the row can be traced back to it.
     */
    private void setAPIModel(IDataModel model, int row, DynamicObject apiEntityDy, DynamicObject dy) {
        model.insertEntryRow("apientryentity", row);
        model.setValue("apisource", apiEntityDy.get("apisource.id"), row);
        model.setValue("issysset", apiEntityDy.get("issysset"), row);
        model.setValue("apipuberdate", dy.get("publishdate"), row);
        model.setValue("apisubstatus", "0", row);
        model.setValue("apienable", apiEntityDy.get("apienable"), row);
        model.setValue("apinumber", apiEntityDy.get("apinumber"), row);
        model.setValue("apiname", apiEntityDy.get("apiname"), row);
        model.setValue("apidescription", apiEntityDy.get("apidescription"), row);
        model.setValue("pubapi", apiEntityDy.get("id"), row);

        model.setValue("apiservice", apiEntityDy.get("apiservice"), row);
        model.setValue("apimethod", apiEntityDy.get("apimethod"), row);
        model.setValue("apipubcloud", apiEntityDy.get("apipubcloud"), row);
        model.setValue("apipubapp", apiEntityDy.get("apipubapp"), row);
        model.setValue("params", apiEntityDy.get("params"), row);
        model.setValue("inputparam", apiEntityDy.get("inputparam"), row);
        model.setValue("outputtype", apiEntityDy.get("outputtype"), row);
        model.setValue("outputparam", apiEntityDy.get("outputparam"), row);
        model.setValue("apitype", apiEntityDy.get("apitype"), row);
    }

    /**
     * Copies the publisher header into the model, using .id paths for basedata fields so the model
     * resolves them by primary key, then refreshes the read-only labels. dy must be non-null,
     * because every field read dereferences it.
     */
    private void setMsgModel(IDataModel model, DynamicObject dy) {

        model.setValue("msgcode", dy.get("number"));
        model.setValue("msgdomain", dy.get("publishbd.id"));
        model.setValue("msgactiontype", dy.get("actiontype.id"));
        model.setValue("action", dy.get("action.id"));
        model.setValue("pubdate", dy.get("publishdate"));
        model.setValue("msgprobo", dy.get("msgprobo"));
        model.setValue("msgtag", dy.get("msgtag"));
        model.setValue("puber", dy.get("puber.id"));
        model.setValue(IS_SUBSCRIBE, dy.get("issubscribe"));
        model.setValue("msgdescription", dy.get("description"));
        model.setValue("actioncloud", dy.get("actioncloud.id"));
        model.setValue("actionapp", dy.get("actionapp.id"));
        model.setValue("issyspreset1", dy.get("issyspreset"));
        model.setValue("name", dy.get("name"));
        model.setValue(PUB_STATUS, dy.get(PUB_STATUS));

        // Labels are set after all fields are written, because setLabels reads several basedata
        // and multilingual values back from the model.
        setLabels(model, dy);
    }

    /**
     * Method to set label values.
     */
    private void setLabels(IDataModel model, DynamicObject dy) {
        Label labelmsgcode = (Label)this.getView().getControl("labelmsgcode");
        labelmsgcode.setText(dy.getString("number"));

        // The publisher name comes from the model's msgpublisher, not from dy, so it is blank
        // whenever the model has no publisher, even if dy is present.
        DynamicObject dyMsgpublisher = (DynamicObject)model.getValue("msgpublisher");
        Label labelmsgname = (Label)this.getView().getControl("labelmsgname");
        if (dyMsgpublisher != null) {
            labelmsgname.setText(dyMsgpublisher.getString("name"));
        } else {
            labelmsgname.setText("");
        }

        DynamicObject dyactioncloud = (DynamicObject)model.getValue("actioncloud");
        Label labelactioncloud = (Label)this.getView().getControl("labelactioncloud");
        if (dyactioncloud != null) {
            labelactioncloud.setText(dyactioncloud.getString("name"));
        } else {
            labelactioncloud.setText("");
        }

        DynamicObject dyactionapp = (DynamicObject)model.getValue("actionapp");
        Label labelactionapp = (Label)this.getView().getControl("labelactionapp");
        if (dyactionapp != null) {
            labelactionapp.setText(dyactionapp.getString("name"));
        } else {
            labelactionapp.setText("");
        }

        DynamicObject dymsgdomain = (DynamicObject)model.getValue("msgdomain");
        Label labelmsgdomain = (Label)this.getView().getControl("labelmsgdomain");
        if (dymsgdomain != null) {
            labelmsgdomain.setText(dymsgdomain.getString("name"));
        } else {
            labelmsgdomain.setText("");
        }

        DynamicObject dymsgactiontype = (DynamicObject)model.getValue("msgactiontype");
        Label labelmsgactiontype = (Label)this.getView().getControl("labelmsgactiontype");
        if (dymsgactiontype != null) {
            labelmsgactiontype.setText(dymsgactiontype.getString("name"));
        } else {
            labelmsgactiontype.setText("");
        }
        DynamicObject dyaction = (DynamicObject)model.getValue("action");
        Label labelaction = (Label)this.getView().getControl("labelaction");
        if (dyaction != null) {
            labelaction.setText(dyaction.getString("name"));
        } else {
            labelaction.setText("");
        }

        // msgtag and msgdescription are multilingual; getLocaleValue picks the text for the
        // current language.
        OrmLocaleValue ormMsgTag = (OrmLocaleValue)model.getValue("msgtag");
        Label labelmsgtag = (Label)this.getView().getControl("labelmsgtag");
        if (ormMsgTag != null) {
            labelmsgtag.setText(ormMsgTag.getLocaleValue());
        } else {
            labelmsgtag.setText("");
        }
        Label labelissyspreset1 = (Label)this.getView().getControl("labelissyspreset1");
        // The raw boolean text is replaced right below by a localized yes or no string, so only
        // the second setText is visible.
        labelissyspreset1.setText(dy.getString("issyspreset"));
        if (dy.getBoolean("issyspreset")) {
            labelissyspreset1.setText(ResManager.loadKDString("是", "MsgSubEdit_10", "hrmp-hrcs-formplugin", new Object[0]));
        } else {
            labelissyspreset1.setText(ResManager.loadKDString("否", "MsgSubEdit_11", "hrmp-hrcs-formplugin", new Object[0]));
        }

        Label labelpuber = (Label)this.getView().getControl("labelpuber");
        labelpuber.setText(dy.getString("puber.name"));

        Label labelpubdate = (Label)this.getView().getControl("labelpubdate");
        Date publishDate = dy.getDate("publishdate");
        // With no publish date the label is not touched and keeps whatever text it showed before.
        if (publishDate != null) {
            labelpubdate.setText(HRDateTimeUtils.format(publishDate, "yyyy-MM-dd"));
        }

        Label labelpubstatus = (Label)this.getView().getControl("labelpubstatus");
        // Combo fields show the localized name of the matching item instead of the stored code,
        // via getCombValue.
        labelpubstatus.setText(getCombValue(dy, PUB_STATUS));

        Label labelissubscribe = (Label)this.getView().getControl("labelissubscribe");
        labelissubscribe.setText(getCombValue(dy, IS_SUBSCRIBE));

        OrmLocaleValue localeValueMsgdescription = (OrmLocaleValue)model.getValue("msgdescription");
        Label labelmsgdescription = (Label)this.getView().getControl("labelmsgdescription");
        if (localeValueMsgdescription != null) {
            labelmsgdescription.setText(localeValueMsgdescription.getLocaleValue());
        } else {
            labelmsgdescription.setText("");
        }
    }

    /**
     * Turns a stored combo code into the display name of the matching combo item from dy's entity
     * type. An empty value, no combo items or no matching item all return "". For example, a
     * stored "3" with items ["1", "3"] returns the name of the second item. The property must be a
     * ComboProp, or the cast fails.
     */
    private String getCombValue(DynamicObject dy, String name) {
        String value = dy.getString(name);
        if (HRStringUtils.isEmpty(value)) {
            return "";
        }

        MainEntityType dataEntityType = (MainEntityType)dy.getDataEntityType();
        ComboProp property = (ComboProp)dataEntityType.getProperty(name);
        List<ValueMapItem> comboItems = property.getComboItems();
        if (CollectionUtils.isEmpty(comboItems)) {
            return "";
        }

        for (ValueMapItem valueMapItem : comboItems) {
            if (value.equals(valueMapItem.getValue())) {
                return valueMapItem.getName().getLocaleValue();
            }
        }

        return "";
    }

    /**
     * After binding, marks the model as unchanged so values written during beforeBindData do not
     * count as user edits. It then applies the bill status from the show parameter and hides
     * Modify for preset records.
     */
    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        this.getModel().setDataChanged(false);
        setViewStatus();
        DynamicObject dynamicObject = this.getModel().getDataEntity();
		// issyspreset is read from the subscription's own data entity, not from the issyspreset1
		// copy taken from the publisher.
		boolean issyspreset = dynamicObject.getBoolean("issyspreset");
		if (issyspreset) {
            this.getView().setVisible(false, new String[] {BAR_MODIFY});
        }
    }

    /**
     * Only VIEW and EDIT are mapped to a bill status; any other status leaves the bill status as
     * it was. The cast assumes the view is a BillView.
     */
    private void setViewStatus() {
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.VIEW.equals(operationStatus)) {
            BillView billView = (BillView)this.getView();
            billView.setBillStatus(BillOperationStatus.VIEW);
        } else if (OperationStatus.EDIT.equals(operationStatus)) {
            BillView billView = (BillView)this.getView();
            billView.setBillStatus(BillOperationStatus.EDIT);
        }
    }

    /**
     * For a new subscription: copies number into msgsubno and defaults suber to the current user.
     * When the opener passed primaryKeyValue, it locks the publisher field and copies the
     * publisher header and its API rows into the model.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = this.getModel();
        model.setValue("msgsubno", model.getValue("number"));
        // Custom parameters passed by the opening page
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        // Subscribed objects default to logged in users
        model.setValue("suber", RequestContext.get().getCurrUserId());
        Long primaryKeyValue;
        if (params.get("primaryKeyValue") != null) {
            // primaryKeyValue may be a Long or a String, since toString and Long.valueOf accept
            // both. Non-numeric text throws NumberFormatException.
            primaryKeyValue = Long.valueOf(params.get("primaryKeyValue").toString());
            Control control = getView().getControl("msgpublisher");
            // The field is locked before the lookup, so the publisher field stays disabled even
            // when the id resolves to no publisher.
            control.getView().setEnable(Boolean.FALSE, "msgpublisher");
            DynamicObject dy = MsgCenterServiceHelper.getPubDyById(primaryKeyValue);
            if (dy == null) {
                return;
            }
            // Set as a data load, so propertyChanged does not copy the publisher a first time.
            model.beginInit();
            model.setValue("msgpublisher", primaryKeyValue);
            model.endInit();
            setMsgModel(model, dy);
            DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection)dy.get("apientryentity");
            int row = 0;
            // Uses the same "P" filter as doSetModelValue. Unlike that method, it does not clear
            // the grid, which is still empty: the record was just created and the publisher was
            // set inside beginInit/endInit.
            for (DynamicObject apiEntityDy : dynamicObjectCollection) {
                if (StringUtils.equals(apiEntityDy.getString("apipubstatus"), "P")) {
                    setAPIModel(model, row, apiEntityDy, dy);
                    row++;
                }
            }
        }
    }

    /**
     * Routes successful results to the toolbar updaters by operation key; other keys change
     * nothing.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult opResult = afterDoOperationEventArgs.getOperationResult();

        switch (afterDoOperationEventArgs.getOperateKey()) {
            case "save":
                saveDo(opResult);
                break;
            case STATUS_CONVERT:
                cancelDo(opResult);
                break;
            case "modify":
                modifyDo(opResult);
                break;
            default:
                break;
        }

    }

    /**
     * After a successful modify, switches to the edit button set: Modify hidden, Save and both API
     * buttons shown, form status EDIT. It is the reverse of setViewButtonStatus, except that
     * Cancel Subscription is left as it was.
     */
    private void modifyDo(OperationResult opResult) {
        if (opResult != null && opResult.isSuccess()) {
            this.getView().setVisible(Boolean.FALSE, BAR_MODIFY);
            this.getView().setVisible(Boolean.TRUE, BAR_SAVE);
            this.getView().setVisible(Boolean.TRUE, BAR_API_SUB);
            this.getView().setVisible(Boolean.TRUE, BAR_API_CANCEL_SUB);
            this.getView().setStatus(OperationStatus.EDIT);
        }
    }

    /**
     * After a successful status convert, hides Cancel Subscription, Modify and Save and leaves the
     * API buttons as they were. The record can then no longer be modified or saved from this
     * form's toolbar.
     */
    private void cancelDo(OperationResult opResult) {
        if (opResult != null && opResult.isSuccess()) {
            this.getView().setVisible(Boolean.FALSE, BAR_CANCEL_SUB);
            this.getView().setVisible(Boolean.FALSE, BAR_MODIFY);
            this.getView().setVisible(Boolean.FALSE, BAR_SAVE);
        }
    }

    /**
     * A successful save returns the form to the view button set and VIEW status.
     */
    private void saveDo(OperationResult opResult) {
        if (opResult != null && opResult.isSuccess()) {
            setViewButtonStatus();
        }
    }

    /**
     * Runs checks that can cancel an operation before it executes. apisub and apisubcancel update
     * the selected API rows first. statusconvert reads the publisher's current issubscribe from
     * the database rather than the model copy.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "apisub":
                opEntryApi(args, "1");
                break;
            case "apisubcancel":
                opEntryApi(args, "0");
                break;
            case STATUS_CONVERT:
                DynamicObject dynamicObject = (DynamicObject)this.getModel().getValue("msgpublisher");
                HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_msgpublisher");
                // Queries only the issubscribe field of the publisher referenced by the model;
                // msgpublisher must be set, or dynamicObject.get fails.
                DynamicObject dy = helper.queryOne(IS_SUBSCRIBE, dynamicObject.get("id"));
                String issubscribe = dy.getString(IS_SUBSCRIBE);
                // An issubscribe of "1" refuses the cancellation outright with an error
                // notification.
                if (StringUtils.equals("1", issubscribe)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("当前订阅消息不允许取消订阅。", "MsgSubEdit_0", "hrmp-hrcs-formplugin", new Object[0]));
                    args.setCancel(true);
                    break;
                }
                // An issubscribe of "3" needs confirmation. The first run finds no afterconfirm
                // variable, so it shows the confirm dialog and cancels. A Yes in confirmCallBack
                // reinvokes statusconvert with afterconfirm set, so the second run skips the
                // prompt and proceeds. Any other value proceeds without a prompt.
                if (StringUtils.equals("3", issubscribe)) {
                    RefObject<String> afterConfirm = new RefObject<>();
                    if (!operate.getOption().tryGetVariableValue(AFTER_CONFIRM, afterConfirm)) {
                        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("callBackId", this);
                        this.getView().showConfirm(ResManager.loadKDString("取消订阅后将不再收到消息推送，确认取消吗？", "MsgSubEdit_1", "hrmp-hrcs-formplugin", new Object[0]),
                            MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBackListener);
                        args.setCancel(true);
                    }
                    // The flag is also written onto the current operation's option, whether or not
                    // the prompt was shown.
                    operate.getOption().setVariableValue(AFTER_CONFIRM, "true");

                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles only the "callBackId" dialog. On Yes it reruns statusconvert with a fresh option
     * carrying afterconfirm, so beforeDoOperation lets it through. Any other answer does nothing,
     * and the earlier run stays cancelled.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        if (event.getCallBackId().equals("callBackId")) {
            int result = event.getResult().getValue();
            if (result == MessageBoxResult.Yes.getValue()) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue(AFTER_CONFIRM, "true");
                this.getView().invokeOperation(STATUS_CONVERT, operateOption);
            }
        }
    }


    /**
     * Sets apisubstatus to status ("1" for apisub, "0" for apisubcancel) on each selected API row
     * that can take it, before the operation runs. The whole request is refused when the header
     * substatus is "0" or no row is selected. Rows already in the target state, and, for "1", rows
     * whose apienable is "B", are left unchanged, reported as failures and deselected.
     */
    private void opEntryApi(BeforeDoOperationEventArgs args, String status) {
        String desc;
        if (StringUtils.equals("1", status)) {
            desc = ResManager.loadKDString("订阅", "MsgSubEdit_8", "hrmp-hrcs-formplugin", new Object[0]);
        } else {
            desc = ResManager.loadKDString("取消订阅", "MsgSubEdit_9", "hrmp-hrcs-formplugin", new Object[0]);
        }

        String subStatus = (String)this.getModel().getValue("substatus");
        if (StringUtils.equals(subStatus, "0")) {
            this.getView().showErrorNotification(ResManager.loadKDString("订阅消息处于未被订阅状态，API消息不能修改状态。", "MsgSubEdit_2", "hrmp-hrcs-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }

        EntryGrid entryGrid = this.getControl("apientryentity");
        int[] entrySelRowIndices = entryGrid.getSelectRows();
        // getSelectRows is expected to return an empty array, not null, when nothing is selected;
        // the length test relies on that.
        if (entrySelRowIndices.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选中一行再进行操作。", "MsgSubEdit_3", "hrmp-hrcs-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }

        // Indices of selected rows that failed. A set is used so the filter below can test
        // membership directly.
        Set<Integer> cancelRows = Sets.newHashSetWithExpectedSize(entrySelRowIndices.length);
        StringBuilder errorMsg = new StringBuilder();
        // Per-row checks. With status "1", a row already at "1" fails before the apienable check,
        // so a row that is both subscribed and disabled is reported only once, as already
        // subscribed.
        for (int index : entrySelRowIndices) {
            String apiSubStatus = (String)this.getModel().getValue("apisubstatus", index);
            String apiNumber = (String)this.getModel().getValue("apinumber", index);
            String apiEnable = (String)this.getModel().getValue("apienable", index);
            if (StringUtils.equals("1", status)) {
                if (StringUtils.equals("1", apiSubStatus)) {
                    // Each failure message formats the row's apinumber into a localized pattern
                    // and ends it with a newline.
                    errorMsg.append(String.format(Locale.ROOT,
                            ResManager.loadKDString("%1$s：已被订阅。",
                                "MsgSubEdit_5", "hrmp-hrcs-formplugin", new Object[0]),
                            apiNumber));
                    errorMsg.append('\n');
                    cancelRows.add(index);
                } else if ("B".equals(apiEnable)) {
                    errorMsg.append(String.format(Locale.ROOT,
                            ResManager.loadKDString("%1$s：已不可用，不允许订阅。",
                                "MsgSubEdit_4", "hrmp-hrcs-formplugin", new Object[0]),
                            apiNumber));
                    errorMsg.append('\n');
                    cancelRows.add(index);
                } else {
                    this.getModel().setValue("apisubstatus", "1", index);
                }
            } else {
                if (StringUtils.equals("0", apiSubStatus)) {
                    errorMsg.append(String.format(Locale.ROOT,
                            ResManager.loadKDString("%1$s：未被订阅。",
                            "MsgSubEdit_6", "hrmp-hrcs-formplugin", new Object[0]),
                        apiNumber));
                    errorMsg.append('\n');
                    cancelRows.add(index);
                } else {
                    this.getModel().setValue("apisubstatus", "0", index);
                }
            }
        }
        if (!cancelRows.isEmpty()) {
            // Removes the trailing newline of the last message. A non-empty cancelRows guarantees
            // at least one message was appended, so the length is at least 1.
            errorMsg.deleteCharAt(errorMsg.length() - 1);

            final int[] newSelectRows;
            // A single selected row that failed gets a plain error notification and an empty
            // selection. With several rows the successful ones stay selected. For example,
            // selecting rows 0, 2 and 5 where row 2 failed gives newSelectRows [0, 5] and a
            // summary of 3 total, 2 succeeded, 1 failed, with the per-row messages as detail.
            if (entrySelRowIndices.length == 1) {
                this.getView().showErrorNotification(errorMsg.toString());
                newSelectRows = new int[0];
            } else {
                newSelectRows = Arrays.stream(entrySelRowIndices).boxed()
                    .filter(index -> !cancelRows.contains(index))
                    .mapToInt(Integer::valueOf)
                    .toArray();
                String msg = MessageFormat
                    .format(
                        ResManager.loadKDString("共{0}条API，成功{1}条，失败{2}条。",
                            "MsgSubEdit_7", "hrmp-hrcs-formplugin", new Object[0]),
                        entrySelRowIndices.length, newSelectRows.length, cancelRows.size(), desc);
                // The summary dialog has no buttons and no callback listener, so closing it
                // triggers nothing.
                this.getView().showConfirm(msg, errorMsg.toString(), MessageBoxOptions.None, ConfirmTypes.Default, null);
            }
            // The operation itself is not cancelled here; it continues with the narrowed
            // selection, which is empty when every row failed.
            entryGrid.selectRows(newSelectRows, 0);
        }


    }


    /**
     * Keeps dependent fields in step. A new publisher reloads or clears the copied publisher data,
     * and a new number is copied into msgsubno. A new consumer app sets consumercloud, subscribebd
     * and isnonoriginal; clearing the app clears the first two and sets isnonoriginal to "0".
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String fieldKey = args.getProperty().getName();
        IDataModel model = this.getModel();
        if (StringUtils.equalsIgnoreCase(fieldKey, "msgpublisher")) {
            setModelValue(model);

        } else if (StringUtils.equalsIgnoreCase(fieldKey, "number")) {
            model.setValue("msgsubno", model.getValue("number"));
        } else if (StringUtils.equalsIgnoreCase(fieldKey, CONSUMER_APP)) {
            DynamicObject appDynamicObject = (DynamicObject)model.getValue(CONSUMER_APP);
            if (appDynamicObject != null) {

                // The owning cloud is looked up from the app id and stored by its id.
                DynamicObject cloudDynamicObject = BizCloudServiceHelp.getBizCloudByAppID(String.valueOf(appDynamicObject.get("id")));
                model.setValue(CONSUMER_CLOUD, cloudDynamicObject.get("id"));

                // Both the app's own id and its masterid are matched, so a business type bound to
                // the master app also applies to this app. For app 100 with masterid 7, mapping
                // rows for app 100 or app 7 are searched.
                Set<String> appIds = Sets.newHashSetWithExpectedSize(16);
                appIds.add(appDynamicObject.getString("id"));
                if (appDynamicObject.get("masterid") != null) {
                    appIds.add(appDynamicObject.getString("masterid"));
                }
                HRBaseServiceHelper appBuTypeHelper = new HRBaseServiceHelper(HBSS_APPBUSINESSTYPE);

                DynamicObject businessTypeDy = appBuTypeHelper.queryOriginalOne(
                    "businesstype.id",
                    new QFilter("app", "in", appIds));
                // Only one matching mapping row is used; when none matches, subscribebd is
                // cleared.
                if (Objects.nonNull(businessTypeDy)) {
                    model.setValue(SUBSCRIBE_BD, businessTypeDy.get("businesstype.id"));
                } else {
                    model.setValue(SUBSCRIBE_BD, null);
                }
                // isnonoriginal is "0" only when the app's isv equals the fixed vendor string,
                // ignoring case; every other app gets "1".
                if (!HRStringUtils.equalsIgnoreCase("kingdee", appDynamicObject.getString("isv"))) {
                    model.setValue("isnonoriginal", "1");
                } else {
                    model.setValue("isnonoriginal", "0");
                }
            } else {
                model.setValue(CONSUMER_CLOUD, null);
                model.setValue(SUBSCRIBE_BD, null);
                model.setValue("isnonoriginal", "0");
            }

        }
    }

    /**
     * Filter data by value set in Subscriber Domain for F7 of Subscriber Message.
     *
     * @param showParameter An event encapsulation class for the content popped up after a click event of the F7 control.
     */
    private void setMsgpublisherQFilterByF7(ListShowParameter showParameter) {
        // With a subscriber domain set, the picker offers the publishers linked to that domain in
        // t_hrcs_subbsifield, plus publishers with no domain link. With no domain but a consumer
        // app set, the list is limited to publisher id 0. With neither set, no filter is applied.
        if (this.getModel().getValue(SUBSCRIBE_BD) != null) { //Normal filtering by subscribing to fields.
            DynamicObject dynamicObject = (DynamicObject)this.getModel().getValue(SUBSCRIBE_BD);
            //Get the publishers bound to the selected subscriber domain.
            String selectSql = "select fid as \"id\"  from  t_hrcs_subbsifield where fbasedataid = ("
                + dynamicObject.getString("id") + ')';
            // Rows are read through the hmp route and collected into the list used by the in
            // filter; an empty list leaves only the or-branch for domain-less publishers.
            List<Long> ids = (List<Long>)HRDBUtil.query(new DBRoute("hmp"), selectSql, null, rs -> {
                List<Long> idList = new ArrayList<>(16);
                while (rs.next()) {
                    idList.add(rs.getLong("id"));
                }
                return idList;
            });
            QFilter filter = new QFilter("id", "in", ids);
            // Also include publishers without any subscriber domain.
            filter.or("subbusfield.fbasedataid", "is null", null);
            showParameter.getListFilterParameter().setFilter(filter);

        } else {
            if (this.getModel().getValue(CONSUMER_APP) != null) {
                QFilter qFilter = new QFilter("id", "=", 0L);
                showParameter.getListFilterParameter().setFilter(qFilter);
            }
        }
    }


    /**
     * Restrict the Subscriber Domain F7 to the domains of the selected publisher.
     *
     * @return the ids of those domains
     */
    private List<Long> setSubScribeQFilterByF7() {
        // Looks up the subscriber domains linked to the selected publisher, restricts the
        // subscribebd F7 to them and returns their ids. With no publisher it returns an empty list
        // and leaves the subscribebd filter untouched.
        DynamicObject dynamicObject = (DynamicObject)this.getModel().getValue("msgpublisher");
        List<Long> ids = Lists.newArrayListWithExpectedSize(10);
        if (dynamicObject != null) {
            String selectSql = "select fbasedataid as \"basedataid\"  from t_hrcs_subbsifield where fid = ("
                + dynamicObject.getString("id") + ')';
            // The callback fills ids directly, so its return value is not used.
            HRDBUtil.query(new DBRoute("hmp"), selectSql, null, rs -> {
                while (rs.next()) {
                    ids.add(rs.getLong("basedataid"));
                }
                return null;
            });

            BasedataEdit subscribeF7 = (BasedataEdit)this.getControl(SUBSCRIBE_BD);
            QFilter qFilter = new QFilter("id", "in", ids);
            subscribeF7.setQFilter(qFilter);
        }
        return ids;
    }

    /**
     * Filter application name F7 based on set of field ids.
     */
    private void setConsumerAppF7BySubscribeIds(List<Long> subscribeIds, ListShowParameter showParameter) {
        // Maps domain ids to apps through the business-type mapping, then adds every app whose
        // masterid is one of those apps, so apps mastered by a mapped app are offered too. The
        // picker is limited to that id set, and isShowExtapp is set to "true" on the list.
        HRBaseServiceHelper appBuTypeHelper = new HRBaseServiceHelper(HBSS_APPBUSINESSTYPE);
        DynamicObject[] appBusinessTypes = appBuTypeHelper.queryOriginalArray(
            "app.id",
            new QFilter[] {new QFilter("businesstype", "in", subscribeIds)});
        // Only a null array skips the filter. An empty array still applies an in filter on an
        // empty id set.
        if (Objects.nonNull(appBusinessTypes)) {
            Set<String> appIdSet = Stream.of(appBusinessTypes).map(dy -> dy.getString("app.id")).collect(Collectors.toSet());
            QFilter filter = new QFilter("masterid", "in", appIdSet);
            DynamicObjectCollection dyColl = APP_HELPER.queryOriginalCollection("id", new QFilter[] {filter});
            if (dyColl != null && dyColl.size() > 0) {
                appIdSet.addAll(dyColl.stream().map(dy -> dy.getString("id")).collect(Collectors.toSet()));
            }
            QFilter qFilter = new QFilter("id", "in", appIdSet);
            showParameter.getListFilterParameter().setFilter(qFilter);
            showParameter.getCustomParams().put("isShowExtapp", "true");
        }

    }

    /**
     * View button set, the reverse of modifyDo: Cancel Subscription and Modify shown, Save and
     * both API buttons hidden, status VIEW. Used after opening an existing record and after a
     * successful save.
     */
    private void setViewButtonStatus() {
        this.getView().setVisible(Boolean.TRUE, BAR_CANCEL_SUB);
        this.getView().setVisible(Boolean.TRUE, BAR_MODIFY);
        this.getView().setVisible(Boolean.FALSE, BAR_SAVE);
        this.getView().setVisible(Boolean.FALSE, BAR_API_SUB);
        this.getView().setVisible(Boolean.FALSE, BAR_API_CANCEL_SUB);
        this.getView().setStatus(OperationStatus.VIEW);
    }

    /**
     * Entry point for both registered pickers. For consumerapp it first narrows subscribebd to the
     * publisher's domains. When the publisher has domains, the app list follows them; otherwise
     * MsgCenterServiceHelper.setAppFilter sets the filter. For msgpublisher the list follows the
     * chosen subscriber domain, and other keys are ignored.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        // The cast assumes the picker opens with a ListShowParameter, which both filter helpers
        // need to reach the list filter.
        ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();

        if (HRStringUtils.equals(fieldKey, CONSUMER_APP)) {
            List<Long> subscribeId = setSubScribeQFilterByF7();
            if (!CollectionUtils.isEmpty(subscribeId)) {
                setConsumerAppF7BySubscribeIds(subscribeId, showParameter);
            } else {
                MsgCenterServiceHelper.setAppFilter(showParameter);
            }

        } else if (HRStringUtils.equals(fieldKey, "msgpublisher")) {
            setMsgpublisherQFilterByF7(showParameter);
        }
    }
}
