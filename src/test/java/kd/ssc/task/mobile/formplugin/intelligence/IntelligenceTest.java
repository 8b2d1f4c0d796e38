package kd.ssc.task.mobile.formplugin.intelligence;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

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

    /** Runs the steps and returns what they printed. */
    protected String printed(String... steps) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            run(steps);
        } finally {
            System.setOut(out);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    /** Asserts label texts, given as key, text, key, text ... */
    protected static void assertTexts(AbstractFormView view, String... keysAndTexts) {
        for (int i = 0; i < keysAndTexts.length; i += 2) {
            assertEquals(keysAndTexts[i + 1], text(view, keysAndTexts[i]), keysAndTexts[i]);
        }
    }

    /** The rows of entryentity, each as its fields' values joined by spaces. */
    protected static List<String> entry(AbstractFormView view, String... fields) {
        return view.getModel().getEntryEntity("entryentity").stream()
                .map(row -> Arrays.stream(fields).map(row::getString).collect(Collectors.joining(" ")))
                .collect(Collectors.toList());
    }
}
