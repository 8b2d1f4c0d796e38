// Stand-in for the host platform: a chart axis; it keeps its properties.
package kd.bos.form.chart;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class Axis {
    private final Chart chart;
    private final String label;
    private final Map<String, Object> props = new LinkedHashMap<>();

    Axis(Chart chart, String label) {
        this.chart = chart;
        this.label = label;
    }

    public void setPropValue(String key, Object value) {
        props.put(key, value);
        // Unlike the platform axis, which updates the client chart, this stub only stores and
        // prints the value.
        chart.print(label + " " + key + "=" + (value instanceof Object[] ? Arrays.asList((Object[]) value) : value));
    }

    public Object getPropValue(String key) {
        return props.get(key);
    }
}
