// Stand-in for the host platform: a progress bar.
package kd.bos.form.control;

public class ProgressBar extends Control {
    private int percent;
    private String text;

    public void setPercent(int percent) {
        setPercent(percent, null);
    }

    public void setPercent(int percent, String text) {
        this.percent = percent;
        this.text = text;
        // Unlike the platform bar, this stub only stores and prints.
        print("percent=" + percent + (text == null ? "" : " text=" + text));
    }

    public int getPercent() {
        return percent;
    }

    public String getText() {
        return text;
    }
}
