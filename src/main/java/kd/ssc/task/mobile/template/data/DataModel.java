package kd.ssc.task.mobile.template.data;

/**
 * @Description 基础模型
 **/
public class DataModel {
}
