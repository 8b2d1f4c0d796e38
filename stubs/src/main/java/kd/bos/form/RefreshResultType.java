// Stand-in for the host platform: the result kind of a mobile pull-down refresh.
package kd.bos.form;

public enum RefreshResultType {
    Success
}
