package kd.ssc.task.mobile.task;

import java.util.List;

import kd.ssc.task.mobile.template.data.TabContainerData;
import kd.ssc.task.mobile.template.data.TransferData;
import kd.ssc.task.mobile.template.datespan.IDateRange;

/**
 * guide page data transfer
 */
public interface ITransferDataBuilder {

    /**
     * get the navigation bar data
     */
    List<TabContainerData> getTabs();

    /**
     * Get the class name of the implementation.
     */
    default String getDataProcessClassName() {
        // Resolves to the runtime class, so each implementation records its own name without
        // overriding.
        return this.getClass().getName();
    }

    /**
     * build TransferData
     * Generate the initialization data structure and insert content at the same time
     *
     * @param sscid       shared center id
     * @param usergroup   usergroup id
     * @param period IDateRange date range
     */
    default TransferData build(Long sscid, Long usergroup, IDateRange period) {
        TransferData transferData = new TransferData();
        transferData.setSscid(sscid);
        transferData.setUsergroup(usergroup);
        transferData.setDataProcessClassName(this.getDataProcessClassName());
        // period must be non-null; dateRange() is read once and stored as-is.
        transferData.setDateRange(period.dateRange());
        // getTabs() runs on every build, so each TransferData gets the tab list returned at that
        // call.
        transferData.setTabs(this.getTabs());
        return transferData;
    }

}
