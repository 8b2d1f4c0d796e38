// Stand-in for the host platform: a control of a form; it keeps what it is given and prints each change.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Control {
    private IFormView view;
    private String key;

    public void bind(IFormView view, String key) {
        this.view = view;
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public IFormView getView() {
        return view;
    }

    protected void print(String change) {
        System.out.println(view.getEntityId() + "." + key + ": " + change);
    }
}
