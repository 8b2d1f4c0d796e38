/*
 * Adds a date-range picker on top of the card template, for subclasses that must react to a chosen
 * range. A click on the panel opens a bottom modal selector with the current range. When it
 * closes, the returned range is cached as JSON in the page cache, passed to the abstract
 * dateRangeChange and shown on the label. The current range comes from the page cache first, then
 * from the "dateRange" custom param, then from a current-month default.
 */
package kd.ssc.task.mobile.formplugin.index;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.ssc.task.mobile.template.datespan.DateRangePO;
import kd.ssc.task.mobile.template.datespan.DateSpanEnum;
import kd.ssc.task.mobile.utils.CastUtils;

/**
 * 日期区间选择器，及其扩展属性
 */
public abstract class SscCardTemplateSingleDateSpanPlugin extends SscCardTemplatePlugin {

    private static final String ACTIONID_DATERANGE = "ACTIONID_DATERANGE";
    private static final String CTRL_DATE_SPAN_PANEL = "date_span_panel";
    private static final String CTRL_DATE_SPAN_LABEL = "date_span_panel_label";
    /**
     * Page-cache key that holds the selected range as JSON.
     */
    private static final String CACHE_DateRangePO = "CACHE_DateRangePO";

    /**
     * 日期变更时处理
     */
    protected abstract void dateRangeChange(DateRangePO dateRange);

    /**
     * 设置分享数据，仅本月区间时缓存
     */
    protected void setShareValue(DateRangePO dateRange, String value) {
        // Only a current-month range writes the share value. Other ranges leave any earlier cached
        // value in place.
        if (DateSpanEnum.CURRENT_MONTH.getNumber().equals(dateRange.getSpanType())) {
            this.getPageCache().put(CACHE_SHARE_VALUE, value);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(CTRL_DATE_SPAN_PANEL);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Runs after the parent's setup, so the onlyRead hook has already run before the label
        // shows the resolved range.
        this.initDateRangePanel();
    }

    protected void initDateRangePanel() {
        DateRangePO dateRangePO = getDateRange();
        Label dateSpanLabel = (Label) this.getView().getControl(CTRL_DATE_SPAN_LABEL);
        dateSpanLabel.setText(dateRangePO.getSpanTypeDesc());
    }

    protected DateRangePO getDefaultDateRangePO() {
        // Subclasses override this to start from a range other than the current month.
        return new DateRangePO(DateSpanEnum.CURRENT_MONTH);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (CTRL_DATE_SPAN_PANEL.contains(key)) {
            this.showDateSpanSelectModalPage();
        }
    }

    protected void showDateSpanSelectModalPage() {
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId("ssc_datespan_select_m");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, String> custParam = new HashMap<>();
        custParam.put("position", "bottom");
        parameter.getOpenStyle().setCustParam(custParam);
        // The action id routes the modal's result back to closedCallBack.
        parameter.setCloseCallBack(new CloseCallBack(this, ACTIONID_DATERANGE));
        DateRangePO dateRange = getDateRange();
        // The selector is opened with the current range's type and dates, so it starts on the
        // range now shown.
        parameter.setCustomParam("span_date_type", dateRange.getSpanType());
        parameter.setCustomParam("start_span_date", dateRange.getStartDateStr());
        parameter.setCustomParam("end_span_date", dateRange.getEndDateStr());
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        // Return data is null when the modal closes without a choice, and then the range stays as
        // it was.
        if (ACTIONID_DATERANGE.contains(actionId) && closedCallBackEvent.getReturnData() != null) {
            Label dateSpanLabel = (Label) this.getView().getControl(CTRL_DATE_SPAN_LABEL);

            Map<String, Object> returnDataMap = CastUtils.cast(closedCallBackEvent.getReturnData());
            // The return map must hold "dateSpanType" as a String and "startTime" and "endTime" as
            // Dates; other types throw ClassCastException.
            DateRangePO dateRange = new DateRangePO((String) returnDataMap.get("dateSpanType"),
                    (Date) returnDataMap.get("startTime"), (Date) returnDataMap.get("endTime"));
            // The range is cached before dateRangeChange runs, so any getDateRange call inside the
            // subclass already sees the new range.
            cacheDateRangePO(SerializationUtils.toJsonString(dateRange));
            this.dateRangeChange(dateRange);
            dateSpanLabel.setText(dateRange.getSpanTypeDesc());
        }
    }

    /**
     * 缓存日期区间
     *
     * @param dateRangeStr 日期区间序列化后的json
     */
    protected void cacheDateRangePO(String dateRangeStr) {
        this.getPageCache().put(CACHE_DateRangePO, dateRangeStr);
    }

    /**
     * 获取日期区间
     *
     * @return 日期区间
     */
    protected DateRangePO getDateRange() {
        String dateRangeJson = this.getPageCache().get(CACHE_DateRangePO);
        if (dateRangeJson == null) {
            dateRangeJson = (String) getView().getFormShowParameter().getCustomParam("dateRange");
            if (dateRangeJson == null) {
                return getDefaultDateRangePO();
            }
            // A range from the custom param is cached, so later reads skip the param. The default
            // is not cached and is built again on each call.
            cacheDateRangePO(dateRangeJson);
        }
        return SerializationUtils.fromJsonString(dateRangeJson, DateRangePO.class);
    }

    /**
     * 获取日期区间的json
     *
     * @return 日期区间序列化后的json
     */
    protected String getDateRangeStr() {
        // Reads only the page cache. When nothing is cached, it returns the default range
        // serialized to JSON.
        String dateRangeJson = this.getPageCache().get(CACHE_DateRangePO);
        if (dateRangeJson == null) {
            return SerializationUtils.toJsonString(this.getDefaultDateRangePO());
        }
        return dateRangeJson;
    }
}
