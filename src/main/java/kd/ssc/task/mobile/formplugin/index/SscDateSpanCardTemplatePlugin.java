/*
 * Keeps one or more date-range panels on a mobile card form. Each panel's range type and its start
 * and end dates are stored as strings in the page cache under type_, start_ and end_ followed by
 * the panel key. afterCreateNewData caches the comma-separated panel list and writes the per-panel
 * default types as JSON under defaultDateTypes, then fills each label and range from those
 * defaults. Clicking a listed panel opens the ssc_datespan_select_m modal with the panel key as
 * the callback id; closedCallBack stores the returned range, relabels the panel and calls
 * operationAfterSwitchDateSpan. Subclasses add panels through registerNewDateSpanControls and set
 * defaults through setDefaultDateType.
 */
package kd.ssc.task.mobile.formplugin.index;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.ssc.task.mobile.template.datespan.DateRangePO;
import kd.ssc.task.mobile.template.datespan.DateSpanEnum;
import kd.ssc.task.mobile.template.datespan.DateSpanPO;
import kd.ssc.task.mobile.utils.DateUtil;

/**
 * <pre>
 * 时间范围卡片模版
 * </pre>
 */
public class SscDateSpanCardTemplatePlugin extends SscCardTemplatePlugin {
    private static final Log log = LogFactory.getLog(SscDateSpanCardTemplatePlugin.class);
    /**
     * Used by getDefaultDateSpanTypeMap and saveDefaultDateSpanTypeMap to turn the map of panel
     * key to default type into the JSON string held in the page cache, and back.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Format of every date written to or parsed from the page cache and passed to the select
     * modal; only the day is kept, so any time of day on a returned Date is lost once it is
     * cached.
     */
    private static final String pattern = "yyyy/MM/dd";
    /**
     * 默认控件key
     * date_span_panel
     */
    public static final String DEFAULT_DATE_SPAN = "date_span_panel";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Reads the comma-separated key list cached under "date_span_controls". When
        // registerListener runs before afterCreateNewData has cached it, the list is cached here.
        // It always starts with DEFAULT_DATE_SPAN, so the default panel always gets a click listener.
        if (getPageCache().get("date_span_controls") == null) {
            saveNewDateSpanControls();
        }
        // Every key in the cached list is registered on each call, so panels added by a subclass
        // receive clicks as well as the default panel.
        addClickListeners(getPageCache().get("date_span_controls").split(","));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        saveNewDateSpanControls();
        saveDateType();
        initializeDateSpanLabel();
    }

    /**
     * For each cached panel, takes its default type and falls back to TODAY when the map has no
     * entry, for example a subclass panel that setDefaultDateType left out. It shows that type's
     * name on the label and caches the type together with the range DateSpanEnum computes for it.
     * A null start or end is cached as null, and getDateSpanPO later turns it back into a null
     * date.
     */
    private void initializeDateSpanLabel() {
        // 初始化
        Map<String, String> defaultDateTypes = getDefaultDateSpanTypeMap();
        List<String> dateSpanControlNames = getDateSpanContrlNames();
        for (String dateSpanControlName : dateSpanControlNames) {
            String defaultDateType = defaultDateTypes.get(dateSpanControlName);
            if (StringUtils.isBlank(defaultDateType)) {
                defaultDateType = DateSpanEnum.TODAY.getNumber();
            }
            // Labels follow the naming rule panel key plus _label; a panel without such a control
            // still gets its cache entries but shows no text.
            Label dateSpanLabel = getView().getControl(dateSpanControlName + "_label");
            if (dateSpanLabel != null) {
                dateSpanLabel.setText(DateSpanEnum.getNameByNumber(defaultDateType));
            }
            DateRangePO rangePO = DateSpanEnum.getDateSpanByType(defaultDateType);
            // 把类型放进缓存
            getPageCache().put("type_" + dateSpanControlName, defaultDateType);
            // 开始时间
            getPageCache().put("start_" + dateSpanControlName, rangePO.getStartDate() == null ? null : DateUtil.format(rangePO.getStartDate(), pattern));
            // 结束时间
            getPageCache().put("end_" + dateSpanControlName, rangePO.getEndDate() == null ? null : DateUtil.format(rangePO.getEndDate(), pattern));
        }
    }

    /**
     * Builds the list with DEFAULT_DATE_SPAN first and each subclass key after a comma; with extra
     * keys a and b the cached value is date_span_panel,a,b. Repeated keys are kept as given.
     */
    private void saveNewDateSpanControls() {
        // 动态注册控件
        String[] controlNames = registerNewDateSpanControls();
        // 默认控件key + 其他的卡片控件key
        StringBuilder currentDateSpanControlNames = new StringBuilder(DEFAULT_DATE_SPAN);
        if (ArrayUtils.isNotEmpty(controlNames)) {
            for (String controlName : controlNames) {
                currentDateSpanControlNames = currentDateSpanControlNames.append(',').append(controlName);
            }
        }

        getPageCache().put("date_span_controls", currentDateSpanControlNames.toString());
    }

    /**
     * 动态注册控件
     * 需要子类重写
     *
     * @return 控件key集合
     */
    protected String[] registerNewDateSpanControls() {
        // An empty array leaves the default panel as the only one.
        return new String[0];
    }


    /**
     * When setDefaultDateType returns an empty map nothing is written, so initializeDateSpanLabel
     * falls back to TODAY for every panel.
     */
    private void saveDateType() {
        // 需要子类重写
        Map<String, String> defaultDateTypes = setDefaultDateType();
        if (CollectionUtils.isEmpty(defaultDateTypes)) {
            return;
        }
        // 保存到缓存
        saveDefaultDateSpanTypeMap(defaultDateTypes);
    }

    /**
     * 设置各个子卡片的默认时间类型
     * 需要子类重写
     *
     * @return map key：控件key，value：时间类型
     */
    protected Map<String, String> setDefaultDateType() {
        // 需要子类重写
        Map<String, String> defaultDateTypeMap = new HashMap<>();
        // 设置默认值
        defaultDateTypeMap.put(DEFAULT_DATE_SPAN, DateSpanEnum.CURRENT_MONTH.getNumber());
        // Only the default panel gets CURRENT_MONTH here; a subclass override that leaves
        // DEFAULT_DATE_SPAN out of its map leaves that panel on TODAY.
        return defaultDateTypeMap;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only keys in the cached panel list open the picker; all other keys are left to
        // super.click.
        String key = ((Control) evt.getSource()).getKey();
        // 时间范围控件
        if (getDateSpanContrlNames().contains(key)) {
            // 选择时间控件
            showDateSpanSelectModalPage(key);
        }
    }

    /**
     * Opens the picker as a modal placed at the bottom and uses the panel key as the close
     * callback id, which is how closedCallBack knows which panel to update. The panel's current
     * type and dates are passed as yyyy/MM/dd strings or null, so the picker can start from them.
     */
    private void showDateSpanSelectModalPage(String key) {
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId("ssc_datespan_select_m");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, String> custParam = new HashMap<>();
        custParam.put("position", "bottom");
        parameter.getOpenStyle().setCustParam(custParam);
        parameter.setCloseCallBack(new CloseCallBack(this, key));
        // 时间范围专属参数
        DateSpanPO dateSpanPO = getDateSpanPO(key);
        String dateSpanType = dateSpanPO.getDateSpanType();
        Date startSpanDate = dateSpanPO.getStartDateSpan();
        Date endSpanDate = dateSpanPO.getEndDateSpan();
        parameter.setCustomParam("span_date_type", dateSpanType);
        parameter.setCustomParam("start_span_date", startSpanDate == null ? null : DateUtil.format(startSpanDate, pattern));
        parameter.setCustomParam("end_span_date", endSpanDate == null ? null : DateUtil.format(endSpanDate, pattern));
        getView().showForm(parameter);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Acts only when the callback id is a cached panel key and the picker returned data;
        // closing without a result leaves the panel as it was. The result map is read under
        // dateSpanType, startTime and endTime, with both times expected to be Date objects.
        if (getDateSpanContrlNames().contains(actionId) && closedCallBackEvent.getReturnData() != null) {
            // 时间控件修改
            Label dateSpanLabel = getView().getControl(actionId + "_label");
            //返回值
            Map<String, Object> returnDataMap = (HashMap<String, Object>) closedCallBackEvent.getReturnData();
            //获取时间范围类型
            String dateSpanType = (String) returnDataMap.get("dateSpanType");
            //获取开始时间
            Date startTime = (Date) returnDataMap.get("startTime");
            //获取结束时间
            Date endTime = (Date) returnDataMap.get("endTime");
            // 获取默认时间
            Map<String, String> defaultDateSpanTypeMap = getDefaultDateSpanTypeMap();
            // 保存开始时间
            getPageCache().put("start_" + actionId, startTime == null ? null : DateUtil.format(startTime, pattern));
            // 保存结束时间
            getPageCache().put("end_" + actionId, endTime == null ? null : DateUtil.format(endTime, pattern));
            // A custom range is labelled with its own dates in the form start ~ end, both as
            // yyyy/MM/dd, instead of a type name; both dates are formatted directly, so this
            // branch expects startTime and endTime to be non-null.
            if (DateSpanEnum.CUSTOM.getNumber().equals(dateSpanType)) {
                // 自定义
                // yyyy/MM/dd
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
                // 把类型放进缓存
                getPageCache().put("type_" + actionId, DateSpanEnum.CUSTOM.getNumber());
                // 修改标签值
                if (dateSpanLabel != null) {
                    dateSpanLabel.setText(dateFormat.format(startTime) + " ~ " + dateFormat.format(endTime));
                }
                // Recording the chosen type in the default map means the next run of
                // initializeDateSpanLabel starts this panel from the chosen type.
                defaultDateSpanTypeMap.put(actionId, DateSpanEnum.CUSTOM.getNumber());
            } else {
                // 把类型放进缓存
                getPageCache().put("type_" + actionId, dateSpanType);
                // 修改标签值
                if (dateSpanLabel != null) {
                    dateSpanLabel.setText(DateSpanEnum.getNameByNumber(dateSpanType));
                }
                defaultDateSpanTypeMap.put(actionId, dateSpanType);
            }
            // The whole map is written back, so the entries of the other panels are kept.
            saveDefaultDateSpanTypeMap(defaultDateSpanTypeMap);
            // 时间类型切换完成之后操作（钩子方法）
            operationAfterSwitchDateSpan(getDateSpanPO(actionId));
        }
    }

    /**
     * 时间类型切换完成之后操作（钩子方法）
     * 需子类重写
     */
    protected void operationAfterSwitchDateSpan(DateSpanPO dateSpanPO) {

    }

    /**
     * 获取时间范围控件名集合
     *
     * @return controlNames
     */
    protected List<String> getDateSpanContrlNames() {
        // Returns a new mutable list split from the cached string; it needs date_span_controls to
        // have been cached first by registerListener or afterCreateNewData.
        return new ArrayList<>(Arrays.asList(getPageCache().get("date_span_controls").split(",")));
    }

    /**
     * 获取默认的时间类型
     *
     * @return Map key:控件Key values:时间类型{@link DateSpanEnum}
     */
    protected Map<String, String> getDefaultDateSpanTypeMap() {
        // Yields an empty map when nothing is cached or the JSON cannot be read, so callers such
        // as closedCallBack can put into the result directly; a read error is only logged.
        Map<String, String> defaultDateTypeMap = new HashMap<>();
        String defaultDateTypes = getPageCache().get("defaultDateTypes");
        try {
            if (StringUtils.isNotBlank(defaultDateTypes)) {
                defaultDateTypeMap = objectMapper.reader().readValue(defaultDateTypes, Map.class);
            }
        } catch (Exception e) {
            log.error("序列化异常 ：" + e.getMessage());
        }
        return defaultDateTypeMap;
    }

    private void saveDefaultDateSpanTypeMap(Map<String, String> defaultDateTypes) {
        // On a serialization error the previously cached JSON stays in place and the error is
        // logged.
        ObjectWriter writer = objectMapper.writer();
        try {
            getPageCache().put("defaultDateTypes", writer.writeValueAsString(defaultDateTypes));
        } catch (JsonProcessingException e) {
            log.error("反序列化异常 ：" + e.getMessage());
        }
    }

    /**
     * 获取时间范围对象（非默认时间控件key）
     *
     * @param actionId 时间控件key
     */
    protected DateSpanPO getDateSpanPO(String actionId) {
        // Rebuilds the range from the three cache entries of the given key; the type is null if it
        // was never cached, and a blank or missing date string gives a null date. If the start
        // string fails to parse, the end is never parsed, so both dates come back null and the
        // error is logged.
        String type = getPageCache().get("type_" + actionId);
        String startSpanDateStr = getPageCache().get("start_" + actionId);
        String endSpanDateStr = getPageCache().get("end_" + actionId);
        Date start = null;
        Date end = null;
        try {
            if (StringUtils.isNotBlank(startSpanDateStr)) {
                start = DateUtil.parse(startSpanDateStr, pattern);
            }

            if (StringUtils.isNotBlank(endSpanDateStr)) {
                end = DateUtil.parse(endSpanDateStr, pattern);
            }
        } catch (ParseException e) {
            log.error("时间Date解析错误 ：" + e.getMessage());
        }
        return new DateSpanPO(type, start, end);
    }

    /**
     * 获取时间范围对象（默认时间控件）
     */
    protected DateSpanPO getDateSpanPO() {
        return getDateSpanPO(DEFAULT_DATE_SPAN);
    }

    /**
     * 设置时间范围对象（非默认时间控件）
     *
     * @param dateSpanPO 时间范围对象
     */
    protected void setDateSpanPO(String actionId, DateSpanPO dateSpanPO) {
        // A null argument changes nothing; otherwise the type and both dates overwrite this
        // panel's cache entries, but neither the label nor the default type map is updated.
        if (dateSpanPO == null) {
            return;
        }
        Date startDateSpan = dateSpanPO.getStartDateSpan();
        Date endDateSpan = dateSpanPO.getEndDateSpan();
        getPageCache().put("type_" + actionId, dateSpanPO.getDateSpanType());
        getPageCache().put("start_" + actionId, startDateSpan == null ? null : DateUtil.format(startDateSpan, pattern));
        getPageCache().put("end_" + actionId, endDateSpan == null ? null : DateUtil.format(endDateSpan, pattern));
    }

    protected void setDateSpanPO(DateSpanPO dateSpanPO) {
        setDateSpanPO(DEFAULT_DATE_SPAN, dateSpanPO);
    }
}
