// Stand-in for the host platform: a confirm box was answered.
package kd.bos.form.events;

import java.util.EventObject;

public class MessageBoxClosedEvent extends EventObject {
    private final String callBackId;

    public MessageBoxClosedEvent(Object source, String callBackId) {
        super(source);
        this.callBackId = callBackId;
    }

    public String getCallBackId() {
        return callBackId;
    }
}
