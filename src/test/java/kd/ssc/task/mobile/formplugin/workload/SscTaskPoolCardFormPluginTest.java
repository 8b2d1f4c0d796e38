/*
 * Tests the task-pool card of the mobile workload pages by driving ClientTest script commands
 * ("open", "click", "set", "operation") over the tasks that example/workload.sql loads before each
 * test. The waterfall chart is read back through the static series helper, which the stock-trend,
 * to-do and API tests import together with workload. Warning values are checked in three places:
 * the stored user parameter, the page caches, and the status labels of every card showing the same
 * centre and group. The stored value joins a warning number, a notice switch and a date with #.
 */
package kd.ssc.task.mobile.formplugin.workload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.Database;
import kd.bos.form.AbstractFormView;
import kd.bos.form.chart.Chart;
import kd.ssc.task.mobile.ClientTest;
import kd.ssc.task.mobile.common.UserParameterHelper;

public class SscTaskPoolCardFormPluginTest extends ClientTest {
    /**
     * Script line that opens the card for sharecenter 100 and usergroup -1; the saved key
     * scc_taskpool_card_m#100#-1 checked below is built from the same pair.
     */
    static final String OPEN = "open scc_taskpool_card_m sharecenter=100 usergroup=-1";

    @BeforeEach
    void tasks() {
        // Runs before each test so every test starts from the same task rows;
        // theRadioRedrawsTheChart adds one row on top of them.
        workload();
    }

    /** Loads the workload example (example/workload.sql). */
    public static void workload() {
        try {
            // The path is relative, so it resolves against the working directory of the test run,
            // not the classpath as the data("/...sql") calls do.
            Database.runScript(Files.readString(Path.of("example/workload.sql")));
        } catch (IOException e) {
            // Wrapping the checked exception lets tests in other classes call this as a plain
            // static import; a missing script fails the test at once.
            throw new UncheckedIOException(e);
        }
    }

    /** The data of the named series of a chart. */
    public static Object series(AbstractFormView view, String chart, String name) {
        // Takes the first series whose name matches exactly and returns its "data" property
        // unchanged. When no series has that name it returns null, so a following assertEquals
        // against a list fails instead of throwing.
        return view.<Chart>getControl(chart).getSeries().stream().filter(s -> s.getName().equals(name))
                .map(s -> s.getPropValue("data")).findFirst().orElse(null);
    }

    @Test
    void theCardDrawsTheWaterfallOfThisMonthAloneAndOnTheHomePage() {
        AbstractFormView card = run(OPEN);
        // opening 2 (tasks 7 and 12), added 6 pending + 1 done, completed 2, current 7
        assertEquals(List.of(2, 7, 2, 7), series(card, "task_pool_chart", "数量"));
        // The transparent base of each bar. It is 0 under the opening 2, and 2 under the added 7,
        // which rises from 2 to 9. It is 7 under the completed 2, which falls from 9 to 7, and 0
        // under the current 7.
        assertEquals(List.of(0, 2, 7, 0), series(card, "task_pool_chart", "辅助"));
        assertEquals("本月", text(card, "date_span_panel_label"));
        // With no warning saved, the status asks for one and the warning image stays hidden.
        assertEquals("建议设置预警值，以实时监控存量", text(card, "status_label"));
        assertFalse(card.isVisible("imageap"));
        // The value cached for sharing is the current stock, the last bar.
        assertEquals("7", card.getPageCache().get("CACHE_SHARE_VALUE"));

        // The same card embedded as a child of the home page must draw the same numbers.
        AbstractFormView index = run("open ssc_index_m");
        AbstractFormView inIndex = index.getChildren().get("scc_taskpool_card_m");
        assertEquals(List.of(2, 7, 2, 7), series(inIndex, "task_pool_chart", "数量"));
    }

