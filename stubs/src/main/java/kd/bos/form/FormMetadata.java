// Stand-in for the host platform: a form's metadata, read from the plain file forms/<formId>.form.
package kd.bos.form;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.HashSet;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * One item a line ('#' starts a comment):
 * <pre>
 * plugin CLASS                       plug-in class, called in the order given
 * control KEY TYPE [ITEM...]         a control (Label, Container, Tab, CardEntry, BarChart, CustomControl, ...);
 *                                    the items of a container as designed (a Tab shows the first at open)
 * field KEY TYPE [default=V] [entity=E] [start=K end=K]
 *                                    a model field; TYPE is its edit (TextEdit, IntegerEdit, DecimalEdit,
 *                                    DateEdit, CheckBoxEdit, ComboEdit, RadioGroup, BasedataEdit, DateRangeEdit)
 * entry KEY FIELD...                 an entry entity with its fields
 * operation KEY close                the operation closes the form once it has returned data
 * </pre>
 */
public final class FormMetadata {
    private static final Map<String, FormMetadata> CACHE = new HashMap<>();
    final String formId;
    final List<String> plugins = new ArrayList<>();
    final Map<String, String> controls = new LinkedHashMap<>();
    final Map<String, List<String>> items = new HashMap<>();
    final Map<String, Map<String, String>> fields = new LinkedHashMap<>();
    final Map<String, List<String>> entries = new LinkedHashMap<>();
    final Set<String> closingOperations = new HashSet<>();

    private FormMetadata(String formId) {
        this.formId = formId;
    }

    static synchronized FormMetadata load(String formId) {
        FormMetadata cached = CACHE.get(formId);
        if (cached != null) {
            return cached;
        }
        InputStream in = formId == null ? null : FormMetadata.class.getResourceAsStream("/forms/" + formId + ".form");
        if (in == null) {
            throw new KDException(null, BosErrorCode.systemError, "form not found: " + formId);
        }
        FormMetadata meta = new FormMetadata(formId);
        try (in) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\\R")) {
                String[] w = line.replaceAll("#.*", "").trim().split("\\s+");
                switch (w[0]) {
                    case "plugin":
                        meta.plugins.add(w[1]);
                        break;
                    case "control":
                        meta.controls.put(w[1], w[2]);
                        meta.items.put(w[1], Arrays.asList(Arrays.copyOfRange(w, 3, w.length)));
                        break;
                    case "field":
                        Map<String, String> attrs = new HashMap<>();
                        attrs.put("type", w[2]);
                        for (String a : Arrays.copyOfRange(w, 3, w.length)) {
                            attrs.put(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
                        }
                        meta.fields.put(w[1], attrs);
                        meta.controls.put(w[1], w[2]);
                        if (attrs.containsKey("start")) {
                            meta.fields.put(attrs.get("start"), Map.of("type", "DateEdit"));
                            meta.fields.put(attrs.get("end"), Map.of("type", "DateEdit"));
                        }
                        break;
                    case "entry":
                        meta.entries.put(w[1], Arrays.asList(Arrays.copyOfRange(w, 2, w.length)));
                        break;
                    case "operation":
                        meta.closingOperations.add(w[1]);
                        break;
                    default:
                }
            }
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.systemError, "cannot read form " + formId);
        }
        CACHE.put(formId, meta);
        return meta;
    }
}
