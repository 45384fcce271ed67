// Stand-in for the platform's progress listener (the platform spells it with three s).
package kd.bos.form.control.events;

public interface ProgresssListener {
    void onProgress(ProgressEvent progressEvent);
}
