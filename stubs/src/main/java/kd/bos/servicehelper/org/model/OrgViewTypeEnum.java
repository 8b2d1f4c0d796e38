// Stand-in for the host platform: organisation views (duties); each names its view type and its flag column in bos_org.
package kd.bos.servicehelper.org.model;

public enum OrgViewTypeEnum {
    /** Shared service centre. */
    IS_SCC("12", "fisscc");

    private final String viewType;
    private final String fieldKey;

    OrgViewTypeEnum(String viewType, String fieldKey) {
        this.viewType = viewType;
        this.fieldKey = fieldKey;
    }

    public String getViewType() {
        return viewType;
    }

    /** The bos_org column that holds '1' for organisations with this duty. */
    public String getFieldKey() {
        return fieldKey;
    }

    /** The view with this type, or null. */
    public static OrgViewTypeEnum ofViewType(String viewType) {
        for (OrgViewTypeEnum view : values()) {
            if (view.viewType.equals(viewType)) {
                return view;
            }
        }
        return null;
    }
}
