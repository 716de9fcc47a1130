// Stand-in for the host platform's form view (kd.bos), written for this build: an in-process page that keeps
// what the code sets on it (values via its model, visibility, locks, page cache, forms, messages, confirms).
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.PageCache;
import kd.bos.form.control.Control;

public class FormView implements IFormView {
    /** A confirm box the code asked for. */
    public static class Confirm {
        public final String message;
        public final MessageBoxOptions options;
        public final ConfirmCallBackListener listener;
        public final String customValue;

        Confirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener, String customValue) {
            this.message = message;
            this.options = options;
            this.listener = listener;
            this.customValue = customValue;
        }
    }

    private static final Map<String, IFormView> VIEWS = new HashMap<>();
    private final IDataModel model;
    private final FormShowParameter formShowParameter;
    private final IPageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enable = new HashMap<>();
    private final Map<String, List<String>> notifications = new HashMap<>();
    private final List<Confirm> confirms = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<OperationResult> shownResults = new ArrayList<>();
    private final List<FieldTip> fieldTips = new ArrayList<>();
    private final List<String> invokedOperations = new ArrayList<>();
    private final List<String> updatedKeys = new ArrayList<>();
    private IFormView parentView;
    private IFormView mainView;
    private OperationStatus status;
    private boolean closed;

    public FormView(IDataModel model, FormShowParameter formShowParameter) {
        this.model = model;
        this.formShowParameter = formShowParameter;
        this.status = formShowParameter.getStatus();
        if (formShowParameter.getPageId() != null) {
            VIEWS.put(formShowParameter.getPageId(), this);
        }
    }

    public IDataModel getModel() {
        return model;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public IFormView getParentView() {
        return parentView;
    }

    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
    }

    public IFormView getMainView() {
        return mainView;
    }

    public void setMainView(IFormView mainView) {
        this.mainView = mainView;
    }

    /** The open page with that page id, or null. */
    public static IFormView findView(String pageId) {
        return VIEWS.get(pageId);
    }

    public String getEntityId() {
        return formShowParameter.getFormId();
    }

    public String getPageId() {
        return formShowParameter.getPageId();
    }

    /** Host's part: puts a control on the page. */
    public void addControl(Control control) {
        control.setView(this);
        controls.put(control.getKey(), control);
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    /** What the code last set, or null when it never set the key's visibility. */
    public Boolean getVisible(String key) {
        return visible.get(key);
    }

    public void setEnable(Boolean value, String... keys) {
        setEnable(value, -1, keys);
    }

    public void setEnable(Boolean value, int row, String... keys) {
        for (String key : keys) {
            enable.put(row < 0 ? key : key + "#" + row, value);
        }
    }

    /** What the code last set for the field (row -1 for a header field), or null. */
    public Boolean getEnable(String key, int row) {
        return enable.get(row < 0 ? key : key + "#" + row);
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public OperationStatus getStatus() {
        return status;
    }

    /**
     * In this stub updateView only records the key ("" for the whole page) so it can be read back;
     * the platform's view sends the refreshed values to the client instead.
     */
    public void updateView() {
        updatedKeys.add("");
    }

    public void updateView(String key) {
        updatedKeys.add(key);
    }

    public List<String> getUpdatedKeys() {
        return updatedKeys;
    }

    /**
     * Here the parameter is only recorded, with this page filled in as parent when none is set; no
     * page is opened, unlike the platform, which shows the form.
     */
    public void showForm(FormShowParameter parameter) {
        if (parameter.getParentPageId() == null) {
            parameter.setParentPageId(getPageId());
        }
        shownForms.add(parameter);
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    private void notify(String kind, String msg) {
        notifications.computeIfAbsent(kind, k -> new ArrayList<>()).add(msg);
    }

    /** Messages shown of a kind: "tip", "error" or "success". */
    public List<String> getNotifications(String kind) {
        return notifications.getOrDefault(kind, new ArrayList<>());
    }

    public void showTipNotification(String msg) {
        notify("tip", msg);
    }

    public void showErrorNotification(String msg) {
        notify("error", msg);
    }

    public void showSuccessNotification(String msg) {
        notify("success", msg);
    }

    public void showFieldTip(FieldTip tip) {
        fieldTips.add(tip);
    }

    public List<FieldTip> getFieldTips() {
        return fieldTips;
    }

    /**
     * The confirm is only recorded in this stub; no box appears and the listener is never called
     * back, so a reply has to be fed to it by hand.
     */
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirms.add(new Confirm(msg, options, listener, null));
    }

    /**
     * The detail, confirm type and button names are ignored in this stub; only the message,
     * options, listener and custom value are kept.
     */
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps, String customValue) {
        confirms.add(new Confirm(msg, options, listener, customValue));
    }

    public List<Confirm> getConfirms() {
        return confirms;
    }

    public void showOperationResult(OperationResult result) {
        shownResults.add(result);
    }

    /**
     * The operation name is ignored in this stub.
     */
    public void showOperationResult(OperationResult result, String opName) {
        shownResults.add(result);
    }

    public List<OperationResult> getShownResults() {
        return shownResults;
    }

    /** A form operation (a toolbar button): recorded for the page's plug-in, which is not part of this build. */
    public OperationResult invokeOperation(String opKey) {
        // Returns null in this stub, while the platform runs the operation and returns its result.
        invokedOperations.add(opKey);
        return null;
    }

    public List<String> getInvokedOperations() {
        return invokedOperations;
    }

    /**
     * Empty in this stub: nothing is sent to another view.
     */
    public void sendFormAction(IFormView view) {
    }

    public void close() {
        closed = true;
        VIEWS.remove(getPageId());
    }

    public boolean isClosed() {
        return closed;
    }

    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        // Only the page cache is served in this stub; any other service type gives null.
        return type.isInstance(pageCache) ? (T) pageCache : null;
    }
}
