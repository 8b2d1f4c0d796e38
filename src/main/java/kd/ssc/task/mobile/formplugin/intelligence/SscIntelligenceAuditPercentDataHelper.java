/*
 * Static calculations over completed-task DataSets for the intelligent-audit mobile pages, plus
 * helpers that write the results into labels. getcompletedTaskDataSetOfSpan is the shared date
 * filter that every span-based calculation uses. The automation share, time saved, average time
 * and check rate are computed from that filtered set. compareRatio turns two period values into a
 * relative change, and setLabel or setLabelNoColor formats such a ratio as a signed whole percent.
 * Where there is no data, the result is null, and the label helpers show "-" for null.
 */
package kd.ssc.task.mobile.formplugin.intelligence;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.ssc.task.mobile.utils.CommonUtils;

public class SscIntelligenceAuditPercentDataHelper {
    /**
     * Returns the automated share of completed tasks in the span, already multiplied by 100. For
     * example, 30 automated tasks out of 120 distinct ids gives 25.0000000000. It returns null,
     * not zero, when the span holds no task, so callers can show "-".
     */
    public static BigDecimal getInteAuditPercentCount(DataSet allCompletedTaskDataSet, LocalDate startTime, LocalDate endTime){
        DataSet completedTaskDataSetofDateSpan = getcompletedTaskDataSetOfSpan(allCompletedTaskDataSet,"completetime",startTime,endTime);
        // Filters a copy so that completedTaskDataSetofDateSpan itself can still be counted for
        // the total on the next line.
        int allInteAuditTaskCount =  completedTaskDataSetofDateSpan.copy().filter("autoprocess = true").count("id", true);
        int allTaskCount = completedTaskDataSetofDateSpan.count("id", true);
        if (allTaskCount == 0){
            return null;
        }
        return new BigDecimal(allInteAuditTaskCount).multiply(new BigDecimal(100)).divide(new BigDecimal(allTaskCount),10,RoundingMode.HALF_UP);
    }

    /**
     * The result is filtered on timeField. The start day is inclusive, and the end day is made
     * inclusive by using a strict bound on the following day. Either bound may be null to leave
     * that side open. With no bounds the result is a copy; otherwise the filter is applied to the
     * passed set itself.
     */
    public static DataSet getcompletedTaskDataSetOfSpan(DataSet allCompletedTaskDataSet, String timeField, LocalDate startTime, LocalDate endTime){
        Map<String,Object> paramMap = new HashMap<>();
        DataSet completedTaskDataSetofDateSpan;
        if ((startTime == null) && (endTime == null)){
            completedTaskDataSetofDateSpan  = allCompletedTaskDataSet.copy();
        }else if (endTime == null){
            paramMap.put("startTime",CommonUtils.localDate2Date(startTime));
            completedTaskDataSetofDateSpan  = allCompletedTaskDataSet.filter(timeField+" >= startTime",paramMap);
        }else if (startTime == null){
            // Adding one day turns the inclusive end date into an exclusive "<" bound, so tasks
            // completed at any time on the end day are kept.
            paramMap.put("endTime",CommonUtils.localDate2Date(endTime.plusDays(1)));
            completedTaskDataSetofDateSpan  = allCompletedTaskDataSet.filter(timeField+" < endTime",paramMap);
        }else{
            paramMap.put("startTime",CommonUtils.localDate2Date(startTime));
            paramMap.put("endTime",CommonUtils.localDate2Date(endTime.plusDays(1)));
            completedTaskDataSetofDateSpan  = allCompletedTaskDataSet.filter("startTime <= "+timeField + " and "+timeField + " < endTime",paramMap);
        }
        return completedTaskDataSetofDateSpan;
    }

    /**
     * Computes the relative change (this - previous) / previous to 10 decimals. For example, 30
     * against 24 gives 0.25. The result is null when either value is null, or when the previous
     * value is zero and the current one is not. Both values zero gives 0.
     */
    public static BigDecimal compareRatio(BigDecimal thisData, BigDecimal priviousData){
        BigDecimal yoyRatio = null;
        if (priviousData != null && thisData != null){
            if ( BigDecimal.ZERO.compareTo(priviousData) != 0 ){
                if (BigDecimal.ZERO.compareTo(thisData) != 0){
                    yoyRatio = (thisData.subtract(priviousData)).divide(priviousData,10,RoundingMode.HALF_UP);
                }else {
                    // A zero current value against a non-zero previous one is always a full drop,
                    // so -1 is set directly.
                    yoyRatio = new BigDecimal("-1");
                }
            }else if (BigDecimal.ZERO.compareTo(thisData) == 0){
                yoyRatio = new BigDecimal("0");
            }
        }
        return yoyRatio;
    }


