// Stand-in for the host platform: a data-panel card of the mobile app: a title and rows of (title, value).
package kd.kuep.capp.model.card;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataPanelCard {
    private String cardTitle;
    private final List<Map<String, Object>> dataList = new ArrayList<>();

    public String getCardTitle() {
        return cardTitle;
    }

    public void setCardTitle(String cardTitle) {
        this.cardTitle = cardTitle;
    }

    /** The rows in the order they were added. */
    public List<Map<String, Object>> getDataList() {
        return dataList;
    }
}
