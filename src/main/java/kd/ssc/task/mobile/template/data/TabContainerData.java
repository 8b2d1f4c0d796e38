package kd.ssc.task.mobile.template.data;

/**
 * One analysis tab; key is the TabContainerEnum constant name, name the localized caption.
 */
public class TabContainerData {

    private String key;

    private String name;

    private String formId;

    public TabContainerData() {
        super();
    }

    public TabContainerData(String key, String name, String formId) {
        this.key = key;
        this.name = name;
        this.formId = formId;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getFormId() {
        return formId;
    }
}
