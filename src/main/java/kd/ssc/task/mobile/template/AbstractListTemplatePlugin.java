/*
 * Base for mobile list pages that show a chart above a card-entry list, driven by a TransferData
 * held as JSON under transfer_key. After new data is created, initView runs and then loadData.
 * loadData creates the data process named in the transfer and fills either the no-data tag or the
 * chart (subclass setChart) and list rows. Clicking a row drills down: jumpNext looks up the
 * group-tree levels that follow the current groupbys. With one level it reopens the page with that
 * level and the row's filter added. With several it opens a selection modal, and the selectlist
 * callback in closedCallBack does the same for the chosen level.
 */
package kd.ssc.task.mobile.template;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.ssc.task.mobile.template.data.GNode;
import kd.ssc.task.mobile.template.data.ItemModel;
import kd.ssc.task.mobile.template.data.ListDataModel;
import kd.ssc.task.mobile.template.data.SelectItemData;
import kd.ssc.task.mobile.template.data.TransferData;
import kd.ssc.task.mobile.utils.CastUtils;
import kd.ssc.task.mobile.utils.InvokeUtil;

/**
 * 列表模板插件适配器
 */
public abstract class AbstractListTemplatePlugin extends AbstractTemplatePlugin implements RowClickEventListener {

    /**
     * Same key for the show parameter and the page-cache entry holding the TransferData JSON.
     */
    private static final String TRANSFER_KEY = "transfer_key";
    private static final String CTRL_ENTRY_KEY_LIST = "entryentity";
    private static final String ENTRY_ITEM_NAME = "itemname";
    private static final String ENTRY_ITEM_VALUE = "itemvalue";
    private static final String ENTRY_ITEM_VALUE1 = "itemvalue1";
    private static final String ENTRY_ITEM_VALUE2 = "itemvalue2";

    protected abstract void setChart(ListDataModel dataModel);

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        final TransferData transferData = getTransferData();

        // initView is a no-op hook called before data loading, so subclasses can prepare controls
        // first.
        initView(transferData);
        loadData(transferData);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        CardEntry entryentity = this.getControl(CTRL_ENTRY_KEY_LIST);
        entryentity.addRowClickListener(this);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (CTRL_ENTRY_KEY_LIST.equals(key)) {

            // Reads the clicked row's groupby, groupid and havemore, which setListPanel wrote.
            int currIndex = this.getModel().getEntryCurrentRowIndex(CTRL_ENTRY_KEY_LIST);
            DynamicObject dynamicObject = this.getModel().getEntryEntity(CTRL_ENTRY_KEY_LIST).get(currIndex);
            String groupby = dynamicObject.getString("groupby");
            Long groupid = dynamicObject.getLong("groupid");
            int havemore = dynamicObject.getInt("havemore");
            // havemore is 1 only when loadData found further levels in the group tree.
            if (havemore == 1) {
                jumpNext(groupby, groupid);
            }
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        // 选择维度的弹框回调
        if ("selectlist".equals(actionId) && closedCallBackEvent.getReturnData() != null) {
            SelectItemData data = CastUtils.cast(closedCallBackEvent.getReturnData());
            final TransferData param = getTransferData();
            // getTransferData returns a fresh deserialized object each call, so these changes go
            // only to the page being opened.
            final List<String> groupbys = param.getGroupbys();
            groupbys.add(data.getId());

            Map<String, Object> extra = data.getExtra();
            // groupby and groupid in extra were put there by showSelectNextLitView. groupid is
            // read back as a Long through its string form.
            param.getFilterMap().put(String.valueOf(extra.get("groupby")), Long.valueOf(String.valueOf(extra.get("groupid"))));
            DynamicTabTemplatePlugin.jumpMeBy(this.getView(), null, param);
        }
    }
    /**
     * 初始化图表数据
     * @param param 参数
     */
    protected void initView(final TransferData param) {}

    /**
     * 加载图表数据
     * @param transferData 参数
     */
    protected void loadData(TransferData transferData) {
        final List<String> groupbys = transferData.getGroupbys();
        ITemplateDataProcess process = getDataProcess(transferData);
        GNode gNode = process.getGroupNode(transferData.getKey());
        // Levels still available below the path already in groupbys.
        List<GNode> gNodes = gNode.selectNextList(groupbys);
        // 构造图表数据
        ListDataModel data =  process.getListData(transferData);
        // With no rows, datatag is set to 0 with the tip, and the chart and list are left
        // untouched.
        if (data.getDatas().isEmpty()) {
            setPropDataTag(0, data.getNoDataTip());
            return;
        }
        setPropDataTag(data.getDatas().size());
        // 放开一列控制，是否有下一级数据
        data.setHaveMore(gNodes.size() > 0 ? 1 : 0);
        setData(data);
    }

