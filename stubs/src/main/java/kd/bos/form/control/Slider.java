// Stand-in for the host platform: a slider.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SliderEvent;
import kd.bos.form.control.events.SliderListener;

public class Slider extends Control {
    private final List<SliderListener> listeners = new ArrayList<>();
    private int[] value;

    public void addSliderListener(SliderListener listener) {
        listeners.add(listener);
    }

    public void setSliderValue(int start, int end) {
        value = new int[]{start, end};
        print("value=" + start + "," + end);
    }

    public int[] getSliderValue() {
        return value;
    }

    /** The client moves the slider. */
    public void slide(Object... values) {
        SliderEvent event = new SliderEvent(this, values);
        new ArrayList<>(listeners).forEach(l -> l.update(event));
    }
}
