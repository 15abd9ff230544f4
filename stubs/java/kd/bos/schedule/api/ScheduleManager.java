/*
 * Stand-in for the platform's scheduler: its schedules are sch_schedule rows of the stand-in store
 * (plan: a cron expression, enable: whether it runs).
 */
package kd.bos.schedule.api;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.runner.Store;

public class ScheduleManager {
    /** Reloads a schedule after its record changed: it must exist and hold a plan of six or seven cron fields. */
    public void afterUpdateSchedule(String scheduleId) {
        String plan = schedule(scheduleId).getString("plan");
        int fields = plan == null ? 0 : plan.trim().split("\\s+").length;
        if (fields < 6 || fields > 7) {
            throw new KDException("invalid plan of schedule " + scheduleId + ": " + plan);
        }
    }

    public void enableSchedule(String scheduleId) {
        DynamicObject schedule = schedule(scheduleId);
        schedule.set("enable", Boolean.TRUE);
        Store.get().save(schedule);
    }

    private static DynamicObject schedule(String scheduleId) {
        if (!Store.get().exists("sch_schedule", scheduleId)) {
            throw new KDException("no schedule " + scheduleId);
        }
        return Store.get().find("sch_schedule", scheduleId);
    }
}
