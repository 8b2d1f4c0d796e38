/*
 * Covers the group page and the member page reached from the analysis card: group rows and totals
 * for a month, a group's members, the default to this month when no date is set, scoping to one
 * group or to the groups a leader leads, and refusal when the centre or group is missing.
 */
package kd.ssc.task.mobile.formplugin.efficiency;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.db.Database;
import kd.bos.exception.KDBizException;
import kd.bos.form.AbstractFormView;

class SscEfficiencyGroupMobFormPluginTest extends EfficiencyTest {
    /**
     * A date one month back; setting it switches the pages to the previous month.
     */
    private static final String LAST_MONTH = LocalDate.now().minusMonths(1).toString();

    /**
     * Reads, in order, efficiency, task count, people, centre name and group caption.
     */
    private static List<String> totals(AbstractFormView page) {
        return Arrays.asList(text(page, "efficiency"), text(page, "taskcount"), text(page, "peoplecount"),
                text(page, "sscentername"), text(page, "usergrouplabel"));
    }

    @Test
    void groupsOfTheMonthSortedByEfficiencyThenAnotherMonth() {
        AbstractFormView page = run("open ssc_effic_analysis_m sharecenter=100 usergroup=-1", "click detailbtn");
        // Rows are sorted by efficiency, so 应付组's 4.5 tasks over 2 people, 2.25 shown as 2.3, sits
        // after 费用组's 4.0.
        assertEquals(List.of("稽核组 6.0/1 6.0", "费用组 4.0/1 4.0", "应付组 4.5/2 2.3", "资金组 1.0/1 1.0"),
                rows(page, "usergroupname", "taskpeople", "effciencyofgroup"));
        // 15.5 tasks over 4 people is 3.875, shown half-up as 3.9; with every group in scope the
        // caption reads 全部用户组.
        assertEquals(List.of("3.9", "15.5", "4", "华东共享中心", "全部用户组"), totals(page));

        run("set datefield " + LAST_MONTH);
        // On this page 资金组 stays listed with zero tasks and people, unlike the scatter chart that
        // leaves it out.
        assertEquals(List.of("应付组 4.0/1 4.0", "费用组 2.0/1 2.0", "稽核组 1.0/1 1.0", "资金组 0.0/0 0.0"),
                rows(page, "usergroupname", "taskpeople", "effciencyofgroup"));
        // 7.0 over 3 people is 2.33, shown as 2.3.
        assertEquals(List.of("2.3", "7.0", "3", "华东共享中心", "全部用户组"), totals(page));
    }

    @Test
    void aGroupRowOpensItsMembersThenAnotherMonth() {
        // Row 2 is 应付组 in the efficiency order above; its member page opens on today's date.
        AbstractFormView members = run("open ssc_effic_group_m sharecenter=100 usergroup=-1", "rowclick entryentity 2");
        assertEquals("ssc_effic_user_m", members.getEntityId());
        assertEquals(LocalDate.now().toString(), String.format("%tF", members.getModel().getValue("datefield")));
        // 张三's 3.5 and 李四's 1.0 add up to the group's 4.5, and over 2 people that gives 2.3.
        assertEquals(List.of("张三 3.5", "李四 1.0"), rows(members, "username", "taskcountofuser"));
        assertEquals(List.of("2.3", "4.5", "2", "华东共享中心", "应付组"), totals(members));

        run("set datefield " + LAST_MONTH);
        // 李四 stays listed at 0.0 but no longer counts as a person, so people drop to 1 and
        // efficiency is 4.0.
        assertEquals(List.of("张三 4.0", "李四 0.0"), rows(members, "username", "taskcountofuser"));
        assertEquals(List.of("4.0", "4.0", "1", "华东共享中心", "应付组"), totals(members));
    }

    @Test
    void membersTotalsKeepTheTasksOfOneWhoLeftTheGroup() {
        // 赵六 did a task for 应付组 this month but is no longer among its members
        Database.runScript("insert into t_tk_taskhistory (fid, fsscid, fusergroup, fpersonid, fpooltype, fcoefficient, fcompletetime)"
                + " values (20, 100, 1001, 105, '2', 2, current_date)");
        // 赵六's task with coefficient 2 counts in the totals but not in the rows: 4.5 + 2 = 6.5
        // over 3 people is 2.17, shown as 2.2.
        AbstractFormView members = run("open ssc_effic_group_m sharecenter=100 usergroup=1001", "rowclick entryentity 0");
        assertEquals(List.of("张三 3.5", "李四 1.0"), rows(members, "username", "taskcountofuser"));
        assertEquals(List.of("2.2", "6.5", "3"), totals(members).subList(0, 3));
    }

    @Test
    void withoutADateBothPagesShowThisMonth() {
        // Opened without a date, the member page shows this month; clearing the date after picking
        // last month returns to it.
        AbstractFormView members = run("open ssc_effic_user_m sharecenter=100 usergroup=1001");
        assertEquals(List.of("张三 3.5", "李四 1.0"), rows(members, "username", "taskcountofuser"));
        run("set datefield " + LAST_MONTH, "set datefield");
        assertEquals(List.of("2.3", "4.5", "2"), totals(members).subList(0, 3));

        AbstractFormView groups = run("open ssc_effic_group_m sharecenter=100", "set datefield");
        assertEquals(List.of("3.9", "15.5", "4"), totals(groups).subList(0, 3));
    }

    @Test
    void oneGroupOrTheGroupsALeaderLeads() {
        // With one group in scope, that group's name becomes the caption.
        AbstractFormView single = run("open ssc_effic_group_m sharecenter=100 usergroup=1002");
        assertEquals(List.of("费用组 4.0/1 4.0"), rows(single, "usergroupname", "taskpeople", "effciencyofgroup"));
        assertEquals("费用组", text(single, "usergrouplabel"));

        // With the usegrouptl parameter on for centre 100, user 101 sees only 应付组, the group it
        // leads.
        Database.runScript("insert into bos_appparameter (appid, orgid, paramkey, paramvalue, valuetype)"
                + " values ('83bfebc8000020ac', 100, 'usegrouptl', 'true', 'boolean')");
        user(101);
        AbstractFormView leader = run("open ssc_effic_group_m sharecenter=100");
        assertEquals(List.of("应付组 4.5/2 2.3"), rows(leader, "usergroupname", "taskpeople", "effciencyofgroup"));

        // User 104 leads no group, so the list is hidden and the totals are zero.
        user(104);
        AbstractFormView none = run("open ssc_effic_group_m sharecenter=100");
        assertEquals(false, none.isVisible("listfp"));
        assertEquals(List.of("0.0", "0.0", "0"), totals(none).subList(0, 3));
    }

    @Test
    void pagesRefuseAMissingCentreOrGroup() {
        assertInstanceOf(KDBizException.class, client.run("open ssc_effic_group_m usergroup=1001"));
        // The member page needs both a centre and a group, while the group page needs the centre.
        RuntimeException error = client.run("open ssc_effic_user_m sharecenter=100");
        assertInstanceOf(KDBizException.class, error);
        assertEquals("未指定共享中心和用户组。", error.getMessage());
    }
}
