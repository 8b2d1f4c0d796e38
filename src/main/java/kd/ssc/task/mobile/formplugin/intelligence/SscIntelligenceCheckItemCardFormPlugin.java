/*
 * Drives the mobile card that shows the automated share of check items in a shared-service center.
 * afterBindData fills three labels from the per-task-bill check-item map returned by
 * SscIntelligenceCheckItemDataHelper. Clicking "vector_tip" opens an explanatory tip, and clicking
 * "detail_label" opens the floating detail form for the same center and user group. Only the first
 * computed percent text is stored in the "CACHE_SHARE_VALUE" page entry, because it is put only
 * while absent. fillSscCardShareParam adds the card title and formatted share content on top of
 * the base share arguments.
 */
package kd.ssc.task.mobile.formplugin.intelligence;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.orm.util.CollectionUtils;
import kd.ssc.task.mobile.enums.CardEnum;
import kd.ssc.task.mobile.formplugin.PageUtils;
import kd.ssc.task.mobile.formplugin.index.SscCardTemplatePlugin;

public class SscIntelligenceCheckItemCardFormPlugin extends SscCardTemplatePlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both keys must be registered here, or click never receives events for them.
        this.addClickListeners(new String[]{"detail_label","vector_tip"});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        initialIntelligenceCheckItemPercent();
    }

    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (StringUtils.equals(key, "vector_tip")) {
            PageUtils.showTip(this.getView(), ResManager.loadKDString("检查项自动化率","SscIntelligenceCheckItemCardFormPlugin_3","ssc-task-mobile",new Object[0]), ResManager.loadKDString("共享中心下自动化检查项占总检查项的比例","SscIntelligenceCheckItemCardFormPlugin_4","ssc-task-mobile",new Object[0]));
        } else if (StringUtils.equals(key, "detail_label")) {
            jumpToInteCheckItemDetailDistributePage();
        }
    }

    /**
     * Fills the percent, manual-count and automated-count labels. In each map entry the false key
     * holds that task bill's manual check-item ids. The automated count comes from
     * getInteCheckItemCountByInteScheme with -1L. The percent is automated over all items, to one
     * decimal place. For example, 30 automated and 90 manual items give 30 * 100 / 120 = "25.0%".
     */
    private void initialIntelligenceCheckItemPercent(){
        int allInteCheckItemCount = 0;
        int allArtiCheckItemCount = 0;
        Map<Long, Map<Boolean, Set<Long>>> checkItemIdListMapByTaskBill = SscIntelligenceCheckItemDataHelper.getCheckItemIdListMapByTaskBill(this.getSscid());
        Label inteCheckPercentLabel = this.getControl("label_intecheck_percent");
        Label artificialCountLabel = this.getControl("artificial_count");
        Label intelligenceCountLabel = this.getControl("intelligence_count");

        // With no data the percent shows "-" and both counts show 0. It returns early so the
        // division below is never reached.
        if (CollectionUtils.isEmpty(checkItemIdListMapByTaskBill)){
            inteCheckPercentLabel.setText("-");
            artificialCountLabel.setText(String.valueOf(allArtiCheckItemCount));
            intelligenceCountLabel.setText(String.valueOf(allInteCheckItemCount));
            if (this.getPageCache().get("CACHE_SHARE_VALUE") == null)
                this.getPageCache().put("CACHE_SHARE_VALUE", "-");
            return;
        }
        allInteCheckItemCount = SscIntelligenceCheckItemDataHelper.getInteCheckItemCountByInteScheme(checkItemIdListMapByTaskBill, -1L);
        // Sums the sizes of every task bill's false set to get the manual check-item total.
        allArtiCheckItemCount = checkItemIdListMapByTaskBill.values().stream().map(booleanSetMap -> {
            return booleanSetMap.get(false).size();
        }).reduce(Integer::sum).orElse(0);

        // When both totals are zero, "0.0%" is shown instead of dividing by zero, to tell an empty
        // result apart from missing data.
        if (allArtiCheckItemCount + allInteCheckItemCount == 0) {
            inteCheckPercentLabel.setText("0.0%");
            if (this.getPageCache().get("CACHE_SHARE_VALUE") == null)
                this.getPageCache().put("CACHE_SHARE_VALUE", "0.0%");
        } else {
            String inteCheckPercent = new BigDecimal(allInteCheckItemCount).multiply(new BigDecimal(100))
                    .divide(new BigDecimal(allArtiCheckItemCount + allInteCheckItemCount), 1, RoundingMode.HALF_UP)
                    .toString();
            inteCheckPercentLabel.setText((inteCheckPercent + "%"));
            if (this.getPageCache().get("CACHE_SHARE_VALUE") == null)
                this.getPageCache().put("CACHE_SHARE_VALUE", inteCheckPercent + "%");

        }
        artificialCountLabel.setText(String.valueOf(allArtiCheckItemCount));
        intelligenceCountLabel.setText(String.valueOf(allInteCheckItemCount));
    }

    private void jumpToInteCheckItemDetailDistributePage(){
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId("ssc_checkitem_detail_m");
        parameter.setCaption(ResManager.loadKDString("检查项自动化率","SscIntelligenceCheckItemCardFormPlugin_3","ssc-task-mobile",new Object[0]));
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        // The detail form receives the center and user group as strings through custom parameters.
        parameter.setCustomParam("sharecenter", this.getSscid().toString());
        parameter.setCustomParam("usergroup", this.getUsergroup().toString());
        this.getView().showForm(parameter);
    }

    @Override
    protected void fillSscCardShareParam(HashMap<String, Object> args) {
        super.fillSscCardShareParam(args);
        args.put("title", CardEnum.InteCheckItemPercentCard.getCaption());
        // The loaded text has one %s slot, which getShareContent fills. The result is used both as
        // the share content and as the cell content.
        String content = getShareContent(ResManager.loadKDString("当前自动化率：%s","SscIntelligenceCheckItemCardFormPlugin_2", "ssc-task-mobile",new Object[0]));
        args.put("content", content);
        args.put("cellContent", content);
    }
}
