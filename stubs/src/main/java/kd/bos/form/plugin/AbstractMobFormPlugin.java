// Stand-in for the host platform: the base of mobile form plug-ins.
package kd.bos.form.plugin;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.AbstractFormView;
import kd.bos.form.IPageCache;

public class AbstractMobFormPlugin extends AbstractFormPlugin {
    public void addClickListeners(String... keys) {
        ((AbstractFormView) getView()).addClickKeys(keys);
    }

    public IDataModel getModel() {
        return getView().getModel();
    }

    public IPageCache getPageCache() {
        return getView().getPageCache();
    }
}
