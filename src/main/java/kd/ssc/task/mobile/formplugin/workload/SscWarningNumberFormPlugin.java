/*
 * Backs a mobile form for setting a warning threshold and a notice switch. When the form is
 * created it reads the user parameter named by the warning_key custom parameter and fills the
 * numeric field and the switch from it. After the confirm operation it reads both fields back and
 * returns them to the parent view as strings, with the switch sent as "1" or "0".
 */
package kd.ssc.task.mobile.formplugin.workload;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.ssc.task.mobile.common.UserParameterHelper;

/**
 * 任务池卡片：设置-设置预警
 */
public class SscWarningNumberFormPlugin extends AbstractMobFormPlugin {
    public static final String WARNING_KEY = "warning_key";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        String warningKey = (String) getView().getFormShowParameter().getCustomParam(WARNING_KEY);
        // Defaults when nothing is stored: threshold 0 and notice on.
        String warningValue = "0";
        String warningNotice = "1";

        String warningStr = UserParameterHelper.getKeyValue(warningKey);
        if (StringUtils.isNotBlank(warningStr)) {
            // The stored string holds the threshold and the notice flag separated by "#"; for
            // example "50#0" gives 50 with notice off.
            String[] warningValueSplit = warningStr.split("#");
            warningValue = warningValueSplit[0];
            warningNotice = warningValueSplit[1];
        }

        getModel().setValue("warning_value", StringUtils.isBlank(warningValue) ? 0 : Integer.parseInt(warningValue));
        getModel().setValue("warning_notice_button", StringUtils.equals("1", warningNotice));
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("confirm".equals(operateKey)) {
            Integer warningValue = (Integer) getModel().getValue("warning_value");
            if (warningValue == null) {
                warningValue = 0;
            }
            // A negative threshold sends nothing back to the parent.
            if(warningValue >=0) {
                String warningNoticeValue = (Boolean) getModel().getValue("warning_notice_button")? "1" : "0";

                Map<String, String> returnDataMap = new HashMap<>();
                returnDataMap.put("warning_value", warningValue.toString());
                returnDataMap.put("warning_notice", warningNoticeValue);
                getView().returnDataToParent(returnDataMap);
            }
        }
    }
}
