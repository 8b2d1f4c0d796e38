/*
 * Two static queries on the ssc route return an id and issmart column for the quality-checked
 * tasks of one shared center. One query reads the current task table and the other reads the task
 * history table. Callers receive the DataSet and are responsible for closing it.
 */
package kd.ssc.task.mobile.formplugin.intelligence;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * @description: 【智能质检应用分析】数据助手
 */
public class SscIntelligenceQualificationAnalysisDataHelper {

    /**
     * 根据当前共享中心获取质检任务数据
     * @param sscid 当前共享中心（sscid）
     * @return dataset
     */
    public static DataSet getQualTaskIsSmartBySscId(Long sscid){
        // The join in the WHERE clause keeps only tasks with a positive sample library id that
        // matches a library row, and fissmart is read from that library row.
        return DB.queryDataSet(SscIntelligenceQualificationAnalysisDataHelper.class.getName(), DBRoute.of("ssc"),
                "SELECT t1.fid as id,t2.fissmart as issmart FROM t_tk_task t1,t_tk_checksamplelibrary t2 WHERE t1.fqualitysamplelibraryid = t2.fid " +
                        "AND t1.FSscID = ? AND t1.fqualitysamplelibraryid > 0",
                        new Object[]{sscid});
    }

    /**
     * 根据当前共享中心获取质检任务历史数据
     * @param sscid 当前共享中心（sscid）
     * @return dataset
     */
    public static DataSet getQualHistoryIsSmartBySscId(Long sscid){
        // This query has the same column shape as the current-task query, so callers can add or
        // combine counts from both.
        return DB.queryDataSet(SscIntelligenceQualificationAnalysisDataHelper.class.getName(), DBRoute.of("ssc"),
                "SELECT t1.fid as id,t2.fissmart as issmart FROM t_tk_taskhistory t1,t_tk_checksamplelibrary t2 " +
                        "WHERE t1.fqualitysamplelibraryid = t2.fid AND t1.FSscID = ? AND t1.fqualitysamplelibraryid > 0",
                new Object[]{sscid});
    }
}
