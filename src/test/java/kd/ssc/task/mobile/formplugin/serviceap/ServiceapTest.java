package kd.ssc.task.mobile.formplugin.serviceap;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.form.AbstractFormView;
import kd.ssc.task.mobile.ClientTest;

/**
 * Base of the service-capability tests: serviceap.sql on top of the base data.
 */
abstract class ServiceapTest extends ClientTest {

    @BeforeEach
    void tasks() {
        data("/serviceap.sql");
    }

    /** What the steps print (client actions such as tips and shares are only printed). */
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

    /** What opening the card of centre 100, clicking its tip and sharing it print. */
    protected String tipAndShare(String formId, String tipKey) {
        return printed("open " + formId + " sharecenter=100 usergroup=-1", "click " + tipKey,
                "custom cc_icon_popover click {\"id\":\"SHARE\"}");
    }

    /** One field of every row of the page's entryentity. */
    static List<String> rows(AbstractFormView view, String field) {
        return view.getModel().getEntryEntity("entryentity").stream().map(r -> r.getString(field))
                .collect(Collectors.toList());
    }
}
