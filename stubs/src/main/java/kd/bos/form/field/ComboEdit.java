// Stand-in for the host platform: a combo box field.
package kd.bos.form.field;

import java.util.List;

import kd.bos.form.control.Control;

public class ComboEdit extends Control {
    private List<ComboItem> comboItems;

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
        print("items=" + comboItems);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
