/*
 * Gathers DataSets as they are created so one close call releases each registered set; null
 * entries may be added and are skipped at close. Instances come only from get.
 */
package kd.ssc.task.mobile.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;

public class DataSetCloseHelper {

    private final List<DataSet> dataSetList = new ArrayList<>();

    private DataSetCloseHelper(){}

    public static DataSetCloseHelper get(){
        return new DataSetCloseHelper();
    }

    public void add(DataSet dataSet){
        dataSetList.add(dataSet);
    }

    public void close(){
        for (DataSet dataSet : dataSetList) {
            if (dataSet != null){
                dataSet.close();
            }
        }
    }

}
