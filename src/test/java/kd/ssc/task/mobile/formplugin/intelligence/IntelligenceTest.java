package kd.ssc.task.mobile.formplugin.intelligence;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.form.AbstractFormView;
import kd.ssc.task.mobile.ClientTest;

/**
 * The automation cards' data on top of base.sql; what the client is sent (tips, share commands) is read from
 * what the runtime prints.
 */
abstract class IntelligenceTest extends ClientTest {

    @BeforeEach
    void intelligenceData() {
        data("/intelligence.sql");
    }

    /** Asserts label texts, given as key, text, key, text ... */
    protected static void assertTexts(AbstractFormView view, String... keysAndTexts) {
        for (int i = 0; i < keysAndTexts.length; i += 2) {
            assertEquals(keysAndTexts[i + 1], text(view, keysAndTexts[i]), keysAndTexts[i]);
        }
    }
}
