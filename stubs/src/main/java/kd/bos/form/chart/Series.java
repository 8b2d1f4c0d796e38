// Stand-in for the host platform: one series of a chart; it keeps its properties.
package kd.bos.form.chart;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Series {
    private final Chart chart;
    private final String name;
    private final Map<String, Object> props = new LinkedHashMap<>();

    Series(Chart chart, String name) {
        this.chart = chart;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setPropValue(String key, Object value) {
        props.put(key, value);
        chart.print("series " + name + " " + key + "=" + (value instanceof Object[] ? List.of((Object[]) value) : value));
    }

    public Object getPropValue(String key) {
        return props.get(key);
    }

    public void addFuncPath(List<Object> path) {
        // This stub only prints the path and keeps no function, unlike the platform series.
        chart.print("series " + name + " function at " + path);
    }
}
