// Stand-in for the host platform: the data model of a form, built from its form file.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormModel implements IDataModel {
    private final String formId;
    private final Map<String, Map<String, String>> fields;
    private final Map<String, List<String>> entryFields;
    private final BiConsumer<String, Object> changed;
    private final Map<String, Object> values = new HashMap<>();
    private final Map<String, DynamicObjectCollection> entries = new HashMap<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initDepth;

    /** changed is told (field, new value) after a value changes outside beginInit/endInit; an entry emptied there prints. */
    public FormModel(String formId, Map<String, Map<String, String>> fields, Map<String, List<String>> entryFields,
            BiConsumer<String, Object> changed) {
        this.formId = formId;
        this.fields = fields;
        this.entryFields = entryFields;
        this.changed = changed;
    }

    /** Sets every field to its default and empties the entries. */
    public void createNewData() {
        values.clear();
        fields.forEach((key, attrs) -> values.put(key, convert(key, attrs.get("default"))));
        entries.clear();
        entryFields.forEach((key, names) -> entries.put(key, new DynamicObjectCollection(new DynamicObjectType(key, names))));
    }

    @Override
    public Object getValue(String key) {
        return values.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        if (!fields.containsKey(key)) {
            throw new IllegalArgumentException("form " + formId + " has no field " + key);
        }
        Object newValue = convert(key, value);
        Object oldValue = values.put(key, newValue);
        // In this stub each call prints the form, field and new value to standard output, even
        // between beginInit and endInit; the platform's data model writes nothing there.
        System.out.println(formId + "." + key + " = " + text(newValue));
        if (initDepth == 0 && !Objects.equals(text(oldValue), text(newValue))) {
            changed.accept(key, newValue);
        }
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth--;
    }

    @Override
    public void batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        for (int i = 0; i < count; i++) {
            rows.add(new DynamicObject(rows.getDynamicObjectType()));
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        if (initDepth == 0) {
            // Outside beginInit/endInit this stub prints the emptied entry (its header then reads
            // 0 rows) to standard output, which the platform's data model does not do.
            System.out.println(entryText(entryKey));
        }
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        DynamicObjectCollection rows = entries.get(entryKey);
        if (rows == null) {
            throw new IllegalArgumentException("form " + formId + " has no entry " + entryKey);
        }
        return rows;
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    public boolean isEntry(String key) {
        return entries.containsKey(key);
    }

    /** Converts a value (or the text the client sends) to the field's type. */
    private Object convert(String key, Object value) {
        String type = fields.get(key).get("type");
        if (value == null || value instanceof String && ((String) value).isEmpty() && !"TextEdit".equals(type)) {
            return "CheckBoxEdit".equals(type) ? Boolean.FALSE : null;
        }
        String text = String.valueOf(value);
        switch (type) {
            case "IntegerEdit":
                return value instanceof Integer ? value : Integer.valueOf(text);
            case "DecimalEdit":
                return new BigDecimal(text);
            case "CheckBoxEdit":
                return value instanceof Boolean ? value : "true".equals(text) || "1".equals(text);
            case "DateEdit":
                return value instanceof Date ? value : "today".equals(text) ? today() : parseDate(text);
            case "BasedataEdit":
                if (value instanceof DynamicObject) {
                    return value;
                }
                return BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(text), fields.get(key).get("entity"));
            default:
                return value;
        }
    }

    /** The default {@code today}: 00:00 of the current day. */
    private static Date today() {
        return Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private static Date parseDate(String text) {
        try {
            return new SimpleDateFormat(text.contains("/") ? "yyyy/MM/dd" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    static String text(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) value;
            return o.get("id") + (o.get("name") == null ? "" : " " + o.get("name"));
        }
        return value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(value) : String.valueOf(value);
    }

    /** The rows of an entry as text, one row a line. */
    public String entryText(String entryKey) {
        StringBuilder sb = new StringBuilder();
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        sb.append(formId).append('.').append(entryKey).append(": ").append(rows.size()).append(" rows");
        for (int i = 0; i < rows.size(); i++) {
            sb.append(System.lineSeparator()).append("  ").append(i).append(": ").append(rows.get(i));
        }
        return sb.toString();
    }

    public String valueText(String key) {
        return text(values.get(key));
    }
}
