// Stand-in for the host platform: an open form with its model, page cache, controls and plug-ins, driven through the lifecycle.
package kd.bos.form;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import kd.bos.entity.datamodel.FormModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.MobileFormView;

public class AbstractFormView implements IFormView {
    private static final List<AbstractFormView> OPEN = new ArrayList<>();
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.container.",
        "kd.bos.form.chart.", "kd.bos.form.field.", "kd.bos.form.cardentry.", "kd.bos.ext.form.control."};

    private final FormMetadata meta;
    private final FormShowParameter parameter;
    private final AbstractFormView parent;
    private final String pageId = UUID.randomUUID().toString().replace("-", "");
    private final FormModel model;
    private final Map<String, String> pageCache = new HashMap<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Set<String> clickKeys = new LinkedHashSet<>();
    private final Map<String, AbstractFormView> children = new LinkedHashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final ClientViewProxy clientProxy = new ClientViewProxy();
    private final Map<String, Object> fieldProperties = new HashMap<>();
    private ConfirmCallBackListener pendingConfirm;
    private Object returnData;
    private boolean closed;

    protected AbstractFormView(FormMetadata meta, FormShowParameter parameter, AbstractFormView parent) {
        this.meta = meta;
        this.parameter = parameter;
        this.parent = parent;
        this.model = new FormModel(meta.formId, meta.fields, meta.entries, this::propertyChanged);
        meta.controls.forEach((key, type) -> {
            for (String pkg : CONTROL_PACKAGES) {
                try {
                    Control control = (Control) Class.forName(pkg + type).getDeclaredConstructor().newInstance();
                    control.bind(this, key);
                    controls.put(key, control);
                    return;
                } catch (ClassNotFoundException e) {
                    // try the next package
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    /** Opens a form: a top-level page when opener is null, else a page shown by the opener. */
    public static AbstractFormView open(FormShowParameter parameter, AbstractFormView opener) {
        FormMetadata meta = FormMetadata.load(parameter.getFormId());
        AbstractFormView view = new MobileFormView(meta, parameter, opener);
        OpenStyle style = parameter.getOpenStyle();
        String where = "";
        if (opener != null && style.getShowType() == ShowType.InContainer) {
            AbstractFormView old = opener.children.put(style.getTargetKey(), view);
            if (old != null) {
                old.dispose();
            }
            where = " in " + opener.getEntityId() + "." + style.getTargetKey();
        }
        OPEN.add(view);
        System.out.println(meta.formId + ": opened " + style.getShowType() + where
                + (parameter.getCaption() == null ? "" : " caption=" + parameter.getCaption())
                + (parameter.getCustomParams().isEmpty() ? "" : " params=" + parameter.getCustomParams()));
        meta.defaultTabs.forEach((key, page) -> view.<kd.bos.form.container.Tab>getControl(key).activeTab(page));
        for (String name : meta.plugins) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
                plugin.setView(view);
                view.plugins.add(plugin);
            } catch (InvocationTargetException e) {
                throw new IllegalStateException(e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + name, e);
            }
        }
        view.fire(AbstractFormPlugin::initialize);
        view.newData();
        EventObject event = new EventObject(view);
        view.fire(p -> p.registerListener(event));
        return view;
    }

    /** New data (defaults, afterCreateNewData, no change events), then binding. */
    private void newData() {
        EventObject event = new EventObject(this);
        model.beginInit();
        try {
            model.createNewData();
            fire(p -> p.afterCreateNewData(event));
        } finally {
            model.endInit();
        }
        fire(p -> p.beforeBindData(event));
        fire(p -> p.afterBindData(event));
    }

    public void fire(Consumer<AbstractFormPlugin> callback) {
        new ArrayList<>(plugins).forEach(callback);
    }

    private void propertyChanged(String key, Object value) {
        PropertyChangedArgs args = new PropertyChangedArgs(model, key);
        fire(p -> p.propertyChanged(args));
    }

    /** Removes a page and the pages inside it, without telling anyone. */
    private void dispose() {
        closed = true;
        OPEN.remove(this);
        new ArrayList<>(children.values()).forEach(AbstractFormView::dispose);
    }

    public static List<AbstractFormView> openViews() {
        return Collections.unmodifiableList(OPEN);
    }

    public static void closeAll() {
        new ArrayList<>(OPEN).forEach(AbstractFormView::dispose);
    }

    public boolean isClosed() {
        return closed;
    }

    public void addClickKeys(String... keys) {
        Collections.addAll(clickKeys, keys);
    }

    /** The client taps a control; only keys a plug-in listens to reach the plug-ins. */
    public void click(String key) {
        if (!clickKeys.contains(key)) {
            throw new IllegalArgumentException(getEntityId() + ": nothing listens to clicks on " + key);
        }
        Control source = controls.get(key);
        if (source == null) {
            source = new Control();
            source.bind(this, key);
        }
        EventObject event = new EventObject(source);
        fire(p -> p.click(event));
    }

    /** The client answers the open confirm box. */
    public void confirm() {
        ConfirmCallBackListener listener = pendingConfirm;
        pendingConfirm = null;
        if (listener != null) {
            listener.getPlugin().confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId()));
        }
    }

    public List<String> getMessages() {
        return messages;
    }

    public Boolean isVisible(String key) {
        return visible.get(key);
    }

    /** An attribute of a field in the form file (entity, start, end). */
    public String fieldAttribute(String key, String attribute) {
        return meta.fields.get(key).get(attribute);
    }

    public Map<String, AbstractFormView> getChildren() {
        return children;
    }

    /** What setFieldProperty sent to the client for key and property. */
    public Object getFieldProperty(String key, String property) {
        return fieldProperties.get(key + "." + property);
    }

    public IClientViewProxy getClientProxy() {
        return clientProxy;
    }

    private void message(String kind, String text) {
        messages.add(text);
        System.out.println(getEntityId() + ": " + kind + ": " + text);
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        dispose();
        if (parent != null) {
            parent.children.values().remove(this);
        }
        System.out.println(getEntityId() + ": closed");
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (callBack != null) {
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
        }
    }

    @Override
    public void executeClientCommand(String command, HashMap<String, Object> args) {
        System.out.println(getEntityId() + ": client command " + command + " " + args);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public String getEntityId() {
        return meta.formId;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            @Override
            public void remove(String key) {
                pageCache.remove(key);
            }
        };
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceClass) {
        // Only IClientViewProxy is served and any other service class gives null here, while the
        // platform supplies further view services through this call.
        return serviceClass == IClientViewProxy.class ? (T) clientProxy : null;
    }

    @Override
    public IFormView getView(String pageId) {
        return OPEN.stream().filter(v -> v.pageId.equals(pageId)).findFirst().orElse(null);
    }

    /** "refresh" builds new data and binds again; any other operation ends in afterDoOperation. */
    @Override
    public void invokeOperation(String operationKey) {
        System.out.println(getEntityId() + ": operation " + operationKey);
        if ("refresh".equals(operationKey)) {
            newData();
            return;
        }
        returnData = null;
        // No beforeDoOperation is fired and no operation really runs, so no plug-in can cancel it;
        // the platform fires beforeDoOperation first and runs the operation before
        // afterDoOperation.
        AfterDoOperationEventArgs args = new AfterDoOperationEventArgs(this, operationKey);
        fire(p -> p.afterDoOperation(args));
        if (meta.closingOperations.contains(operationKey) && returnData != null) {
            close();
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        System.out.println(getEntityId() + ": return data " + data);
    }

    @Override
    public void sendFormAction(IFormView view) {
        // every change reaches the client at once here
    }

    @Override
    public void setVisible(Boolean visibleValue, String... keys) {
        for (String key : keys) {
            visible.put(key, visibleValue);
            System.out.println(getEntityId() + "." + key + ": visible=" + visibleValue);
        }
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options) {
        showConfirm(message, options, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        pendingConfirm = listener;
        message("confirm", message);
    }

    @Override
    public void showErrorNotification(String message) {
        message("error", message);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        open(parameter, this);
    }

    @Override
    public void showMessage(String message) {
        message("message", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        message("success", message);
    }

    @Override
    public void showTipNotification(String message) {
        message("tip", message);
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        System.out.println(getEntityId() + "." + key + ": metadata " + metadata);
    }

    @Override
    public void updateView() {
        // values and controls print as they change
    }

    @Override
    public void updateView(String key) {
        // A key that is not an entry is ignored and nothing reaches any client, whereas the
        // platform refreshes that field or control on the client.
        if (model.isEntry(key)) {
            System.out.println(model.entryText(key));
        }
    }

    /** The client side of a view: actions and control states sent to it. */
    private final class ClientViewProxy implements IClientViewProxy {
        @Override
        public Object getViewState(String key) {
            Control control = controls.get(key);
            return control instanceof kd.bos.ext.form.control.CustomControl
                    ? ((kd.bos.ext.form.control.CustomControl) control).getData() : null;
        }

        @Override
        public void invokeControlMethod(String key, String method, Object... args) {
            System.out.println(getEntityId() + "." + key + ": " + method + java.util.Arrays.toString(args));
        }

        @Override
        public void setFieldProperty(String key, String property, Object value) {
            fieldProperties.put(key + "." + property, value);
            System.out.println(getEntityId() + "." + key + ": " + property + "="
                    + (value instanceof Map ? kd.bos.dataentity.serialization.SerializationUtils.toJsonString(value) : value));
        }

        @Override
        public void addAction(String action, Map<String, Object> args) {
            System.out.println(getEntityId() + ": " + action + " " + args);
        }
    }
}
