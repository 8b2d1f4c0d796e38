/*
 * Wraps a mutable list of CountItemResult entries. The list is created empty, and callers fill it
 * through the getter because there is no setter.
 */
package kd.ssc.task.mobile.formplugin.serviceap.dto;

import java.util.ArrayList;
import java.util.List;

public class CountDataResult {

    private List<CountItemResult> results = new ArrayList<>();

    public CountDataResult() {
    }

    public List<CountItemResult> getResults() {
        return results;
    }
}
