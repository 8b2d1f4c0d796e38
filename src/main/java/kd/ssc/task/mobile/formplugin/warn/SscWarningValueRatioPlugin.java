/*
 * Drives a modal mobile form, shown at the bottom, for editing a percentage warning value and a
 * notice switch. A caller opens it with jumpMeBy and passes the current value and notice as
 * strings. afterCreateNewData loads them into the warning_value and warning_notice_button fields.
 * On the confirm operation, afterDoOperation hands the edited pair back to the caller as a string
 * map. The same two key constants name the values on the way in and on the way out, so the
 * caller's close callback reads them under the keys it sent.
 */
package kd.ssc.task.mobile.formplugin.warn;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.AbstractMobFormPlugin;

public class SscWarningValueRatioPlugin extends AbstractMobFormPlugin {

    public static final String FORMID = "ssc_warningvalue_ratio";

    public static final String KEY_WARNING_VALUE = "key_warning_value";
    public static final String KEY_WARNING_NOTICE = "key_warning_notice";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A blank value or the literal text null leaves the field empty. Anything else must parse
        // as a decimal integer; for example, "80" sets 80.
        String warningValue = (String) this.getView().getFormShowParameter().getCustomParam(KEY_WARNING_VALUE);
        if (StringUtils.isBlank(warningValue) || "null".equals(warningValue)) {
            this.getModel().setValue("warning_value", null);
        } else {
            this.getModel().setValue("warning_value", Integer.valueOf(warningValue));
        }
        String warningNotice = (String) this.getView().getFormShowParameter().getCustomParam(KEY_WARNING_NOTICE);
        // Only the exact string "1" turns the switch on; null, "0" or any other text leaves it
        // off.
        this.getModel().setValue("warning_notice_button", StringUtils.equals("1", warningNotice));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("confirm".equals(operateKey)) {
            Integer warningValue = (Integer) this.getModel().getValue("warning_value");
            if (warningValue == null) {
                return;
            }
            // Values outside 0 to 100 inclusive give no return data, just like an empty value, so
            // the parent receives nothing for this confirm.
            if (warningValue < 0 || warningValue > 100) {
                return;
            }
            // The switch is turned back into the same "1"/"0" encoding that afterCreateNewData
            // accepts.
            String warningNoticeValue = (boolean) this.getModel().getValue("warning_notice_button") ? "1" : "0";
            Map<String, String> returnDataMap = new HashMap<>();
            returnDataMap.put(KEY_WARNING_VALUE, String.valueOf(warningValue));
            returnDataMap.put(KEY_WARNING_NOTICE, warningNoticeValue);
            this.getView().returnDataToParent(returnDataMap);
        }
    }

    /**
     * Opens this form as a modal for pluginObj. When it closes, pluginObj's closedCallBack
     * receives actionId along with the returned map, for example {key_warning_value=80,
     * key_warning_notice=1}.
     */
    public static void jumpMeBy(AbstractFormPlugin pluginObj, String actionId, String warningValue, String warningNotice) {
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId(FORMID);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, String> custParam = new HashMap<>();
        custParam.put("position", "bottom");
        parameter.getOpenStyle().setCustParam(custParam);
        parameter.setCustomParam(KEY_WARNING_VALUE, warningValue);
        parameter.setCustomParam(KEY_WARNING_NOTICE, warningNotice);
        parameter.setCloseCallBack(new CloseCallBack(pluginObj, actionId));
        pluginObj.getView().showForm(parameter);
    }
}
