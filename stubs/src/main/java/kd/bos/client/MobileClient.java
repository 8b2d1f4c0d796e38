// Stand-in for the mobile client: loads the database, sets the user and runs steps against the forms.
package kd.bos.client;

import java.io.FileOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.Database;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.AbstractFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Slider;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.executor.AbstractTask;

/**
 * Usage: MobileClient [--data FILE,...] [--user ID] [--steps FILE] [STEP; STEP ...]
 * Steps: open FORMID k=v ..., view FORMID, click KEY, set FIELD VALUE, rowclick ENTRY N, tab TAB KEY,
 * slide KEY A B, custom KEY EVENT ARGS, f7 FIELD, operation KEY, confirm, refresh, close, task CLASS,
 * api CLASS k=v ...
 */
public class MobileClient {
    private AbstractFormView current;

    public static void main(String[] args) throws IOException {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err), true, StandardCharsets.UTF_8));
        List<String> steps = new ArrayList<>();
        StringBuilder inline = new StringBuilder();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--data":
                    System.setProperty("ssc.data", args[++i]);
                    break;
                case "--user":
                    System.setProperty("ssc.user", args[++i]);
                    break;
                case "--steps":
                    steps.addAll(Files.readAllLines(Path.of(args[++i]), StandardCharsets.UTF_8));
                    break;
                default:
                    inline.append(args[i]).append(' ');
            }
        }
        steps.addAll(Arrays.asList(inline.toString().split(";")));
        Database.connection();
        MobileClient client = new MobileClient();
        for (String step : steps) {
            if (!step.isBlank() && !step.trim().startsWith("#")) {
                client.run(step.trim());
            }
        }
    }

    /** Runs one step; an error is printed, returned, and the next step goes on. */
    public RuntimeException run(String step) {
        RuntimeException error = null;
        System.out.println("> " + step);
        ThreadCache.clear();
        List<AbstractFormView> before = new ArrayList<>(AbstractFormView.openViews());
        try {
            step(step.split("\\s+", 2)[0], step.contains(" ") ? step.substring(step.indexOf(' ') + 1).trim() : "");
        } catch (RuntimeException e) {
            error = e;
            System.out.println("error: " + e);
        }
        for (AbstractFormView view : AbstractFormView.openViews()) {
            if (!before.contains(view) && view.getFormShowParameter().getOpenStyle().getShowType() != ShowType.InContainer) {
                current = view;
            }
        }
        while (current != null && current.isClosed()) {
            current = (AbstractFormView) current.getParentView();
        }
        return error;
    }

    public AbstractFormView current() {
        return current;
    }

    private void step(String verb, String rest) {
        String[] w = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        switch (verb) {
            case "open":
                MobileFormShowParameter parameter = new MobileFormShowParameter();
                parameter.setFormId(w[0]);
                params(w).forEach(parameter::setCustomParam);
                current = AbstractFormView.open(parameter, null);
                break;
            case "view":
                current = AbstractFormView.openViews().stream().filter(v -> v.getEntityId().equals(w[0]))
                        .reduce((a, b) -> b).orElseThrow(() -> new IllegalArgumentException("no open view " + w[0]));
                break;
            case "click":
                current.click(w[0]);
                break;
            case "set":
                current.getModel().setValue(w[0], w.length > 1 ? rest.substring(w[0].length()).trim() : null);
                break;
            case "rowclick":
                current.<AbstractGrid>getControl(w[0]).rowClick(Integer.parseInt(w[1]));
                break;
            case "tab":
                current.<Tab>getControl(w[0]).activeTab(w[1]);
                break;
            case "slide":
                current.<Slider>getControl(w[0]).slide(Arrays.stream(w, 1, w.length).map(Integer::valueOf).toArray());
                break;
            case "custom":
                String[] c = rest.split("\\s+", 3);
                CustomEventArgs args = new CustomEventArgs(current.<CustomControl>getControl(c[0]), c[0], c[1], c.length > 2 ? c[2] : null);
                current.fire(p -> p.customEvent(args));
                break;
            case "f7":
                current.<BasedataEdit>getControl(w[0]).f7();
                break;
            case "operation":
                current.invokeOperation(w[0]);
                break;
            case "confirm":
                current.confirm();
                break;
            case "refresh":
                current.fire(AbstractFormPlugin::refreshData);
                break;
            case "close":
                current.close();
                break;
            case "task":
                ((AbstractTask) create(w[0])).execute(RequestContext.get(), new HashMap<>(params(w)));
                break;
            case "api":
                Object result = ((IBillWebApiPlugin) create(w[0])).doCustomService(new HashMap<>(params(w)));
                System.out.println("api result: " + SerializationUtils.toJsonString(result));
                break;
            default:
                throw new IllegalArgumentException("unknown step " + verb);
        }
    }

    private static Map<String, Object> params(String[] words) {
        Map<String, Object> params = new HashMap<>();
        for (String word : Arrays.copyOfRange(words, Math.min(1, words.length), words.length)) {
            params.put(word.substring(0, word.indexOf('=')), word.substring(word.indexOf('=') + 1));
        }
        return params;
    }

    private static Object create(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create " + className, e);
        }
    }
}