    /**
     * 取得数据分析的类
     *
     * @param transferData 参数
     * @return 数据分析类实例
     */
    protected ITemplateDataProcess getDataProcess(TransferData transferData) {
        // The process class is instantiated by name taken from the transfer data.
        return InvokeUtil.getInstance(transferData.getDataProcessClassName());
    }

    /**
     * 设置图表数据
     * @param data 图表数据信息
     */
    protected void setData(ListDataModel data) {
        setChart(data);
        setListPanel(data);
    }

    protected void setListPanel(ListDataModel dataModel) {
        List<ItemModel> datas = dataModel.getDatas();
        IDataModel model = this.getModel();
        // Old rows are cleared before writing, so an empty model leaves an empty list.
        model.deleteEntryData(CTRL_ENTRY_KEY_LIST);
        int size = datas.size();
        if (size > 0) {
            // Properties are looked up once. Values are written with setValueFast between
            // beginInit and endInit, and updateView then refreshes the entry.
            model.beginInit();
            model.batchCreateNewEntryRow(CTRL_ENTRY_KEY_LIST, size);
            DynamicObjectCollection dynamicObjects = model.getEntryEntity(CTRL_ENTRY_KEY_LIST);
            DynamicProperty itemname = dynamicObjects.getDynamicObjectType().getProperty(ENTRY_ITEM_NAME);
            DynamicProperty itemvalue = dynamicObjects.getDynamicObjectType().getProperty(ENTRY_ITEM_VALUE);
            DynamicProperty itemvalue1 = dynamicObjects.getDynamicObjectType().getProperty(ENTRY_ITEM_VALUE1);
            DynamicProperty itemvalue2 = dynamicObjects.getDynamicObjectType().getProperty(ENTRY_ITEM_VALUE2);
            DynamicProperty groupby = dynamicObjects.getDynamicObjectType().getProperty("groupby");
            DynamicProperty groupid = dynamicObjects.getDynamicObjectType().getProperty("groupid");
            DynamicProperty havemore = dynamicObjects.getDynamicObjectType().getProperty("havemore");
            for (int i = 0; i < size; i++) {
                ItemModel item = datas.get(i);
                DynamicObject entry = dynamicObjects.get(i);
                itemname.setValueFast(entry, item.getItemname());
                itemvalue.setValueFast(entry, item.getItemvalue());
                itemvalue1.setValueFast(entry, item.getItemvalue1());
                itemvalue2.setValueFast(entry, item.getItemvalue2());
                groupid.setValueFast(entry, item.getGroupid());
                // groupby and havemore come from the model, not the item, so all rows share them.
                groupby.setValueFast(entry, dataModel.getGroupby());
                havemore.setValueFast(entry, dataModel.getHaveMore());
            }
            model.endInit();
        }
        this.getView().updateView(CTRL_ENTRY_KEY_LIST);

    }

    protected void jumpNext(String groupby, Long groupid) {
        final TransferData param = getTransferData();
        final List<String> groupbys = param.getGroupbys();
        ITemplateDataProcess process = getDataProcess(param);
        GNode gNode = process.getGroupNode(param.getKey());
        List<GNode> gNodes = gNode.selectNextList(groupbys);
        // 当前存在一个下级节点
        if (gNodes.size() == 1) {
            param.getGroupbys().add(gNodes.get(0).getGroupby());
            param.getFilterMap().put(groupby, groupid);
            DynamicTabTemplatePlugin.jumpMeBy(this.getView(), null, param);
        } else if (gNodes.size() > 1) {
            showSelectNextLitView(groupby, groupid, gNodes);
        }
    }

    private void showSelectNextLitView(String groupby, Long groupid, List<GNode> gNodes) {

        List<SelectItemData> collect = gNodes.stream().map(gNode -> {
            SelectItemData item  = new SelectItemData();
            item.setId(gNode.getGroupby());
            // Localized label "expand by %s", filled with the level's group name.
            item.setName(String.format(ResManager.loadKDString("按%s展开", "AbstractListTemplatePlugin_0", "ssc-task-mobile", new Object[0]), gNode.getGroupName()));
            item.getExtra().put("groupby", groupby);
            item.getExtra().put("groupid", groupid);
            return item;
        }).collect(Collectors.toList());
        SelectListModalPlugin.jumpMeBy(this, "selectlist", collect);
    }

    protected TransferData getTransferData() {
        // On the first call the show parameter's JSON is copied into the page cache, and later
        // calls read the cache. Each call deserializes a new object, so edits persist only through
        // saveTransferData.
        String transfer = this.getPageCache().get(TRANSFER_KEY);
        if (transfer == null) {
            transfer = (String) this.getView().getFormShowParameter().getCustomParam(TRANSFER_KEY);
            this.getPageCache().put(TRANSFER_KEY, transfer);
        }
        return SerializationUtils.fromJsonString(transfer, TransferData.class);
    }

    protected void saveTransferData(TransferData data) {
        String transfer = SerializationUtils.toJsonString(data);
        this.getPageCache().put(TRANSFER_KEY, transfer);
    }
}
