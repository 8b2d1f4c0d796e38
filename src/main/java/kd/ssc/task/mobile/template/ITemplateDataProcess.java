/*
 * Supplies every piece of data a template page needs from a TransferData or key: the group node
 * behind the dropdown, card data, header figures and list rows for charts.
 */
package kd.ssc.task.mobile.template;

import kd.ssc.task.mobile.template.data.BasicDataModel;
import kd.ssc.task.mobile.template.data.GNode;
import kd.ssc.task.mobile.template.data.HeadDataModel;
import kd.ssc.task.mobile.template.data.ListDataModel;
import kd.ssc.task.mobile.template.data.TransferData;

public interface ITemplateDataProcess extends IDataProcess {

    GNode getGroupNode(String key);


    BasicDataModel getCardData(TransferData transferData);

    HeadDataModel getTemplateHeadData(TransferData transferData);


    ListDataModel getListData(TransferData transferData);
}
