package kd.ssc.task.mobile.template;

/**
 * 所有数据处理器的接口，返回的数据需要对应上相应的数据模型
 */
public interface IDataProcess {
}