    /**
     * Shows ratio as a whole signed percent and sets the font color by its sign. isColorReverse
     * swaps the two colors used for rises and falls, and zero or null uses the neutral color.
     * Rounding happens before the sign test. For example, -0.004 becomes -0.4, which rounds to 0
     * and shows "+0%" in the neutral color.
     */
    public static void setLabel(IFormView view,String labelKey, BigDecimal ratio, boolean isColorReverse){
        Label label_rate_tb = view.getControl(labelKey);
        if (ratio != null){
            BigDecimal percent = ratio.multiply(new BigDecimal(100)).setScale(0, RoundingMode.HALF_UP);
            String text = null;
            if (percent.compareTo(BigDecimal.ZERO) > 0){
                Map<String,Object> ctrl  = new HashMap<>();
                if (isColorReverse){
                    ctrl.put("fc","#FB2323");
                }else {
                    ctrl.put("fc","#1BA854");
                }
                // The color change goes through updateControlMetadata on the view, while the text
                // is set on the Label control afterwards.
                view.updateControlMetadata(labelKey, ctrl);
                text = "+" + percent + "%";
            }else if(percent.compareTo(BigDecimal.ZERO) < 0) {
                Map<String,Object> ctrl  = new HashMap<>();
                if (isColorReverse){
                    ctrl.put("fc","#1BA854");
                }else {
                    ctrl.put("fc","#FB2323");
                }
                view.updateControlMetadata(labelKey, ctrl);
                text = percent + "%";
            }else {
                Map<String,Object> ctrl  = new HashMap<>();
                ctrl.put("fc","#666666");
                view.updateControlMetadata(labelKey, ctrl);
                text = "+" + percent + "%";
            }
            label_rate_tb.setText(text);
        }else {
            Map<String,Object> ctrl  = new HashMap<>();
            ctrl.put("fc","#666666");
            view.updateControlMetadata(labelKey, ctrl);
            // A null ratio, meaning no comparable data, shows "-" in the neutral color.
            label_rate_tb.setText("-");
        }
    }

    /**
     * Produces the same text as setLabel, such as "+25%", "-3%", "+0%" or "-", but leaves the
     * label's color untouched.
     */
    public static void setLabelNoColor(IFormView view,String labelKey, BigDecimal ratio){
        Label label_rate_tb = view.getControl(labelKey);
        if (ratio != null){
            BigDecimal percent = ratio.multiply(new BigDecimal(100)).setScale(0, RoundingMode.HALF_UP);
            String text = null;
            if (percent.compareTo(BigDecimal.ZERO) > 0){
                text = "+" + percent + "%";
            }else if(percent.compareTo(BigDecimal.ZERO) < 0) {
                text = percent + "%";
            }else {
                text = "+" + percent + "%";
            }
            label_rate_tb.setText(text);
        }else {
            label_rate_tb.setText("-");
        }
    }

    /**
     * Estimates time saved by automated tasks: costwaittime of the manual tasks times the distinct
     * manual handlers, divided by 8, is scaled by automated count over manual count. For example,
     * a sum of 40 with 2 people gives 10; with 30 automated and 20 manual tasks that is 30 * 10 /
     * 20 = 15. The result is null when the manual tasks have no positive cost or there are none.
     */
    public static BigDecimal getDecreaseTimeCostByDay(DataSet allCompletedTaskDataSet, LocalDate startTime, LocalDate endTime){
        BigDecimal decreaseTimeCostByDay = null;
        // The first two span filters receive copies, so allCompletedTaskDataSet is still usable
        // for the third query below.
        int currentInteAuditTaskCont =  getcompletedTaskDataSetOfSpan(allCompletedTaskDataSet.copy(),"completetime",startTime,endTime).filter("autoprocess = true").count("id", true);
        int personCount = getcompletedTaskDataSetOfSpan(allCompletedTaskDataSet.copy(),"completetime",startTime,endTime).filter("autoprocess = false").count("personid", true);
        DataSet dataSet =  getcompletedTaskDataSetOfSpan(allCompletedTaskDataSet,"completetime",startTime,endTime).executeSql("select count(1) as taskcount,sum(costwaittime) as costwaittime where autoprocess = false");
        Iterator<Row> iterator = dataSet.iterator();
        if (iterator.hasNext()){
            Row next = iterator.next();
            Integer taskcount = next.getInteger("taskcount");
            BigDecimal costwaittime = next.getBigDecimal("costwaittime");
            if ((costwaittime != null && costwaittime.compareTo(BigDecimal.ZERO) > 0) && taskcount != 0){
                BigDecimal costWaittimeOfDay = costwaittime.multiply(new BigDecimal(personCount)).divide(new BigDecimal(8),10,RoundingMode.HALF_UP);
                decreaseTimeCostByDay = new BigDecimal(currentInteAuditTaskCont).multiply(costWaittimeOfDay).divide(new BigDecimal(taskcount),10,RoundingMode.HALF_UP);
            }
        }
        // The aggregate DataSet is closed on every path before returning, including when no row
        // came back.
        dataSet.close();
        return decreaseTimeCostByDay;
    }

