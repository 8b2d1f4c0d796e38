// Stand-in for the host platform: the data of one open form (fields and entry rows).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
    void batchCreateNewEntryRow(String entryKey, int count);

    void beginInit();

    void endInit();

    void deleteEntryData(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    DynamicObjectCollection getEntryEntity(String entryKey);

    Object getValue(String key);

    void setValue(String key, Object value);
}
