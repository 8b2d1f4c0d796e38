// Stand-in for the host platform: a client-side custom control; it keeps the data sent to it.
package kd.bos.ext.form.control;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;

public class CustomControl extends Control {
    private Map<String, Object> data;

    public void setData(Map<String, Object> data) {
        this.data = data;
        print("data=" + SerializationUtils.toJsonString(data));
    }

    public Map<String, Object> getData() {
        return data;
    }
}
