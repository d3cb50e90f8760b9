/*
 * Buffers histogram samples per name in memory while mTarget is null, and sends each sample
 * straight to mTarget when it is set. Every public record method passes a type code to record.
 * record first tries tryRecordExisting under the shared read lock, and takes the write lock only
 * when a new per-name entry may be needed. One read-write lock guards the map and the target. Each
 * Samples list synchronizes on itself, because several read-lock holders can append to it at once.
 */
package app.histogram;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.concurrent.GuardedBy;

final class BufferedHistogramRecorder implements HistogramRecorder {
    /**
     * Caps both the number of distinct names in the map and the number of values per name. For
     * example, the 257th new name, or the 257th sample for one name, is counted as dropped.
     */
    private static final int MAX_VALUES_PER_HISTOGRAM = 256;
    private final ReentrantReadWriteLock mRwLock = new ReentrantReadWriteLock(false);
    @GuardedBy("mRwLock")
    private Map<String, Samples> mSamplesByName = new HashMap();
    @GuardedBy("mRwLock")
    private HistogramRecorder mTarget;
    /**
     * Atomic because it is incremented while only the shared read lock may be held.
     */
    private AtomicInteger mTotalDroppedSamples = new AtomicInteger();

    BufferedHistogramRecorder() {
        ArrayList enableUmaFeatures = new ArrayList();
    }

    @GuardedBy("mRwLock")
    private void addSample(int histogramType, String name, int sample, int min, int max, int numBuckets) {
        Samples samples = this.mSamplesByName.get(name);
        if (samples == null) {
            if (this.mSamplesByName.size() >= MAX_VALUES_PER_HISTOGRAM) {
                this.mTotalDroppedSamples.incrementAndGet();
                return;
            } else {
                samples = new Samples(histogramType, name, min, max, numBuckets);
                this.mSamplesByName.put(name, samples);
            }
        }
        if (!samples.tryAdd(histogramType, name, sample, min, max, numBuckets)) {
            this.mTotalDroppedSamples.incrementAndGet();
        }
    }

    private void record(int histogramType, String name, int sample, int min, int max, int numBuckets) {
        if (tryRecordExisting(histogramType, name, sample, min, max, numBuckets)) {
            return;
        }
        // Reached only when there was no target and the name had no entry.
        this.mRwLock.writeLock().lock();
        try {
            if (this.mTarget == null) {
                addSample(histogramType, name, sample, min, max, numBuckets);
                return;
            }
            // Downgrade to the read lock before dispatching.
            this.mRwLock.readLock().lock();
        } finally {
            // Releasing the write lock after taking the read lock completes the downgrade, so
            // dispatch runs under the shared lock. ReentrantReadWriteLock lets a writer take the
            // read lock, but not the reverse.
            this.mRwLock.writeLock().unlock();
        }
        try {
            dispatchToRecorder(histogramType, name, sample, min, max, numBuckets);
        } finally {
            this.mRwLock.readLock().unlock();
        }
    }

    @GuardedBy("mRwLock")
    private void dispatchToRecorder(int histogramType, String name, int sample, int min, int max, int numBuckets) {
        // The codes match those passed by the public methods: 1 boolean, 2 exponential, 3 linear
        // and 4 exact. A boolean travels as 1 or 0.
        switch (histogramType) {
            case 1:
                this.mTarget.recordBoolean(name, sample != 0);
                return;
            case 2:
                this.mTarget.recordExponential(name, sample, min, max, numBuckets);
                return;
            case 3:
                this.mTarget.recordLinear(name, sample, min, max, numBuckets);
                return;
            case 4:
                this.mTarget.recordExact(name, sample);
                return;
            default:
                throw new UnsupportedOperationException("Unknown histogram type " + histogramType);
        }
    }

    /**
     * Returns true when the sample was handled here: sent to the target, or appended to or dropped
     * from an existing entry. False means the name is new and record must continue under the write
     * lock.
     */
    private boolean tryRecordExisting(int histogramType, String name, int sample, int min, int max, int numBuckets) {
        boolean tryAdd;
        this.mRwLock.readLock().lock();
        try {
            if (this.mTarget != null) {
                dispatchToRecorder(histogramType, name, sample, min, max, numBuckets);
                return true;
            }
            Samples samples = this.mSamplesByName.get(name);
            if (samples != null) {
                tryAdd = samples.tryAdd(histogramType, name, sample, min, max, numBuckets);
                if (!tryAdd) {
                    this.mTotalDroppedSamples.incrementAndGet();
                }
                return true;
            }
            tryAdd = false;
            return tryAdd;
        } finally {
            this.mRwLock.readLock().unlock();
        }
    }

    @Override
    public void recordBoolean(String name, boolean sample) {
        record(1, name, sample ? 1 : 0, 0, 0, 0);
    }

    @Override
    public void recordLinear(String name, int sample, int min, int max, int numBuckets) {
        record(3, name, sample, min, max, numBuckets);
    }

    @Override
    public void recordExponential(String name, int sample, int min, int max, int numBuckets) {
        record(2, name, sample, min, max, numBuckets);
    }

    @Override
    public void recordExact(String name, int sample) {
        record(4, name, sample, 0, 0, 0);
    }

    static class Samples {
        private final int mBucketCount;
        private final int mMax;
        private final int mMin;
        private final String mName;
        @GuardedBy("this")
        private final List<Integer> mSamples;
        private final int mType;

        Samples(int type, String name, int min, int max, int bucketCount) {
            this.mType = type;
            this.mName = name;
            this.mMin = min;
            this.mMax = max;
            this.mBucketCount = bucketCount;
            this.mSamples = new ArrayList(1);
        }

        /**
         * Only the count is checked; the type, name and bounds passed in are not compared with the
         * stored ones.
         */
        synchronized boolean tryAdd(int type, String name, int sample, int min, int max, int numBuckets) {
            if (this.mSamples.size() >= MAX_VALUES_PER_HISTOGRAM) {
                return false;
            }
            this.mSamples.add(Integer.valueOf(sample));
            return true;
        }
    }
}