    /**
     * Returns the average costwaittime per task in the span, to 10 decimals. auditType "0" takes
     * all tasks, "1" only automated tasks and "2" only manual ones. For example, a sum of 50 over
     * 20 tasks gives 2.5. The result is null when the selection has no task.
     */
    public static BigDecimal getAuditTimeByAuditType(DataSet allCompletedTaskDataSet, LocalDate startTime, LocalDate endTime, String auditType){
        BigDecimal AuditTimeByHour = null;
        String executeSql = null;
        switch (auditType){
            case "0":
                executeSql = "select count(1) as taskcount,sum(costwaittime) as costwaittime";
                break;
            case "1":
                executeSql = "select count(1) as taskcount,sum(costwaittime) as costwaittime where autoprocess = true";
                break;
            case "2":
                executeSql = "select count(1) as taskcount,sum(costwaittime) as costwaittime where autoprocess = false";
                break;
        }
        DataSet dataSet =  getcompletedTaskDataSetOfSpan(allCompletedTaskDataSet,"completetime",startTime,endTime).executeSql(executeSql);
        Iterator<Row> iterator = dataSet.iterator();
        if (iterator.hasNext()){
            Row next = iterator.next();
            Integer taskcount = next.getInteger("taskcount");
            BigDecimal costwaittime = next.getBigDecimal("costwaittime");
            if (taskcount != 0){
                AuditTimeByHour = costwaittime.divide(new BigDecimal(taskcount),10,RoundingMode.HALF_UP);
            }
        }
        dataSet.close();
        return AuditTimeByHour;
    }

    /**
     * Returns the unqualified fraction, not multiplied by 100, of the quality-checked tasks in
     * qualifiedDataSet, where qualityresult '0' means unqualified. auditType selects tasks as in
     * getAuditTimeByAuditType, but autoprocess is compared to the strings '1' and '0' here. For
     * example, 3 unqualified out of 12 gives 0.25.
     */
    public static BigDecimal getUnqualifiedPercent(DataSet qualifiedDataSet, String auditType){
        BigDecimal unQualifiedPercent = BigDecimal.ZERO;
        DataSet unqualifiedTasks = qualifiedDataSet.copy().filter("qualityresult='0'");
        int unQulifiedTaskCount = 0;
        int allQulifiedTaskCount = 0;
        switch (auditType){
            case "0":
                unQulifiedTaskCount = unqualifiedTasks.count("id",true);
                allQulifiedTaskCount = qualifiedDataSet.count("id",true);
                break;
            case "1":
                unQulifiedTaskCount = unqualifiedTasks.filter("autoprocess = '1'").count("id",true);
                allQulifiedTaskCount = qualifiedDataSet.filter("autoprocess = '1'").count("id",true);
                break;
            case "2":
                unQulifiedTaskCount = unqualifiedTasks.filter("autoprocess = '0'").count("id",true);
                allQulifiedTaskCount = qualifiedDataSet.filter("autoprocess = '0'").count("id",true);
                break;
        }
        // With no checked task the result stays 0, unless unqualified tasks were counted, in which
        // case it becomes null.
        if (allQulifiedTaskCount != 0){
            unQualifiedPercent = new BigDecimal(unQulifiedTaskCount).divide(new BigDecimal(allQulifiedTaskCount),10,RoundingMode.HALF_UP);
        }
        else {
            if (unQulifiedTaskCount != 0){
                unQualifiedPercent = null;
            }
        }
        return unQualifiedPercent;
    }

    /**
     * Returns the fraction of completed tasks that were quality-checked in the same span. The
     * checked tasks are taken from qualifiedDataSet by auditcompletetime, and all tasks from
     * allCompletedTaskDataSet by completetime. For example, 6 checked out of 40 gives 0.15.
     */
    public static BigDecimal getCheckPercent(DataSet allCompletedTaskDataSet, DataSet qualifiedDataSet, LocalDate startTime, LocalDate endTime, String auditType){
        BigDecimal checkPercent = BigDecimal.ZERO;
        DataSet allTasks = getcompletedTaskDataSetOfSpan(allCompletedTaskDataSet,"completetime",startTime,endTime);
        DataSet allQulifiedTasks = getcompletedTaskDataSetOfSpan(qualifiedDataSet,"auditcompletetime",startTime,endTime);
        int checkedTaskCount = 0;
        int allTasksCount = 0;
        switch (auditType){
            case "0":
                checkedTaskCount = allQulifiedTasks.count("id",true);
                allTasksCount = allTasks.count("id",true);
                break;
            case "1":
                // The checked-task set is filtered against the string '1', while the all-task set
                // uses the boolean true, matching how each source set is filtered elsewhere in
                // this class.
                checkedTaskCount = allQulifiedTasks.filter("autoprocess = '1'").count("id",true);
                allTasksCount = allTasks.filter("autoprocess = true").count("id",true);
                break;
            case "2":
                checkedTaskCount = allQulifiedTasks.filter("autoprocess = '0'").count("id",true);
                allTasksCount = allTasks.filter("autoprocess = false").count("id",true);
                break;
        }
        if (allTasksCount != 0){
            checkPercent = new BigDecimal(checkedTaskCount).divide(new BigDecimal(allTasksCount),10,RoundingMode.HALF_UP);
        }
        else {
            if (checkedTaskCount != 0){
                checkPercent = null;
            }
        }
        return checkPercent;
    }



}
