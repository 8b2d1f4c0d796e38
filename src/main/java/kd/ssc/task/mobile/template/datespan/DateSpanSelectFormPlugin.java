/*
 * Drives a mobile dialog for choosing a date range: the radio field datespan_radio holds a preset
 * code, and the DateRangeEdit control custom holds start and end date fields. The opener passes
 * span_date_type, start_span_date and end_span_date as custom parameters; new data preselects from
 * them, defaulting to today, and afterBindData copies them into the page cache. Picking a preset
 * fills the date fields, while editing a date clears the radio, so a blank radio means a custom
 * range. Confirm compares the choice with the cached one and returns a map of dateSpanType,
 * startTime and endTime to the parent only when it changed.
 */
package kd.ssc.task.mobile.template.datespan;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Objects;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * <note>
 <b>日期范围选择框表单插件</b>
 <p>定义多种快捷日期范围，并且可以自定义时间范围</p>
 <p>需要配合返回日期跨度的方法 {@link #getDateSpanPO()}使用</p>
 </note>
 *
 * @see {@link #getDateSpanPO()}
 *
 */
public class DateSpanSelectFormPlugin extends AbstractMobFormPlugin {

    private static final Log log = LogFactory.getLog(DateSpanSelectFormPlugin.class);

    /**
     * Used by every parse and format in this instance; SimpleDateFormat keeps mutable state, so it
     * must not be used from several threads at once.
     */
    private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both keys are handled in click; no other control is listened to here.
        addClickListeners(new String[]{"confirm_button", "datetime_close"});
    }
    
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Reads the show parameters rather than the model, so the cache records what the opener
        // passed, with null dates stored as null.
        final DateSpanPO dateSpanPO = getDateSpanPO();
        String dateSpanType = dateSpanPO.getDateSpanType();
        Date startSpanDate = dateSpanPO.getStartDateSpan();
        Date endSpanDate = dateSpanPO.getEndDateSpan();

        // 为了判断选择没有变化
        getPageCache().put("oldDateSpanType",dateSpanType);
        getPageCache().put("oldStartDateSpanStr", startSpanDate == null ? null : simpleDateFormat.format(startSpanDate));
        getPageCache().put("oldEndDateSpanStr",endSpanDate == null ? null : simpleDateFormat.format(endSpanDate));
    }

    
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initializeDefaultDateSpan();
    }

    /**
     * 初始化时间选中的日期
     */
    private void initializeDefaultDateSpan(){
        // 首先通过入参来设置默认值，没有的设置为 今日, 如果默认选择的是“自定义”时，设置框内日期
        String defaultDateSpan = getDefaultDateSpanStr();
        // A custom default copies the passed dates into the fields and leaves the radio empty,
        // which marks the choice as custom for confirm.
        if(DateSpanEnum.CUSTOM.getNumber().equals(defaultDateSpan)){
            fillExistCustomDateSpan();
            // 清空选择的
            getModel().setValue("datespan_radio",null);
        }else{
            // The radio and the range fields are set inside beginInit/endInit, so filling the dates
            // does not reach the date-field branch of propertyChanged, which clears the radio.
            getModel().beginInit();
            getModel().setValue("datespan_radio", defaultDateSpan);
            fillCustomDateSpan(DateSpanEnum.getDateSpanByType(defaultDateSpan));
            getModel().endInit();
        }
    }
    

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("confirm_button".equals(key)) {
            // A blank radio means the dates were typed or kept as custom; packageReturnDataMap
            // then reads the date fields.
            String newDateSpanType = (String) getModel().getValue("datespan_radio");
            HashMap<String,Object> returnDataMap = packageReturnDataMap(newDateSpanType);

            String oldDateSpanType = getPageCache().get("oldDateSpanType");
            String oldStartDateSpanStr = getPageCache().get("oldStartDateSpanStr");
            String oldEndDateSpanStr = getPageCache().get("oldEndDateSpanStr");

            Date newStartTime = (Date)returnDataMap.get("startTime");
            Date newEndTime = (Date)returnDataMap.get("endTime");

            // 选择的选项没有变化，直接关闭
            if(StringUtils.equals(newDateSpanType,oldDateSpanType) && !DateSpanEnum.CUSTOM.getNumber().equals(oldDateSpanType)){
                // Same preset as before: closes without returning anything, so the parent keeps
                // its range.
                getView().close();
            }else if(StringUtils.equals(newDateSpanType,oldDateSpanType) && DateSpanEnum.CUSTOM.getNumber().equals(oldDateSpanType)){
                assert oldStartDateSpanStr != null;
                // 判断日期选择有没有变化
                if(!oldStartDateSpanStr.equals(simpleDateFormat.format(newStartTime)) || !oldEndDateSpanStr.equals(simpleDateFormat.format(newEndTime))){
                    // Only the yyyy/MM/dd text is compared, so bounds on the same days but with
                    // other times count as unchanged and nothing is returned.
                    getView().returnDataToParent(returnDataMap);
                }
                getView().close();
            }else{
                // Any change of type, including preset to custom or back, returns the map and
                // closes.
                getView().returnDataToParent(returnDataMap);
                getView().close();
            }
           
        } else if ("datetime_close".equals(key)) {
            getView().close();
        }
    }

    /**
     * For a preset the dates are recomputed from the enum, not read from the fields, and a null
     * bound is left out, so unlimit yields a map with only dateSpanType. For a blank type the
     * field values are put as they are, null included.
     */
    private HashMap<String,Object> packageReturnDataMap(String newDateSpanType){
        HashMap<String,Object> returnDataMap = new HashMap<>();
        if(StringUtils.isNotBlank(newDateSpanType)){
            DateRangePO dateRangePO = DateSpanEnum.getDateSpanByType(newDateSpanType);
            returnDataMap.put("dateSpanType",newDateSpanType);
            if(Objects.nonNull(dateRangePO.getStartDate())){
                returnDataMap.put("startTime",dateRangePO.getStartDate());
            }
            if(Objects.nonNull(dateRangePO.getEndDate())){
                returnDataMap.put("endTime",dateRangePO.getEndDate());
            }
        }else{
            // 说明是自定义时间
            DateRangeEdit custom = (DateRangeEdit)this.getControl("custom");
            String startDateFieldKey = custom.getStartDateFieldKey();
            String endDateFieldKey = custom.getEndDateFieldKey();

            returnDataMap.put("dateSpanType",DateSpanEnum.CUSTOM.getNumber());
            returnDataMap.put("startTime",getModel().getValue(startDateFieldKey));
            returnDataMap.put("endTime",getModel().getValue(endDateFieldKey));
        }

        return returnDataMap;
    }

    
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        String dateSpan = (String) getModel().getValue("datespan_radio");
        if ("datespan_radio".equals(propName) && StringUtils.isNotBlank(dateSpan)) {
            // Same init bracket as in initializeDefaultDateSpan; updateView then shows the filled
            // dates in the custom control.
            getModel().beginInit();
            fillCustomDateSpan(DateSpanEnum.getDateSpanByType(dateSpan));
            getModel().endInit();
            getView().updateView("custom");
        } else if("daterangefield_startdate".equals(propName) || "daterangefield_enddate".equals(propName)){
            // A hand-edited date turns the choice into custom; the resulting radio change reaches
            // this method with a blank value and does nothing more.
            getModel().setValue("datespan_radio", null);
        }
    }

    /**
     * 填写日期选择框
     * @param dateRangePO：已经存在的自定义日期跨度
     */
    private void fillCustomDateSpan(DateRangePO dateRangePO){
        DateRangeEdit custom = (DateRangeEdit)this.getControl("custom");
        String startDateFieldKey = custom.getStartDateFieldKey();
        String endDateFieldKey = custom.getEndDateFieldKey();

        // Both bounds must be present to copy; otherwise both fields are cleared, as for unlimit.
        if(Objects.nonNull(dateRangePO.getStartDate()) && Objects.nonNull(dateRangePO.getEndDate())){
            getModel().setValue(startDateFieldKey,dateRangePO.getStartDate());
            getModel().setValue(endDateFieldKey,dateRangePO.getEndDate());
        }else{
            getModel().setValue(startDateFieldKey,null);
            getModel().setValue(endDateFieldKey,null);
        }
    }

    private void fillExistCustomDateSpan(){
        DateRangeEdit custom = (DateRangeEdit)this.getControl("custom");
        String startDateFieldKey = custom.getStartDateFieldKey();
        String endDateFieldKey = custom.getEndDateFieldKey();

        final DateSpanPO dateSpanPO = getDateSpanPO();
        // Parsed parameter dates are copied as is, so a missing or unparsable one leaves its field
        // empty.
        getModel().setValue(startDateFieldKey,dateSpanPO.getStartDateSpan());
        getModel().setValue(endDateFieldKey,dateSpanPO.getEndDateSpan());
    }


    /**
     *  获取默认选项，不传就为今日
     */
    private String getDefaultDateSpanStr(){
        String dateSpanType = getDateSpanPO().getDateSpanType();
        return (StringUtils.isBlank(dateSpanType)) ? DateSpanEnum.TODAY.getNumber() : dateSpanType;
    }

    /**
     * 获取表单传入参数构建 {@link DateSpanPO}
     */
    protected DateSpanPO getDateSpanPO(){
        // Parameters are re-read on each call, so every caller sees the values the view was opened
        // with.
        String type = (String) this.getView().getFormShowParameter().getCustomParam("span_date_type");
        String startSpanDateStr = (String) this.getView().getFormShowParameter().getCustomParam("start_span_date");
        String endSpanDateStr = (String) this.getView().getFormShowParameter().getCustomParam("end_span_date");



        Date start = null, end = null;
        // Dates are expected as yyyy/MM/dd; a failure is only logged, and since start is parsed
        // first, a bad start also leaves end null.
        try {
            if(StringUtils.isNotBlank(startSpanDateStr)){
                start = simpleDateFormat.parse(startSpanDateStr);
            }
            if(StringUtils.isNotBlank(endSpanDateStr)){
                end = simpleDateFormat.parse(endSpanDateStr);
            }
        } catch (ParseException e) {
            log.error("时间Date解析错误 ："+e.getMessage());
        }

        // The type may be null when the parameter is absent.
        return new DateSpanPO(type,start,end);
    }



    
}
