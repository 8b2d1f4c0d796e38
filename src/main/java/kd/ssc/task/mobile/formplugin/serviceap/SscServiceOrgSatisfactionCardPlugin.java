/*
 * Drives a mobile card that uses a radar graph to compare a chosen service organization's
 * satisfaction indicators against the average, within the card's date span. On creation it picks
 * the default comparison organization from the first entry of an ordered task-count list, and
 * falls back to an unlimited span when the current span has none. The page cache holds "1"/"0"
 * string flags for the average legend, the organization legend, the suggestion panel and an
 * empty-data marker. Clicks flip these flags, and the private update methods read them to set
 * control visibility. Changing the date span, the comparison organization or a legend flag redraws
 * the graph and then refreshes visibility.
 */
package kd.ssc.task.mobile.formplugin.serviceap;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.ssc.task.mobile.common.OrgRelationQueryHelper;
import kd.ssc.task.mobile.enums.CardEnum;
import kd.ssc.task.mobile.formplugin.PageUtils;
import kd.ssc.task.mobile.formplugin.index.SscDateSpanCardTemplatePlugin;
import kd.ssc.task.mobile.formplugin.serviceap.datahelper.SscServiceOrgSatisfactionDataHelper;
import kd.ssc.task.mobile.formplugin.serviceap.graph.RadarGraphOfServiceOrgSatisfaction;
import kd.ssc.task.mobile.task.ITransferDataBuilder;
import kd.ssc.task.mobile.template.DynamicTabTemplatePlugin;
import kd.ssc.task.mobile.template.data.TransferData;
import kd.ssc.task.mobile.template.datespan.DateSpanEnum;
import kd.ssc.task.mobile.template.datespan.DateSpanPO;
import kd.ssc.task.mobile.template.enums.BaseDataEnum;

public class SscServiceOrgSatisfactionCardPlugin extends SscDateSpanCardTemplatePlugin {

