/*
 * Records on the page model, in the datatag field, whether data exists. The two-argument form also
 * sets a non-blank no-data tip on defaultlabel.
 */
package kd.ssc.task.mobile.template;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractMobFormPlugin;

/**
 * 模板插件适配器.
 * 
 */
public class AbstractTemplatePlugin extends AbstractMobFormPlugin {
	public static final String PROP_DATA_TAG = "datatag";

	/**
	 * 设置是否有数据标致
	 * 
	 * @param dataTag 是否有数据enum
	 */
	protected void setPropDataTag(int dataTag) {
		this.getModel().setValue(PROP_DATA_TAG, dataTag);
	}

	/**
	 * 设置是否有数据标致
	 *
	 * @param dataTag 是否有数据enum
	 */
	protected void setPropDataTag(int dataTag, String noDataTip) {
		this.getModel().setValue(PROP_DATA_TAG, dataTag);
		// A blank tip leaves the label's existing text.
		if (StringUtils.isNotBlank(noDataTip)) {
			Label defaultlabel = (Label) this.getControl("defaultlabel");
			defaultlabel.setText(noDataTip);
		}
	}
}
