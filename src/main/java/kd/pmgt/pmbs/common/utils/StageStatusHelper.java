package kd.pmgt.pmbs.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.ProjectStageEnum;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;

/**
 * Switches the statuses of a project and of its stages, and keeps the project's WBS schedule in step
 * with its stage percents. Each change is saved here.
 */
public class StageStatusHelper {

    public static final String PROJECT_FORMID = "bd_project";

    /**
     * Stage records: one per project and stage, with its projectstatus and statuspercent.
     */
    public static final String PROSTATUS_FORMID = "pmas_prostatus";

    /**
     * WBS rows: each belongs to a project and to one stage record (prostatus), and holds its percent.
     */
    public static final String WBS_FORMID = "pmpm_projectwbs";

    /**
     * 项目状态变更: the project takes the status and the close reason; a null reason clears it.
     */
    public static void changeProStatus(DynamicObject project, DynamicObject status, String reason) {
        project.set("status", status);
        project.set("closereason", reason);
        SaveServiceHelper.update(new DynamicObject[] {project});
    }

    /**
     * 阶段状态变更: the project's record of the stage takes the status. With updateProject the project
     * itself takes it too, with no close reason.
     */
    public static void changeStatus(DynamicObject project, ProjectStageEnum stage, ProjectStatusEnum status,
        boolean updateProject) {
        DynamicObject statusObj = BusinessDataServiceHelper.loadSingle(status.getId(), ProjectStatusEnum.STATUS_FORMID);
        QFilter projectFilter = new QFilter("project.id", "=", project.getPkValue());
        QFilter stageFilter = new QFilter("projectstage.number", "=", stage.getValue());
        DynamicObject stageStatus = BusinessDataServiceHelper.loadSingle(PROSTATUS_FORMID, "projectstatus",
            new QFilter[] {projectFilter, stageFilter});
        stageStatus.set("projectstatus", statusObj);
        SaveServiceHelper.update(new DynamicObject[] {stageStatus});
        if (updateProject) {
            changeProStatus(project, statusObj, null);
        }
    }

    /**
     * WBS进度更新: the project's WBS rows of the stage record take its statuspercent as it stands on the
     * given object, saved or not.
     */
    public static void updateWbsSchedule(DynamicObject project, DynamicObject stageStatus) {
        QFilter projectFilter = new QFilter("project", "=", project.getPkValue());
        QFilter stageFilter = new QFilter("prostatus", "=", stageStatus.getPkValue());
        DynamicObject[] wbsRows = BusinessDataServiceHelper.load(WBS_FORMID, "id,percent",
            new QFilter[] {projectFilter, stageFilter});
        for (DynamicObject wbsRow : wbsRows) {
            wbsRow.set("percent", stageStatus.getBigDecimal("statuspercent"));
        }
        SaveServiceHelper.update(wbsRows);
    }
}