    private static final Log log = LogFactory.getLog(SscServiceOrgSatisfactionCardPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each key registered here is matched by string in click, so a renamed control key must
        // change in both places.
        this.addClickListeners("up_down_flex", "up_down_flex_2","average_color_label_on","average_color_label_off","vectorap1", "org_color_label_on", "org_color_label_off", "org_switch_button", "suggestion_flex_2", "suggestion_flex_3", "suggestion_flex_4", "suggestion_flex_5");

        BasedataEdit orgF7 = this.getControl("compare_org");
        orgF7.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent evt) {
                // The lookup runs each time the picker opens, so the selectable organizations
                // follow the current service center id rather than a list cached at registration.
                List<Long> allToOrg = OrgRelationQueryHelper.getFromOrgList(getSscid());
                QFilter qFilter = new QFilter("id", "in", allToOrg);
                evt.addCustomQFilter(qFilter);
            }
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The key of the list's first entry becomes the default comparison organization.
        List<Map.Entry<Long, BigDecimal>> orderedRecTaskCountEntry = SscServiceOrgSatisfactionDataHelper.orderedRecTaskCountEntry(getSscid(), getDateSpanPO());
        if (CollectionUtils.isEmpty(orderedRecTaskCountEntry)) {
            // This flag is written here, before binding, because afterBindData reads it to decide
            // whether to show the placeholder instead of the graph.
            getPageCache().put("isEmpty", "1");
            // With no start or end date, the unlimited span still lets a default organization be
            // chosen even though the current span has no data.
            List<Map.Entry<Long, BigDecimal>> newOrderedRecTaskCountEntry = SscServiceOrgSatisfactionDataHelper.orderedRecTaskCountEntry(getSscid(), new DateSpanPO(DateSpanEnum.UNLIMIT.getNumber(), null, null));
            log.info("卡片初始化时的组织集合数据" + newOrderedRecTaskCountEntry.size() + " --- " + newOrderedRecTaskCountEntry);
            // If even the unlimited span returns nothing, compare_org stays unset, and btnAnalyse
            // then does nothing.
            if (!CollectionUtils.isEmpty(newOrderedRecTaskCountEntry)) {
                this.getModel().setValue("compare_org", newOrderedRecTaskCountEntry.get(0).getKey());
            }
        } else {
            this.getModel().setValue("compare_org", orderedRecTaskCountEntry.get(0).getKey());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 初始化各个控件的状态
        this.getPageCache().put("average_domain_on_off", "1");
        this.getPageCache().put("org_domain_on_off", "1");
        this.getPageCache().put("advance_suggestion_panel", "0");

        // An empty card shows only the default placeholder and returns before drawing the graph or
        // updating the legend and panel controls.
        if ("1".equals(this.getPageCache().get("isEmpty"))) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"contentflexcore", "suggestion_panel"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"defaultflex"});
            return;
        }

        //初始化雷达图
        RadarGraphOfServiceOrgSatisfaction.initRadarGraph(this.getView(), this.getDateSpanPO(), false);
        // Initial draws and data changes pass false as the graph's last argument, while the legend
        // clicks below pass true.
        this.updateLegendVisible();
        this.updateAdvanceSuggestionPanelVisible();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("up_down_flex".equals(key) || "up_down_flex_2".equals(key)) {
            // Toggles the panel flag: "0" becomes "1", and "1" or a missing value becomes "0", so
            // the first click after binding expands the panel.
            String suggestion_panel_on_off = "0".equals(this.getPageCache().get("advance_suggestion_panel")) ? "1" : "0";
            this.getPageCache().put("advance_suggestion_panel", suggestion_panel_on_off);
            this.updateAdvanceSuggestionPanelVisible();
        } else if ("average_color_label_on".equals(key)) {
            // Clicking the visible "on" label stores "0", and updateLegendVisible then swaps it
            // for the "off" label.
            this.getPageCache().put("average_domain_on_off", "0");
            RadarGraphOfServiceOrgSatisfaction.initRadarGraph(this.getView(), this.getDateSpanPO(), true);
            this.updateLegendVisible();
        } else if ("average_color_label_off".equals(key)) {
            // Reverse of the branch above: storing "1" shows the "on" label again after the
            // redraw.
            this.getPageCache().put("average_domain_on_off", "1");
            RadarGraphOfServiceOrgSatisfaction.initRadarGraph(this.getView(), this.getDateSpanPO(), true);
            this.updateLegendVisible();
        } else if ("org_color_label_on".equals(key)) {
            this.getPageCache().put("org_domain_on_off", "0");
            RadarGraphOfServiceOrgSatisfaction.initRadarGraph(this.getView(), this.getDateSpanPO(), true);
            this.updateLegendVisible();

        } else if ("org_color_label_off".equals(key)) {
            this.getPageCache().put("org_domain_on_off", "1");
            RadarGraphOfServiceOrgSatisfaction.initRadarGraph(this.getView(), this.getDateSpanPO(), true);
            this.updateLegendVisible();
        } else if ("suggestion_flex_2".equals(key)) {
            // Each suggestion button drills into a different indicator card, scoped to the
            // comparison organization by btnAnalyse.
            this.btnAnalyse(CardEnum.AverageAging);
        } else if ("suggestion_flex_3".equals(key)) {
            this.btnAnalyse(CardEnum.LotRejectRateCard);
        } else if ("suggestion_flex_4".equals(key)) {
            this.btnAnalyse(CardEnum.SweepRateBackCard);
        } else if ("suggestion_flex_5".equals(key)) {
            this.btnAnalyse(CardEnum.OverDueRateCard);
        } else if ("vectorap1".equals(key)) {
            // The info icon only shows a localized title and explanation tip and changes no state.
            PageUtils.showTip(this.getView(), ResManager.loadKDString("服务组织满意度分析", "SscServiceOrgSatisfactionCardPlugin_5", "ssc-task-mobile", new Object[0]), ResManager.loadKDString("通过分析5个影响满意度的指标与均值的对比，评估当前组织的满意度", "SscServiceOrgSatisfactionCardPlugin_6", "ssc-task-mobile", new Object[0]));
        }

    }

    /**
     * Only "0" counts as collapsed; any other value shows the expanded state. Exactly one of the
     * two toggle containers is visible at a time, and the arrows and suggestion panel are set to
     * match.
     */
    private void updateAdvanceSuggestionPanelVisible() {
        boolean advance_suggestion_panel_off = "0".equals(this.getPageCache().get("advance_suggestion_panel"));
        if (advance_suggestion_panel_off) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"vector_up", "vector_up_2", "up_down_flex_2"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"vector_down", "vector_down_2", "up_down_flex"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"suggestion_panel"});
            // Both toggle labels get the same text, so whichever toggle container is visible reads
            // correctly.
            Label upDownLabel = (Label) this.getView().getControl("up_down_label");
            Label upDownLabel2 = (Label) this.getView().getControl("up_down_label_2");
            String label = ResManager.loadKDString("展开", "SscServiceOrgSatisfactionCardPlugin_0", "ssc-task-mobile", new Object[0]);
            upDownLabel.setText(label);
            upDownLabel2.setText(label);
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"vector_up", "vector_up_2", "up_down_flex_2"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"vector_down", "vector_down_2", "up_down_flex"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"suggestion_panel"});
            Label upDownLabel = (Label) this.getView().getControl("up_down_label");
            Label upDownLabel2 = (Label) this.getView().getControl("up_down_label_2");
            String label = ResManager.loadKDString("收起", "SscServiceOrgSatisfactionCardPlugin_1", "ssc-task-mobile", new Object[0]);
            upDownLabel.setText(label);
            upDownLabel2.setText(label);
            Label suggestLabel = (Label) this.getView().getControl("labelaptitle1");
            // The title stays empty when no comparison organization is selected; otherwise it
            // becomes the organization name inserted into the localized "%s" pattern.
            String suggestion = "";
            DynamicObject compareOrg = (DynamicObject) this.getView().getModel().getValue("compare_org");
            if (compareOrg != null) {
                suggestion = String.format(ResManager.loadKDString("%s满意度分析：", "SscServiceOrgSatisfactionCardPlugin_4", "ssc-task-mobile", new Object[0]), compareOrg.getString("name"));
            }
            suggestLabel.setText(suggestion);
        }
    }

    /**
     * For each legend pair exactly one label is visible. A missing cache value counts as on,
     * because only "0" is treated as off.
     */
    private void updateLegendVisible() {
        boolean average_legend_off = "0".equals(this.getPageCache().get("average_domain_on_off"));
        boolean org_legend_off = "0".equals(this.getPageCache().get("org_domain_on_off"));
        if (average_legend_off) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"average_color_label_on"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"average_color_label_off"});
        }
        else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"average_color_label_on"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"average_color_label_off"});
        }
        if (org_legend_off) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"org_color_label_on"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"org_color_label_off"});
        }
        else{
            this.getView().setVisible(Boolean.TRUE, new String[]{"org_color_label_on"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"org_color_label_off"});
        }
    }

    @Override
    protected void operationAfterSwitchDateSpan(DateSpanPO dateSpanPO) {
        super.operationAfterSwitchDateSpan(dateSpanPO);
        // Uses the span passed in, then refreshes the legend and panel so the suggestion title
        // matches the redrawn graph.
        RadarGraphOfServiceOrgSatisfaction.initRadarGraph(this.getView(), dateSpanPO, false);
        this.updateLegendVisible();
        this.updateAdvanceSuggestionPanelVisible();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String keyName = e.getProperty().getName();
        // Only compare_org changes trigger a redraw. This override does not call super, so other
        // property changes get no handling here.
        if ("compare_org".equals(keyName)) {
            RadarGraphOfServiceOrgSatisfaction.initRadarGraph(this.getView(), this.getDateSpanPO(), false);
            this.updateLegendVisible();
            this.updateAdvanceSuggestionPanelVisible();
        }
    }

    /**
     * Builds transfer data for the given card from the service center id, -1L and the current
     * span. It filters it to the comparison organization's id and groups by organization and then
     * by user group, then opens a tab page titled with the card caption. Nothing happens when no
     * organization is selected.
     */
    protected void btnAnalyse(CardEnum card) {
        //查找当前对比组织对应的用户组
        DynamicObject compareOrg = (DynamicObject) this.getView().getModel().getValue("compare_org");
        if (compareOrg != null) {
            // 构建中间数据
            ITransferDataBuilder builder = card.getDataProcess();
            TransferData transferData = builder.build(this.getSscid(), -1L, this.getDateSpanPO());
            // The organization grouping is added before the user-group grouping, so the drill-down
            // lists groupings in that order.
            transferData.getGroupbys().add(BaseDataEnum.ORGID.getCode());
            transferData.getFilterMap().put(BaseDataEnum.ORGID.getCode(), compareOrg.getLong("id"));
            transferData.getGroupbys().add(BaseDataEnum.USERGROUP.getCode());
            DynamicTabTemplatePlugin.jumpMeBy(this.getView(), card.getCaption(), transferData);
        }
    }

    @Override
    protected void fillSscCardShareParam(HashMap<String, Object> args) {
        super.fillSscCardShareParam(args);
        // The share title comes from the card enum, and the same localized text fills both content
        // and cellContent.
        args.put("title", CardEnum.ServiceOrgSatisCard.getCaption());
        String content = ResManager.loadKDString("点击查看主要服务组织的服务能力指标", "SscServiceOrgSatisfactionCardPlugin_2", "ssc-task-mobile", new Object[0]);
        args.put("content", content);
        args.put("cellContent", content);
    }
}
