/*
 * Covers the monthly task-count ranking card and the full list it opens for one share centre. The
 * card keeps the top five, each with a rank change against last month. The full list shows
 * everyone. Months without tasks show a tip, and a missing centre is an error. Each test drives
 * the client with command strings through run and reads rows back as strings.
 */
package kd.ssc.task.mobile.formplugin.efficiency;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.db.Database;
import kd.bos.exception.KDBizException;
import kd.bos.form.AbstractFormView;

class SscEfficiencyTaskRankCardPluginTest extends EfficiencyTest {
    /**
     * Field order used to build each row string: rank, user name, task count, rank change and
     * picture, joined by spaces.
     */
    private static final String[] ROW = {"rank", "username", "taskcount", "rankchange", "picture"};
    /**
     * Last month 张三 was first, 李四 second, 孙七 third, and all others tied fourth. So 孙七 now first is
     * +2, 张三 now third is -2, and 李四 and 周八 keep their places at +0.
     */
    private static final List<String> TOP4 = List.of("1 孙七 6.0 +2 p106", "2 李四 5.0 +0 p102", "3 张三 3.5 -2 p101",
            "4 周八 1.0 +0 p107");
    /** Two members without a task tie for the fifth place. */
    private static final Set<String> FIFTH = Set.of("5 赵六 0.0 -1 p105", "5 吴九 0.0 -1 p108");

    @Test
    void topFiveOfTheMonthWithTheirMoveThenEveryone() {
        AbstractFormView card = run("open ssc_effic_taskrank_m sharecenter=100");
        // last month: 张三 4, 李四 2, 孙七 1, the others 0
        List<String> rows = rows(card, ROW);
        // The card stops after five rows, and either tied member can be the fifth, so that row is
        // checked against the set.
        assertEquals(TOP4, rows.subList(0, 4));
        assertEquals(5, rows.size());
        assertTrue(FIFTH.contains(rows.get(4)), rows.get(4));
        // datatag is 1 here, where the month has tasks.
        assertEquals(1, card.getModel().getValue("datatag"));
        // One task's coefficient lookup failed, and the label says it counted with the standard
        // coefficient 1.00.
        assertEquals("1条任务获取任务量系数失败，默认为标准系数1.00。", text(card, "errorcountlabel"));

        // The detail list is not cut at five, so both tied fifth-place members appear and it has
        // six rows.
        AbstractFormView detail = run("click detailbtn");
        assertEquals("本月完成任务量排行", detail.getFormShowParameter().getCaption());
        assertEquals("华东共享中心", text(detail, "ssclabel"));
        rows = rows(detail, ROW);
        assertEquals(TOP4, rows.subList(0, 4));
        assertEquals(FIFTH, Set.copyOf(rows.subList(4, 6)));
    }

    @Test
    void lastMonthCountsACoefficientOfZeroOrLessAsOne() {
        // 周八 did three tasks last month, with coefficients 0, 0 and -1: 3, the second place
        Database.runScript("insert into t_tk_taskhistory (fid, fsscid, fusergroup, fpersonid, fpooltype, fcoefficient, fcompletetime)"
                + " values (21, 100, 1004, 107, '2', 0, dateadd(month, -1, current_date)),"
                + " (22, 100, 1004, 107, '2', 0, dateadd(month, -1, current_date)),"
                + " (23, 100, 1004, 107, '2', -1, dateadd(month, -1, current_date))");
        // Worked through: last month 张三 4, 周八 3, 李四 2 and 孙七 1 give places 1 to 4. Against this
        // month, 孙七 moves from 4 to 1 (+3), 李四 from 3 to 2 (+1), 张三 from 1 to 3 (-2) and 周八 from 2
        // to 4 (-2).
        List<String> top4 = List.of("1 孙七 6.0 +3 p106", "2 李四 5.0 +1 p102", "3 张三 3.5 -2 p101", "4 周八 1.0 -2 p107");
        assertEquals(top4, rows(run("open ssc_effic_taskrank_m sharecenter=100"), ROW).subList(0, 4));
        // The detail list computes the same moves as the card.
        assertEquals(top4, rows(run("click detailbtn"), ROW).subList(0, 4));
    }

    @Test
    void withoutTasksThisMonthTheTipWithoutCentreTheError() {
        // Centre 200 gets only a last-month task, so its current month is empty.
        Database.runScript("insert into t_tk_taskhistory (fid, fsscid, fusergroup, fpersonid, fpooltype, fcompletetime)"
                + " values (20, 200, 2001, 103, '2', dateadd(month, -1, current_date))");
        // With nothing done this month, the card shows the tip in defaultflex and leaves the rows
        // empty.
        AbstractFormView card = run("open ssc_effic_taskrank_m sharecenter=200");
        assertEquals("本月未发现已处理任务，请确认是否已开展审核工作。", text(card, "defaultlabel"));
        assertEquals(true, card.isVisible("defaultflex"));
        assertEquals(List.of(), rows(card, ROW));
        // the full list shows everyone at 0.0 when only last month has tasks
        AbstractFormView detail = run("open ssc_effic_taskrank_d_m sharecenter=200");
        // 王五 was alone last month and is alone now, so he stays first with +0.
        assertEquals(List.of("1 王五 0.0 +0 p103"), rows(detail, ROW));

        // Emptying the history also empties centre 100, so its full list shows defaultfp with the
        // same tip.
        Database.update("delete from t_tk_taskhistory");
        AbstractFormView none = run("open ssc_effic_taskrank_d_m sharecenter=100");
        assertEquals(true, none.isVisible("defaultfp"));
        assertEquals("本月未发现已处理任务，请确认是否已开展审核工作。", text(none, "defaultlabel"));

        // client.run returns the exception rather than throwing it, so the error can be checked
        // here.
        RuntimeException error = client.run("open ssc_effic_taskrank_m");
        assertInstanceOf(KDBizException.class, error);
        assertEquals("未指定共享中心。", error.getMessage());
    }
}
