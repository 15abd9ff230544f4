/*
 * Keeps a system schedule in step with this parameter form's label execution time field. After
 * data is bound, a missing, empty or "-1" time is reset to 0 on screen, and any other value is
 * pushed to the schedule; after every operation, any non-empty value is pushed again. Pushing
 * reads the value as seconds after midnight, turns it into a daily cron expression, saves that as
 * the schedule's plan, and then asks the scheduler to refresh and enable the schedule.
 */
package kd.hr.hrcs.formplugin.web.label;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.service.DispatchService;
import kd.bos.service.lookup.ServiceLookup;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class LabelParamsConfigEdit extends HRDataBaseEdit {

	private static final Log LOGGER = LogFactory.getLog(LabelParamsConfigEdit.class);
	private static final String FIELD_KEY_LABEL_EXE_TIME = "labelexetime";
	private static final String SCHEDULE_ID = "2XTZOM/R81ND";

	@Override
	public void afterBindData(EventObject evt) {
		super.afterBindData(evt);
		Object exeTimeObj = this.getModel().getValue(FIELD_KEY_LABEL_EXE_TIME);
		LOGGER.info(String.valueOf(exeTimeObj));

		// Resetting to 0 only changes the form. The schedule itself is left alone until a later
		// operation pushes a value.
		if (exeTimeObj == null || HRStringUtils.isEmpty(String.valueOf(exeTimeObj))
				|| HRStringUtils.equals("-1", String.valueOf(exeTimeObj))) {
			this.getModel().setValue(FIELD_KEY_LABEL_EXE_TIME, 0);
			this.getView().updateView(FIELD_KEY_LABEL_EXE_TIME);
		} else {
			updateSchedule(exeTimeObj);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		LOGGER.info("LabelParamsConfigEdit.afterDoOperation。");

		super.afterDoOperation(afterDoOperationEventArgs);
		Object exeTimeObj = this.getModel().getValue(FIELD_KEY_LABEL_EXE_TIME);
		LOGGER.info(String.valueOf(exeTimeObj));
		if (exeTimeObj != null && HRStringUtils.isNotEmpty(String.valueOf(exeTimeObj))) {
			updateSchedule(exeTimeObj);
		}
	}

	private void updateSchedule(Object exeTimeObj) {
		try {
			HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("sch_schedule");
			DynamicObject schedule = serviceHelper.loadSingle(SCHEDULE_ID);

			// A non-numeric value throws here and lands in the catch below, so the record is
			// neither saved nor dispatched.
			schedule.set("plan", getQuartzString(Integer.parseInt(String.valueOf(exeTimeObj))));
			LOGGER.info(schedule.getString("plan"));

			serviceHelper.saveOne(schedule);
			LOGGER.info("save sys schedule");

			// The save comes first so that the refresh and enable calls below run against the
			// stored plan. Any failure in this block is logged and swallowed.
			DispatchService service = ServiceLookup.lookup(DispatchService.class, "bos");
			service.invoke("kd.bos.service.ServiceFactory", ScheduleManager.class.getSimpleName(),
					"afterUpdateSchedule", new Object[] { SCHEDULE_ID });
			LOGGER.info("afterUpdateSchedule sys schedule");

			service.invoke("kd.bos.service.ServiceFactory", ScheduleManager.class.getSimpleName(), "enableSchedule",
					new Object[] { SCHEDULE_ID });
			LOGGER.info("enableSchedule sys schedule");
		} catch (Exception exp) {
			LOGGER.error("update schedule error。");
			LOGGER.error(exp);
		}
	}

	/**
	 * Splits a count of seconds into second, minute and hour fields for a daily cron expression,
	 * with hours wrapping at 24. For example, 3725 gives 5, 62 % 60 = 2 and 1, which is "5 2 1 * *
	 * ?".
	 */
	private String getQuartzString(Integer exeTime) {
		int ss = exeTime % 60;
		int mm = exeTime / 60 % 60;
		int hh = exeTime / 3600 % 24;
		return String.format("%s %s %s * * ?", ss, mm, hh);
	}

	private String getHours(int hh) {
		StringBuilder sb = new StringBuilder();
		for (int cnt = 0; cnt < 8; cnt += 1) {
			if (cnt > 0) {
				sb.append(",");
			}
			sb.append((hh + cnt) % 24);
		}
		return sb.toString();
	}
}
