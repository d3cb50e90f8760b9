/*
 * Static helpers that fetch the shared recorder and forward each sample to it.
 */
package app.histogram;

public class Histograms {

    public static void recordBoolean(String name, boolean sample) {

        HistogramRecorder recorder = HistogramRecorderProvider.getRecorder();

        recorder.recordBoolean(name, sample);
    }

    public static void recordValue(String name, int value, int max) {

        recordValueWithLimit(name, value, max);
    }

    public static void recordValueWithLimit(String name, int value, int max) {

        HistogramRecorder recorder = HistogramRecorderProvider.getRecorder();

        // The value limit max becomes a linear range from 1 to max with max + 1 buckets. For
        // example, max 100 gives the range 1..100 in 101 buckets.
        recorder.recordLinear(name, value, 1, max, max + 1);
    }
}
