// Stand-in for the host platform: a form open on the mobile client.
package kd.bos.mvc.form;

import kd.bos.form.AbstractFormView;
import kd.bos.form.FormMetadata;
import kd.bos.form.FormShowParameter;
import kd.bos.form.RefreshResultType;

public class MobileFormView extends AbstractFormView {
    public MobileFormView(FormMetadata meta, FormShowParameter parameter, AbstractFormView parent) {
        super(meta, parameter, parent);
    }

    public void setRefreshResult(String message, int code, RefreshResultType type) {
        System.out.println(getEntityId() + ": refresh result " + type + " " + code + " " + message);
    }
}
