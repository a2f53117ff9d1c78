/*
 * Counts frames and, once at least 1000 ms have passed since the last report, passes the count to
 * any listener and starts a new window.
 */
package app.fps;

public class FpsCounter {
    private long lastTimeMillis;
    private int frameCount = 0;
    private FpsListener listener;


    public FpsCounter() {
        lastTimeMillis = System.currentTimeMillis();
    }

    public void setListener(FpsListener listener) {
        this.listener = listener;
    }

    public void countFrame() {
        frameCount++;
        long currTimeMillis = System.currentTimeMillis();
        if (currTimeMillis - lastTimeMillis >= 1000) {
            if (listener != null) {
                listener.onFps(frameCount);
            }
            // The count resets even with no listener set, so frames counted before setListener is
            // called are dropped.
            frameCount = 0;
            lastTimeMillis = System.currentTimeMillis();
        }
    }

    public interface FpsListener {
        void onFps(int fps);
    }
}
