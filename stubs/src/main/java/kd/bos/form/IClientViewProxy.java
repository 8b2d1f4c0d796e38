// Stand-in for the host platform: what the server sends to the client for one view.
package kd.bos.form;

import java.util.Map;

public interface IClientViewProxy {
    Object getViewState(String key);

    void invokeControlMethod(String key, String method, Object... args);

    void setFieldProperty(String key, String property, Object value);

    void addAction(String action, Map<String, Object> args);
}
