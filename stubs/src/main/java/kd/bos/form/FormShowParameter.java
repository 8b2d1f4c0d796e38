// Stand-in for the host platform: what a form is opened with.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class FormShowParameter {
    private String formId;
    private String caption;
    private boolean hasRight;
    private final OpenStyle openStyle = new OpenStyle();
    private final Map<String, Object> customParams = new LinkedHashMap<>();
    private CloseCallBack closeCallBack;

    public static FormShowParameter createFormShowParameter(Map<String, Object> map) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId((String) map.get("formId"));
        return parameter;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    /**
     * The flag is stored but never read, so no permission check depends on it here, unlike the
     * platform.
     */
    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }
}
