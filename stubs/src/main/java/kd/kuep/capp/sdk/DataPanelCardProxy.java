// Stand-in for the host platform: builds a data-panel card row by row.
package kd.kuep.capp.sdk;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import kd.kuep.capp.model.card.DataPanelCard;

public class DataPanelCardProxy {
    private final DataPanelCard card = new DataPanelCard();

    public DataPanelCard getDataPanelCard() {
        return card;
    }

    /** Adds a row; the six further values are kept (under "args") when any of them is given. */
    public void addDataList(String title, String value, Object arg3, Object arg4, Object arg5, Object arg6,
                            Object arg7, Object arg8) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("title", title);
        row.put("value", value);
        Object[] args = {arg3, arg4, arg5, arg6, arg7, arg8};
        if (Arrays.stream(args).anyMatch(Objects::nonNull)) {
            row.put("args", Arrays.asList(args));
        }
        card.getDataList().add(row);
    }
}
