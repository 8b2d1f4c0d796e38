// Stand-in for the host platform: one open form as its plug-ins see it.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    void close();

    void executeClientCommand(String command, HashMap<String, Object> args);

    <T extends Control> T getControl(String key);

    String getEntityId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    String getPageId();

    IFormView getParentView();

    <T> T getService(Class<T> serviceClass);

    IFormView getView(String pageId);

    void invokeOperation(String operationKey);

    void returnDataToParent(Object data);

    void sendFormAction(IFormView view);

    void setVisible(Boolean visible, String... keys);

    void showConfirm(String message, MessageBoxOptions options);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showErrorNotification(String message);

    void showForm(FormShowParameter parameter);

    void showMessage(String message);

    void showSuccessNotification(String message);

    void showTipNotification(String message);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void updateView();

    void updateView(String key);
}
