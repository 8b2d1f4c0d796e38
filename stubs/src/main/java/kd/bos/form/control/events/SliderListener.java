// Stand-in for the host platform: listens to a slider.
package kd.bos.form.control.events;

public interface SliderListener {
    void update(SliderEvent e);
}
