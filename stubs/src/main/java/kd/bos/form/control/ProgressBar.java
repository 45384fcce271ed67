// Stand-in for the platform's progress bar: once started, each tick of the page (tick()) fires
// onProgress on its listeners until it is stopped.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean running;
    private int percent;

    public ProgressBar(String key, IFormView view) {
        super(key, view);
    }

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public int getPercent() {
        return percent;
    }

    public boolean isRunning() {
        return running;
    }

    /** One polling tick of the page: the listeners are told while the bar runs. */
    public void tick() {
        if (!running) {
            return;
        }
        for (ProgresssListener listener : new ArrayList<>(listeners)) {
            listener.onProgress(new ProgressEvent(this));
        }
    }
}
