/*
 * Gives every caller the one shared buffered recorder, created when the class initializes.
 */
package app.histogram;

public class HistogramRecorderProvider {

    private static BufferedHistogramRecorder instance = new BufferedHistogramRecorder();

    public static HistogramRecorder getRecorder() {
        return instance;
    }
}
