/*
 * Checks the unqualified-rate detail page reached from the card. It covers the head totals, one
 * row per user group, organisation or bill type sorted by rate, and the drill from a group row to
 * its members. Rows read as name, unqualified over completed, and rate.
 */
package kd.ssc.task.mobile.formplugin.quality;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.AbstractFormView;

class SscUnqualifiedDetailPluginTest extends QualityTest {

    private AbstractFormView detail(String usergroup) {
        return run("open ssc_unqualified_card_m sharecenter=100 usergroup=" + usergroup, "click btn_unqualified_detail");
    }

    private static List<String> rows(AbstractFormView view) {
        return rows(view, "itemname", "itemuncountallcount", "itemratio");
    }

    @Test
    void openShowsTheTotalsAndOneRowPerGroupSortedByRate() {
        AbstractFormView detail = detail("-1");
        assertEquals(List.of("华东共享中心", "全部用户组", "本月", "50.0%", "2", "4"), texts(detail, "sharecenter", "usergroup",
                "labeltime", "labelratio", "labelunqualifiedcount", "labelcompletecount"));
        // Rows sort by rate descending, and a group that completed nothing shows as 0/0 with '-'
        // in last place. Opening for group 1003 keeps only its own row.
        assertEquals(List.of("应付组 2/3 66.7%", "费用组 0/1 0.0%", "资金组 0/0 -"), rows(detail));

        assertEquals(List.of("资金组 0/0 -"), rows(detail("1003")));
    }

    @Test
    void organisationAndBillTypeTabsGroupByTheSourceTask() {
        AbstractFormView detail = detail("-1");
        run("tab tabap tab_org");
        assertEquals(List.of("华东公司 2/2 100.0%", "江苏公司 0/2 0.0%", "华东共享中心 0/0 -"), rows(detail));
        run("tab tabap tab_billtype");
        // The bill type rows add up to 2/4, the same as the head, and switching tabs leaves the
        // 50.0% head unchanged.
        assertEquals(List.of("付款单 1/1 100.0%", "报销单 1/3 33.3%"), rows(detail));
        assertEquals("50.0%", text(detail, "labelratio"));
        // only group rows lead on
        assertEquals(detail, run("rowclick entryentity 0"));
    }

    @Test
    void aGroupRowOpensOneRowPerMember() {
        detail("-1");
        AbstractFormView users = run("rowclick entryentity 0");
        assertEquals("ssc_unqualified_detailu_m", users.getEntityId());
        assertEquals("质检不合格率分布", users.getFormShowParameter().getCaption());
        assertEquals(List.of("应付组", "本月", "66.7%", "2", "3"),
                texts(users, "usergroup", "labeltime", "labelratio", "labelunqualifiedcount", "labelcompletecount"));
        // Members sort by rate like the groups: 1 of 1, then 1 of 2, which together make the
        // group's 2/3, and a member without completed tasks reads '-' in last place.
        assertEquals(List.of("李四 100.0%", "张三 50.0%", "赵六 -"), rows(users, "itemusername", "itemratio"));
    }
}
