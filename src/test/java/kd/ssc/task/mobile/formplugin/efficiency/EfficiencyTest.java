package kd.ssc.task.mobile.formplugin.efficiency;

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
 * Base of the efficiency tests: base.sql plus efficiency.sql, where centre 100 has four groups with completed tasks.
 */
abstract class EfficiencyTest extends ClientTest {

    @BeforeEach
    void efficiencyData() {
        data("/efficiency.sql");
    }

    /** The rows of entryentity, each the given fields' values joined by spaces. */
    static List<String> rows(AbstractFormView view, String... fields) {
        return view.getModel().getEntryEntity("entryentity").stream()
                .map(row -> Arrays.stream(fields).map(f -> String.valueOf(row.get(f))).collect(Collectors.joining(" ")))
                .collect(Collectors.toList());
    }

    /** What the steps print (client commands and actions are only printed). */
    String printed(String... steps) {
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
}
