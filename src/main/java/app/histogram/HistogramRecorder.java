/*
 * Declares the four histogram kinds a recorder accepts: boolean, exact, and exponential or linear
 * samples that carry a minimum, maximum and bucket count.
 */
package app.histogram;

import com.google.errorprone.annotations.DoNotMock;

@DoNotMock("Use HistogramWatcher for histograms or UserActionTester for user actions instead.")
public interface HistogramRecorder {
    void recordBoolean(String name, boolean sample);

    void recordExact(String name, int sample);

    void recordExponential(String name, int sample, int min, int max, int numBuckets);

    void recordLinear(String name, int sample, int min, int max, int numBuckets);
}
