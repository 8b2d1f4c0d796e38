/*
 * Sets a custom control's data on a form, either replacing the client's current state for that
 * control or merging new entries into it.
 */
package kd.ssc.task.mobile.common;

import java.util.Map;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.ssc.task.mobile.utils.CastUtils;

public class CustomCtrlPropHelper {

    /**
     * 设置自定义控件属性
     * @Param[formView view] 表单视图
     * @Param[controlId controlId] 自定义控件ID
     * @Param[data data] 数据集合
     * @Param[isOverwrite isOverwrite] 是否覆盖原有数据
     */
    public static void setCustomCtrlProp(IFormView formView, String controlId, Map<String, Object> data, Boolean isOverwrite){

        // The cast fails with ClassCastException if controlId names a control that is not a
        // CustomControl.
        CustomControl node = ((CustomControl)formView.getControl(controlId));

        // 获取 ClientView
        IClientViewProxy proxy = node.getView().getService(IClientViewProxy.class);

        // 获取客户端自定义控件上的数据
        Object viewState = proxy.getViewState(node.getKey());

        Map<String, Object> _data = data;

        // 如果不重写原有的数据，则在原有数据中添加新的
        if (viewState instanceof Map && !isOverwrite) {
            // Merging keeps the client's existing keys and lets the values in data win on any
            // shared key.
            _data = CastUtils.cast(viewState);
            _data.putAll(data);
        }
        node.setData(_data);
    }
}
