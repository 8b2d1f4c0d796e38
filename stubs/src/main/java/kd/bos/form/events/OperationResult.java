// Stand-in for the host platform: the result of an operation; operations here have no server-side checks that fail.
package kd.bos.form.events;

public class OperationResult {
    public boolean isSuccess() {
        return true;
    }
}
