package kd.ssc.task.mobile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.cache.ThreadCache;
import kd.bos.client.MobileClient;
import kd.bos.db.Database;
import kd.bos.form.AbstractFormView;
import kd.bos.form.control.Label;

/**
 * Base of the tests: a fresh database with base.sql, no open page, user 100; steps run through the client.
 */
public abstract class ClientTest {
    protected final MobileClient client = new MobileClient();

    @BeforeEach
    void resetHost() {
        AbstractFormView.closeAll();
        ThreadCache.clear();
        Database.reset();
        data("/base.sql");
        user(100);
    }

    protected static void user(long userId) {
        System.setProperty("ssc.user", String.valueOf(userId));
    }

    /** Loads a SQL file from the test resources. */
    protected static void data(String resource) {
        try (InputStream in = ClientTest.class.getResourceAsStream(resource)) {
            Database.runScript(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs the steps, failing on the first error; returns the page the client is on. */
    protected AbstractFormView run(String... steps) {
        for (String step : steps) {
            RuntimeException error = client.run(step);
            if (error != null) {
                throw error;
            }
        }
        return client.current();
    }

    protected static String text(AbstractFormView view, String key) {
        return view.<Label>getControl(key).getText();
    }

    /** Runs the steps and returns what they printed (what the client is sent is only printed). */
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

    /** The rows of entryentity, each the given fields' values joined by spaces. */
    protected static List<String> rows(AbstractFormView view, String... fields) {
        return entry(view, "entryentity", fields);
    }

    /** The rows of an entry, each the given fields' values joined by spaces. */
    protected static List<String> entry(AbstractFormView view, String entry, String... fields) {
        return view.getModel().getEntryEntity(entry).stream()
                .map(row -> Arrays.stream(fields).map(row::getString).collect(Collectors.joining(" ")))
                .collect(Collectors.toList());
    }
}
