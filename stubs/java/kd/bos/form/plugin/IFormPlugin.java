/*
 * Stand-in for the form platform: the events a form plug-in hears, in the order the stand-in host
 * raises them when a form opens: preOpenForm, loadCustomControlMetas, getEntityType, initialize,
 * registerListener, createNewData, afterCreateNewData (or afterLoadData), beforeBindData, the
 * controls bind, afterBindData.
 */
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;

public interface IFormPlugin {
    void setView(IFormView view);

    /** The form is about to open, before initialize. */
    default void preOpenForm(PreOpenFormEventArgs e) {
    }

    /** The form's metadata is built: the plug-in may add controls to it. */
    default void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
    }

    default void initialize() {
    }

    /** A control registered with addCustomControls is looked up: the plug-in may hand back another one. */
    default void onGetControl(OnGetControlArgs e) {
    }

    default void getEntityType(GetEntityTypeEventArgs e) {
    }

    default void registerListener(EventObject e) {
    }

    /** The model creates its new data. */
    default void createNewData(BizDataEventArgs e) {
    }

    default void afterCreateNewData(EventObject e) {
    }

    default void afterLoadData(EventObject e) {
    }

    default void beforeBindData(EventObject e) {
    }

    default void afterBindData(EventObject e) {
    }

    default void propertyChanged(PropertyChangedArgs e) {
    }

    default void click(EventObject e) {
    }

    default void beforeItemClick(BeforeItemClickEvent e) {
    }

    default void itemClick(ItemClickEvent e) {
    }

    default void closedCallBack(ClosedCallBackEvent e) {
    }

    /** A client control sent a custom event. */
    default void customEvent(CustomEventArgs e) {
    }

    default void confirmCallBack(MessageBoxClosedEvent e) {
    }

    default void beforeDoOperation(BeforeDoOperationEventArgs e) {
    }

    default void afterDoOperation(AfterDoOperationEventArgs e) {
    }

    default void beforeClosed(BeforeClosedEvent e) {
    }

    default void pageRelease(EventObject e) {
    }
}
