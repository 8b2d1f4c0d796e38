/*
 * Subject card page built on the shared filter base. A launch parameter named notice sets showtag
 * to 1. Each time the base class builds the card data, this class first lets the base do its work
 * and then adds the cards listed in the formIds parameter for the same center and group. A back
 * button returns to the index page with the center and group it was opened with.
 */
package kd.ssc.task.mobile.formplugin.exhibit;

import java.util.EventObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.ssc.task.mobile.formplugin.index.AbstractFilterPlugin;
import kd.ssc.task.mobile.formplugin.index.SscTaskIndexPlugin;

public class SscSubjectCardPlugin extends AbstractFilterPlugin {
    public static final String FORMID = "ssc_subject_card_m";

    //返回按钮
    private static final String CTRL_BTN_BACK_INDEX = "btnbackindex";

    //是否提醒自己
    protected static final String TAG_IS_NOTICE = "showtag";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(CTRL_BTN_BACK_INDEX);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String optKey = ((Control) evt.getSource()).getKey();
        if (StringUtils.equals(CTRL_BTN_BACK_INDEX, optKey)) {
            btnBackIndex();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        //是否提醒自己
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // Any value that is not null, whatever its content, sets the tag; only a missing parameter
        // leaves it unset.
        Object notice = parameter.getCustomParam("notice");
        if (notice != null) {
            this.getModel().setValue(TAG_IS_NOTICE, 1);
        }
    }

    @Override
    protected void buildCardData(Object sscId, Object usergroup) {
        // The base class's data is built before the custom cards are added.
        super.buildCardData(sscId, usergroup);
        String formIdsStr = (String) this.getView().getFormShowParameter().getCustomParam("formIds");
        // Reads formIds again from the launch parameters on every build, so each build uses the
        // original list.
        addCustomCards(formIdsStr, sscId, usergroup);
    }

    private void btnBackIndex() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object sharecenter = parameter.getCustomParam("sharecenter");
        Object usergroup = parameter.getCustomParam("usergroup");
        SscTaskIndexPlugin.backToIndex(this.getView(), sharecenter, usergroup);
    }
}
