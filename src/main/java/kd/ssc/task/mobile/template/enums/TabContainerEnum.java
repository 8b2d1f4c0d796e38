/*
 * Lists the mobile analysis tabs, each with a localized title and the form id that shows it;
 * structure and aging analysis open the same bar-chart form.
 */
package kd.ssc.task.mobile.template.enums;

import kd.ssc.task.mobile.common.MultiLangEnumBridge;
import kd.ssc.task.mobile.template.data.TabContainerData;

public enum TabContainerEnum {
    structure_analyse(new MultiLangEnumBridge("结构分析", "TabContainerEnum_0", "ssc-task-mobile"),"ssc_analyse_barchart_m"),
    trend_analyse(new MultiLangEnumBridge("趋势分析", "TabContainerEnum_1", "ssc-task-mobile"),"ssc_analyse_linechart_m"),
    ascribe_analyse(new MultiLangEnumBridge("归因分析", "TabContainerEnum_2", "ssc-task-mobile"),"ssc_analyse_piechart_m"),
    aging_analyse(new MultiLangEnumBridge("账龄分析", "TabContainerEnum_3", "ssc-task-mobile"),"ssc_analyse_barchart_m"),
    ;

    private final MultiLangEnumBridge name;
    private final String formId;

    TabContainerEnum(MultiLangEnumBridge name ,String formId){
        this.name = name;
        this.formId = formId;
    }


    public String getFormId() {
        return formId;
    }

    public String getName() {
        return name.loadKDString();
    }


    public TabContainerData toData(){
        // The key passed first is the constant's own name, for example "trend_analyse", so
        // renaming a constant changes the key that callers receive.
        return new TabContainerData(name(),getName(),getFormId());
    }

}
