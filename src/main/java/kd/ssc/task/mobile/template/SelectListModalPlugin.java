/*
 * Shows a list of items in a modal mobile form and returns the item the user taps to the form that
 * opened it. jumpMeBy serialises the items to JSON, stores them in a custom show parameter and
 * opens the form with a close callback. afterCreateNewData reads that same parameter and fills the
 * card entry rows. entryRowClick reads the tapped row's id, parses the parameter again to find the
 * matching item, returns it to the parent and closes the view. The JSON parameter is the only
 * state passed between the opener and the form.
 */
package kd.ssc.task.mobile.template;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.ssc.task.mobile.template.data.SelectItemData;

public class SelectListModalPlugin extends AbstractMobFormPlugin implements RowClickEventListener {
    public static final String FORMID = "ssc_selectlist_modal_m";
    /**
     * Key of the custom parameter that carries the JSON item list from jumpMeBy to this form; both
     * afterCreateNewData and entryRowClick read it back.
     */
    public static final String KEY_PARAMS = "selectlistdata";

    public static final String ENTRYENTITY = "entryentity";
    public static final String ENTRY_ITEM_NAME = "itemname";
    private static final String ENTRY_ITEM_ID = "itemid";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, entryRowClick is never called for taps on the card entry.
        CardEntry entryentity = this.getControl(ENTRYENTITY);
        entryentity.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String selectListData = (String) this.getView().getFormShowParameter().getCustomParam(KEY_PARAMS);
        List<SelectItemData> items = SerializationUtils.fromJsonStringToList(selectListData, SelectItemData.class);
        setListPanel(items);
    }

    /**
     * 加载列表数据
     */
    protected void setListPanel(List<?> datas) {
        IDataModel model = this.getModel();
        // The old rows are cleared first so that repeated calls replace the list instead of
        // appending to it. When the list is empty, only this clear and the view refresh below run.
        model.deleteEntryData(ENTRYENTITY);
        int size = datas.size();
        if(size > 0){
            model.beginInit();
            // All rows are created in one batch and then filled by index, so row i always holds
            // datas.get(i). The beginInit/endInit pair brackets these bulk writes.
            model.batchCreateNewEntryRow(ENTRYENTITY, size);
            DynamicObjectCollection dynamicObjects = model.getEntryEntity(ENTRYENTITY);
            final DynamicProperty itemid = dynamicObjects.getDynamicObjectType().getProperty(ENTRY_ITEM_ID);
            final DynamicProperty itemname = dynamicObjects.getDynamicObjectType().getProperty(ENTRY_ITEM_NAME);

            for (int i = 0; i < size; i++) {
                // The parameter is List<?>, so every element must really be a SelectItemData, or
                // this cast throws ClassCastException.
                SelectItemData item = (SelectItemData)datas.get(i);
                DynamicObject entry = dynamicObjects.get(i);
                itemid.setValueFast(entry, item.getId());
                itemname.setValueFast(entry, item.getName());
            }
            model.endInit();
        }
        // Refreshes the entry on the client in both cases, including when the list was only
        // cleared.
        this.getView().updateView(ENTRYENTITY);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (ENTRYENTITY.equals(key)) {
            int currIndex = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
            // The row index comes from the entry's current row, which is the row that was just
            // clicked.
            DynamicObject dynamicObject = this.getModel().getEntryEntity(ENTRYENTITY).get(currIndex);
            String id = dynamicObject.getString(ENTRY_ITEM_ID);
            String selectListData = (String) this.getView().getFormShowParameter().getCustomParam(KEY_PARAMS);
            List<SelectItemData> items = SerializationUtils.fromJsonStringToList(selectListData, SelectItemData.class);
            // Each item whose id equals the row's id is returned to the parent. If none match,
            // nothing is returned, but the form still closes.
            for (SelectItemData data : items) {
                if(data.getId().equals(id)){
                    this.getView().returnDataToParent(data);
                }
            }
            this.getView().close();
        }
    }

    /**
     * The opener receives the chosen item in the close callback identified by actionId. The form
     * itself works only from the JSON written here.
     */
    public static void jumpMeBy(AbstractFormPlugin plugin, String actionId, List<SelectItemData> datas){
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId(FORMID);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam(KEY_PARAMS, SerializationUtils.toJsonString(datas));
        parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(parameter);
    }

}