    @Test
    void anotherSpanChangesLabelCacheAndChart() {
        // The span is changed through the picker: open it, choose last_month, confirm.
        AbstractFormView card = run(OPEN, "click date_span_panel", "set datespan_radio last_month", "click confirm_button");
        assertEquals("上月", text(card, "date_span_panel_label"));
        assertEquals("last_month", card.getPageCache().get("type_date_span_panel"));
        // rolled back to the end of last month: 2 received then, none completed
        assertEquals(List.of(0, 2, 0, 2), series(card, "task_pool_chart", "数量"));
        // The share value stays the current stock, 7, whatever span the chart shows.
        assertEquals("7", card.getPageCache().get("CACHE_SHARE_VALUE"));
    }

    @Test
    void theRadioRedrawsTheChart() {
        AbstractFormView card = run(OPEN);
        // A task received today in group 1002 of centre 100, inserted after the chart was first
        // drawn.
        Database.update("insert into t_tk_task (fid, fsscid, fusergroup, fpooltype, freceivetime)"
                + " values (20, 100, 1002, '1', current_date)");
        // Setting the radio redraws from the database, so the added and current bars both go from
        // 7 to 8.
        run("set radiogroupfield 2");
        assertEquals(List.of(2, 8, 2, 8), series(card, "task_pool_chart", "数量"));
    }

    @Test
    void aNewWarningValueIsSavedAndRefreshesTheCardsOfHomeAndSubjectPages() {
        run("open ssc_index_m", "click workloadap");
        // The pool card shown on the subject page that workloadap opens from the home page.
        AbstractFormView subjectCard = run("view scc_taskpool_card_m");
        AbstractFormView sheet = run("click text_warning");
        // With nothing saved, the sheet starts at 0 with the notice switched on.
        assertEquals(0, sheet.getModel().getValue("warning_value"));
        assertEquals(true, sheet.getModel().getValue("warning_notice_button"));
        run("set warning_value 5", "operation confirm");
        assertTrue(sheet.isClosed());
        // The key joins form id, centre and group with #; the value keeps warning 5, notice 1 and
        // the placeholder date.
        assertEquals("5#1#0000-00-00", UserParameterHelper.getKeyValue("scc_taskpool_card_m#100#-1"));
        assertEquals("5#1#0000-00-00", subjectCard.getPageCache().get("warning_key"));
        // The current stock of 7 is above 5, hence the over-warning status.
        assertEquals("当期存量超过预警值", text(subjectCard, "status_label"));
        // the trend card beside it and the pool card of the home page draw the new line
        AbstractFormView trend = ((AbstractFormView) subjectCard.getParentView()).getChildren().get("ssc_taskstock_trend_m");
        // The neighbouring trend card now carries the new value in its transparent warning series.
        assertEquals(List.of(5), series(trend, "taskstock_trend", "透明预警辅助"));
        // The home card is found among all open views, showing that saving refreshes a card on
        // another page as well.
        AbstractFormView homeCard = AbstractFormView.openViews().stream()
                .filter(v -> v.getEntityId().equals("ssc_index_m")).findFirst().get().getChildren().get("scc_taskpool_card_m");
        assertEquals("当期存量超过预警值", text(homeCard, "status_label"));

        // the sheet opens with the saved value; a notice switched off is kept with the saved date
        run("click text_warning");
        // client.current() is the sheet just reopened, now preset with the saved 5.
        assertEquals(5, client.current().getModel().getValue("warning_value"));
        run("set warning_value 8", "set warning_notice_button false", "operation confirm");
        assertEquals("8#0#0000-00-00", UserParameterHelper.getKeyValue("scc_taskpool_card_m#100#-1"));
        // 7 is below the new warning of 8, so the status turns normal.
        assertEquals("当期存量正常", text(subjectCard, "status_label"));
    }

    @Test
    void aNegativeValueIsRefusedBySheet() {
        run(OPEN, "click text_warning", "set warning_value -3", "operation confirm");
        AbstractFormView sheet = client.current();
        // A negative value keeps the sheet open instead of saving.
        assertFalse(sheet.isClosed());
        run("close");
        // Closing after the refused confirm leaves the key unsaved.
        assertNull(UserParameterHelper.getKeyValue("scc_taskpool_card_m#100#-1"));
    }
}
