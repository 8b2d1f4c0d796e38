/*
 * Parses and formats a comma-separated warning setting made of a value, a notice flag and a notice
 * date. parse fills only the parts that are present, and the getters supply defaults for missing
 * ones, so textValue always joins three parts.
 */
package kd.ssc.task.mobile.formplugin.warn;

import kd.bos.dataentity.utils.StringUtils;

public class WarnValueModel {

    /**
     * 预警数值，为空或null字符串时视为未设置
     */
    private String warningValue;

    /**
     * 是否提醒，0-不提醒，1-提醒，默认1
     */
    private String warningNotice;

    /**
     * 提醒日期，格式YYYYMMDD，默认19700101
     */
    private String noticetime;

    public void setWarningValue(String warningValue) {
        this.warningValue = warningValue;
    }

    public void setWarningNotice(String warningNotice) {
        this.warningNotice = warningNotice;
    }

    public void setNoticetime(String noticetime) {
        this.noticetime = noticetime;
    }

    public String getWarningValue() {
        // Blank text and the text null both read as unset, so a value that textValue wrote as null
        // parses back to null.
        if (StringUtils.isBlank(warningValue) || "null".equals(warningValue)) {
            return null;
        }
        return warningValue;
    }

    public String getWarningNotice() {
        if (this.warningNotice == null) {
            return "1";
        }
        return warningNotice;
    }

    public String getNoticetime() {
        if (this.noticetime == null) {
            return "19700101";
        }
        return noticetime;
    }

    public static WarnValueModel parse(String text) {
        if (StringUtils.isBlank(text)) {
            return new WarnValueModel();
        }
        // Splitting drops trailing empty parts, so "80,," yields one part and leaves notice and
        // date at their defaults. For example, "80,0" gives value 80, notice 0 and date 19700101.
        String[] strings = text.split(",");
        WarnValueModel model = new WarnValueModel();
        if (strings.length > 0) {
            model.setWarningValue(strings[0]);
        }
        if (strings.length > 1) {
            model.setWarningNotice(strings[1]);
        }
        if (strings.length > 2) {
            model.setNoticetime(strings[2]);
        }
        return model;
    }

    public String textValue() {
        return this.getWarningValue() + "," + this.getWarningNotice() + "," + this.getNoticetime();
    }
}
