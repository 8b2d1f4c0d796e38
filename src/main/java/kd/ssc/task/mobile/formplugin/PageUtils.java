/*
 * Helpers for mobile form views: finding and refreshing an ancestor view by entity id, showing a
 * tip dialog, and colouring a percentage-change label. refreshTargetParentPage relies on
 * getTargetPageView to locate the view before refreshing it.
 */
package kd.ssc.task.mobile.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.AbstractFormView;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Label;

/**
 * 页面工具类
 *
 */
public class PageUtils {

    /**
     * 刷新目标父窗体界面内容
     *
     * @param sourceView     从哪里的界面
     * @param targetFormId   目标parentFormId
     */
    public static void refreshTargetParentPage(IFormView sourceView, String targetFormId) {
        // When no view in the chain matches, nothing is refreshed and no action is sent.
        IFormView targetView = getTargetPageView(sourceView, targetFormId);
        if (targetView == null) {
            return;
        }

        targetView.invokeOperation("refresh");
        // The refresh is invoked on the target view, and sendFormAction on the source view carries
        // it out with the request the source view is handling.
        sourceView.sendFormAction(targetView);
    }

    /**
     * 获取目标界面视图
     * @param view
     * @param targetId
     * @return
     */
    public static IFormView getTargetPageView(IFormView view,String targetId) {
        // The walk starts at the given view itself, so that view matches when its own entity id
        // equals targetId; an empty targetId, or reaching the top without a match, returns null.
        if (StringUtils.isNotEmpty(targetId)) {
            //在父视图中查找参数中的目标视图
            IFormView targetView = view;
            while (targetView != null) {
                if(StringUtils.equals(targetId, targetView.getEntityId())){
                    return targetView;
                }
                targetView = targetView.getParentView();
            }
        }
        return null;
    }

    public static void showTip(IFormView view, String title, String msg){
        Map<String, Object> map = new HashMap<>(4);
        map.put("confirmType", ConfirmTypes.Default.getValue());
        map.put("button_type", MessageBoxOptions.None.getValue());
        map.put("title", title);
        map.put("msg", msg);
        ((AbstractFormView)view).getClientProxy().addAction("showConfirm", map);
    }

    public static void setLabel(IFormView formView,String labelKey, BigDecimal ratio) {
        setLabel(formView, labelKey, ratio, false);
    }

    public static void setLabel(IFormView formView,String labelKey, BigDecimal ratio, boolean inverseColor) {
        Label label = formView.getControl(labelKey);
        if (ratio != null) {
            // The ratio is a fraction: 0.125 becomes 12.5 and rounds half-up to "13%", while
            // -0.034 becomes "-3%".
            String text = ratio.multiply(new BigDecimal("100")).setScale(0, RoundingMode.HALF_UP) + "%";
            // Positive values get a plus sign and red, negatives green, with the colours swapped
            // when inverseColor is set; zero shows grey "+0%", and a small positive such as 0.004
            // still shows red "+0%".
            if (ratio.compareTo(BigDecimal.ZERO) > 0) {
                Map<String, Object> ctrl = new HashMap<>();
                ctrl.put("fc", inverseColor ? "#1BA854" : "#FB2323");
                formView.updateControlMetadata(labelKey, ctrl);
                text = "+" + text;
            } else if (ratio.compareTo(BigDecimal.ZERO) < 0) {
                Map<String, Object> ctrl = new HashMap<>();
                ctrl.put("fc", inverseColor ? "#FB2323" : "#1BA854");
                formView.updateControlMetadata(labelKey, ctrl);
            } else {
                Map<String, Object> ctrl = new HashMap<>();
                ctrl.put("fc", "#666666");
                formView.updateControlMetadata(labelKey, ctrl);
                text = "+" + text;
            }
            label.setText(text);
        } else {
            // A null ratio means no data and shows a grey "-".
            Map<String, Object> ctrl = new HashMap<>();
            ctrl.put("fc", "#666666");
            formView.updateControlMetadata(labelKey, ctrl);
            label.setText("-");
        }
    }


}
