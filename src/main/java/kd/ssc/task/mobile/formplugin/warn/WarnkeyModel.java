/*
 * Identifies a warning target by form id, sscid and usergroup, and converts to and from a
 * comma-separated key string. parse fills the parts that are present, from left to right, and
 * textkey joins them back. equals and hashCode compare all three fields, so instances can act as
 * map or set keys.
 */
package kd.ssc.task.mobile.formplugin.warn;

import java.util.Objects;

import kd.bos.dataentity.utils.StringUtils;

public class WarnkeyModel {

    /**
     * 被预警的卡片formid
     */
    private String formId;

    /**
     * 共享中心id
     */
    private Long sscid;

    /**
     * 用户组id
     */
    private Long usergroup;

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public void setSscid(Long sscid) {
        this.sscid = sscid;
    }

    public void setUsergroup(Long usergroup) {
        this.usergroup = usergroup;
    }

    public String getFormId() {
        // A null form id is rendered as an empty string in textkey. equals still compares the raw
        // field, so a null form id and an empty one are not equal.
        if (this.formId == null) {
            return "";
        }
        return formId;
    }

    public Long getSscid() {
        return sscid;
    }

    public Long getUsergroup() {
        return usergroup;
    }

    public WarnkeyModel() {
    }

    public WarnkeyModel(String formId, Long sscid, Long usergroup) {
        this.formId = formId;
        this.sscid = sscid;
        this.usergroup = usergroup;
    }

    public static WarnkeyModel parse(String text) {
        if (StringUtils.isBlank(text)) {
            return new WarnkeyModel();
        }
        String[] strings = text.split(",");
        WarnkeyModel model = new WarnkeyModel();
        if (strings.length > 0) {
            model.setFormId(strings[0]);
        }
        if (strings.length > 1) {
            // The second and third parts must be decimal long values. For example, "card,100,200"
            // gives form id card, sscid 100 and usergroup 200.
            model.setSscid(Long.valueOf(strings[1]));
        }
        if (strings.length > 2) {
            model.setUsergroup(Long.valueOf(strings[2]));
        }
        return model;
    }

    public String textkey() {
        // Null ids print as the word null; for example, a key holding only form id f becomes
        // "f,null,null".
        return this.getFormId() + "," + this.getSscid() + "," + this.getUsergroup();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass means an instance of a subclass never equals a WarnkeyModel.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        WarnkeyModel that = (WarnkeyModel) o;
        return Objects.equals(formId, that.formId) &&
                Objects.equals(sscid, that.sscid) &&
                Objects.equals(usergroup, that.usergroup);
    }

    @Override
    public int hashCode() {
        return Objects.hash(formId, sscid, usergroup);
    }
}
