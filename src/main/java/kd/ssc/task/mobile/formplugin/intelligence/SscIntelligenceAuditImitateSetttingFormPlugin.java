/*
 * Lets the user pick a simulated automated-audit percent on a slider and hands it back to the
 * opening form. registerListener subscribes the plugin to the slider, so every slider change
 * reaches update, which calls initializeSliderPanel just as afterBindData does on first display.
 * That method is the only writer of the "imitate_value" page cache entry. afterDoOperation reads
 * that entry when a successful "confirm" operation finishes.
 */
package kd.ssc.task.mobile.formplugin.intelligence;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Slider;
import kd.bos.form.control.events.SliderEvent;
import kd.bos.form.control.events.SliderListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractMobFormPlugin;

public class SscIntelligenceAuditImitateSetttingFormPlugin extends AbstractMobFormPlugin implements SliderListener {
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Slider slider = this.getControl("sliderap");
        slider.addSliderListener(this);
    }

    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        initializeSliderPanel(null);
    }

    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        super.afterDoOperation(afterDoOperationEventArgs);
        if (afterDoOperationEventArgs.getOperationResult() != null && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            if ("confirm".equals(afterDoOperationEventArgs.getOperateKey())) {
                // Returns the value cached by the last initializeSliderPanel call, so the parent
                // gets the clamped value rather than the raw slider position.
                this.getView().returnDataToParent(this.getPageCache().get("imitate_value"));
                this.getView().close();
            }
        }
    }

    /**
     * newImitateValue is null on first display; otherwise it is the slider's new position. The
     * method resolves it into a percent string, caches it and pushes it back to the slider.
     */
    private void initializeSliderPanel(Integer newImitateValue){
        String imitateValue = null;
        BigDecimal current_inte_audit_percent = BigDecimal.ZERO;
        String currentInteAuditPercentStr = (String)this.getView().getFormShowParameter().getCustomParam("current_inte_audit_percent");
        if (currentInteAuditPercentStr != null){
            current_inte_audit_percent = new BigDecimal(currentInteAuditPercentStr);
        }
        // The current percent is rounded to a whole number, e.g. "37.6" becomes "38", and a
        // missing parameter gives "0".
        String currentInteAuditPercent = current_inte_audit_percent.setScale(0, RoundingMode.HALF_UP).toString();
        String imitateInteAuditPercent = (String)this.getView().getFormShowParameter().getCustomParam("imitate_inte_audit_percent");
        if (newImitateValue == null){
            // On first display a non-blank saved simulated percent wins; otherwise the slider
            // starts at the current percent.
            imitateValue = StringUtils.isNotBlank(imitateInteAuditPercent)?imitateInteAuditPercent:currentInteAuditPercent;
        }else {
            // the simulated value never goes below the current percent
            imitateValue = new BigDecimal(currentInteAuditPercent).compareTo(new BigDecimal(newImitateValue)) > 0?currentInteAuditPercent:newImitateValue.toString();
        }
        // The cache must be updated before the slider is reset, because confirm reads only this
        // entry.
        this.getPageCache().put("imitate_value",imitateValue);
        Slider slider = this.getControl("sliderap");
        // Writing the clamped value back snaps the slider up to the current percent when the user
        // dragged below it; with current "38", dragging to 30 shows 38 again.
        slider.setSliderValue(0, Integer.parseInt(imitateValue));
    }

    @Override
    public void update(SliderEvent sliderEvent) {
        // Index 1 of the event value is taken as the position, matching the second value written
        // by setSliderValue.
        initializeSliderPanel((Integer)sliderEvent.getValue()[1]);
    }
}
