/*
 * Maps report grouping codes to constants that carry a localized display name, resolves a constant
 * from a code or a group-by list, and turns a constant into a GroupData of code and name.
 */
package kd.ssc.task.mobile.template.enums;

import java.util.List;

import kd.bos.exception.KDBizException;
import kd.ssc.task.mobile.common.MultiLangEnumBridge;
import kd.ssc.task.mobile.template.data.GroupData;

/**
 * 基础数据报表
 */
public enum BaseDataEnum {
    USERGROUP("usergroup",new MultiLangEnumBridge("用户组", "BaseDataEnum_0", "ssc-task-mobile")),
    ORGID("orgid",new MultiLangEnumBridge("组织", "BaseDataEnum_1", "ssc-task-mobile")),
    BILLTYPE("billType",new MultiLangEnumBridge("业务单据", "BaseDataEnum_2", "ssc-task-mobile")),
    PERSONID("personid",new MultiLangEnumBridge("用户", "BaseDataEnum_3", "ssc-task-mobile"));

    private final String code;
    private final MultiLangEnumBridge name;

    BaseDataEnum(String code , MultiLangEnumBridge name){
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * Compares codes exactly and case-sensitively; a code with no match, null included, ends in a
     * KDBizException rather than a null return.
     */
    public static BaseDataEnum get(String code){
        for (BaseDataEnum enums:values()){
            if (enums.getCode().equals(code)){
                return enums;
            }
        }

        throw new KDBizException("not exsit BaseDataEnum by "+code);

    }

    /**
     * Only the last group-by counts, so ["orgid","personid"] gives PERSONID; a null or empty list,
     * or an unmatched last code such as "billtype", falls back to ORGID.
     */
    public static BaseDataEnum get(List<String> groupBys){
        if (groupBys == null || groupBys.isEmpty()){return ORGID;}
        String groupBy = groupBys.get(groupBys.size()-1);
        BaseDataEnum[] baseDataEnums = BaseDataEnum.values();
        for (BaseDataEnum baseDataEnum: baseDataEnums){
            if ( groupBy.equals(baseDataEnum.code)){
                return baseDataEnum;
            }
        }

        return ORGID;
    }

    public GroupData toData(){
        return new GroupData(getCode(), getName());
    }

}
