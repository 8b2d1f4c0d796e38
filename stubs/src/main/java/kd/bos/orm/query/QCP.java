// Stand-in for the host platform: QFilter comparison operators.
package kd.bos.orm.query;

public final class QCP {
    public static final String equals = "=";

    private QCP() {
    }
}
