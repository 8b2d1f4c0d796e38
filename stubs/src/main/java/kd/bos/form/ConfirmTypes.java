// Stand-in for the host platform: kinds of confirm boxes.
package kd.bos.form;

public enum ConfirmTypes {
    Default;

    public int getValue() {
        return ordinal();
    }
}
