/*
 * Picks one host per selectHost call from a configured list. It weighs score samples from
 * recordScore, decaying latency averages from recordLatency, per-host weights, and the failure,
 * exclusion and cooldown sets. Lists arrive through setHosts or setHostList. selectHost filters
 * them, prefers a sticky host, keeps the current host until a switch condition or the switch
 * interval lets it go, and now and then explores untested or stale hosts. Otherwise it sorts the
 * candidates and picks by lowest decayed latency, by weight, or at random from the top two. The
 * host list and score trackers live in one SelectionState guarded by locking on it. The other
 * collections are concurrent. All times are elapsedRealtime milliseconds.
 */
package app.ui2;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 主机选择器 - 基于延迟统计的主机选择
 * 
 * 主要功能：
 * 1. 基于时间衰减延迟的主机选择
 * 2. 故障主机、排除主机和冷却主机的过滤
 * 3. 指数移动平均延迟跟踪
 * 4. 当前主机的保持与切换条件判断
 * 5. 按权重随机选择
 * 6. 线程安全的状态管理
 * 7. 时间基准：使用SystemClock.elapsedRealtime()
 */
public class HostSelector {

    /** 选择状态快照类，用于线程安全的状态管理 */
    static class SelectionState {
        /** 主机列表 */
        List<String> hosts = new ArrayList<>();
        /** 主机统计信息映射 */
        Map<String, LatencyTracker> stats = new ConcurrentHashMap<>();
        /** 上次选择时间（毫秒） */
        long lastUsed = android.os.SystemClock.elapsedRealtime();
        /** 上次探索切换的时间（毫秒） */
        long lastChanged = 0L;
    }

    /** 评分阈值：评分达到该值时清除主机的故障和冷却状态，并影响最终选择方式 */
    double minScore = 200.0;
    // ------------------------------------------------------------
    /** 故障主机集合 */
    private final Set<String> failedHosts = Collections.synchronizedSet(new HashSet<>());
    /** 主机权重映射 */
    private final ConcurrentHashMap<String, Integer> hostWeights = new ConcurrentHashMap<>();
    /** 主机冷却时间映射 */
    private final ConcurrentHashMap<String, Long> cooldownTimes = new ConcurrentHashMap<>();
    /**
     * Cooldown entries older than this (15 minutes) are dropped by cleanupCooldowns, which also
     * runs at most once per third of this value, that is every 5 minutes.
     */
    private long expiryMillis = 15 * 60 * 1000;
    /** 上次清理冷却时间的时间戳 */
    private volatile long lastCleanup = 0;

    // ------------------------------------------------------------
    // -- Host record
    // ------------------------------------------------------------
    static final class HostRecord {
        /**
         * Volatile so that values written by markAvailable are seen by selectHost threads without
         * a lock; isRecentlyUsed reads both fields.
         */
        volatile boolean available;
        /**
         * Set to elapsedRealtime on each markAvailable call and compared against a 24-hour window.
         */
        volatile long timestamp;
    }

    // ------------------------------------------------------------
    /** 主机记录映射 */
    private final ConcurrentHashMap<String, HostRecord> hostRecords = new ConcurrentHashMap<>();
    /** 随机数生成器 */
    private final Random random = new Random();
    /**
     * An empty string means no sticky host; when non-empty and still in the filtered list,
     * selectHost returns it before any cooldown or latency logic.
     */
    private volatile String stickyHost = "";


    /**
     * 清理过期的冷却时间记录
     */
    private void cleanupCooldowns() {
        long now = android.os.SystemClock.elapsedRealtime();
        // Throttle: with the default expiry the scan runs at most once every 300000 ms, however
        // often selectHost is called.
        long cleanupInterval = expiryMillis / 3;
        if ((now - lastCleanup) < cleanupInterval)
            return;
        lastCleanup = now;

        for (Map.Entry<String, Long> entry : cooldownTimes.entrySet()) {
            String dom = entry.getKey();
            Long timestamp = entry.getValue();
            if (timestamp != null && (now - timestamp) > expiryMillis) {
                // Two-argument remove deletes only if the timestamp is unchanged, so a
                // markCooldown that restarts the entry during this scan is not lost.
                cooldownTimes.remove(dom, timestamp);
            }
        }
    }

    /** 切换间隔，单位：毫秒 */
    private long switchIntervalMs = 0;

    // ------------------------------------------------------------
    /** 标准指数移动平均实现 - 支持时间衰减 */
    static final class DecayingAverage {
        private double value = 0.0;
        private boolean initialized = false;

        private long lastUpdate = android.os.SystemClock.elapsedRealtime();

        /**
         * Weight given to a new sample after deltaMs with a 60-second half-life, i.e. 1 -
         * 2^(-deltaMs/60000): 60000 ms gives 0.5 and 120000 ms gives 0.75; a zero or negative gap
         * gives 0, so a same-millisecond sample leaves the value unchanged.
         */
        private static double decayFactor(long deltaMs) {
            if (deltaMs <= 0)
                return 0.0;
            double DECAY_HALF_LIFE_MS = 60.0 * 1000.0;
            double alpha = Math.log(2.0) / DECAY_HALF_LIFE_MS;
            double factor = 1.0 - Math.exp(-alpha * deltaMs);
            if (factor < 0.0) return 0.0;
            if (factor > 1.0) return 1.0;
            return factor;
        }

        /**
         * The first sample is taken as is; later ones blend by elapsed time, e.g. value 100 and
         * sample 300 arriving 60 s later give 200.
         */
        synchronized void update(double sample) {
            long now = android.os.SystemClock.elapsedRealtime();
            long deltaMs = now - lastUpdate;
            lastUpdate = now;

            double factor = decayFactor(deltaMs);
            if (!initialized) {
                value = sample;
                initialized = true;
            } else {
                value = value * (1.0 - factor) + sample * factor;
            }
        }

        synchronized double getValue() {
            return value;
        }
    }

    // ------------------------------------------------------------
    // -- Latency tracker (per-host)
    // ------------------------------------------------------------
    static class LatencyTracker {
        /** 最近10次采样 */
        private final ArrayDeque<Double> samples = new ArrayDeque<>(10);
        /**
         * Running total of the samples in the window, kept in step with the deque so getAverage
         * does not have to iterate.
         */
        private double sum = 0.0;
        /** 使用指数移动平均实现的平滑值 */
        private double smoothed = 0.0;
        private boolean initialized = false;
        private long lastTime = android.os.SystemClock.elapsedRealtime();

        /**
         * Same half-life curve as DecayingAverage.decayFactor; a non-positive half-life returns 1,
         * meaning the new sample fully replaces the smoothed value.
         */
        private static double decayFactor(long deltaMs, long halfLifeMs) {
            if (deltaMs <= 0)
                return 0.0;
            if (halfLifeMs <= 0)
                return 1.0;
            double alpha = Math.log(2.0) / halfLifeMs;
            double factor = 1.0 - Math.exp(-alpha * deltaMs);
            if (factor < 0.0)
                return 0.0;
            if (factor > 1.0)
                return 1.0;
            return factor;
        }

        synchronized void addSample(double latencyMs) {
            // Window of ten: the oldest sample leaves before the new one enters, e.g. ten samples
            // of 100 followed by 200 give sum 1100 and average 110.
            if (samples.size() == 10) {
                double removed = samples.removeFirst();
                sum -= removed;
            }
            samples.addLast(latencyMs);
            sum += latencyMs;

            long now = android.os.SystemClock.elapsedRealtime();
            long deltaMs = now - lastTime;
            // Updated on every sample; selectHost uses it as the age of the host's latest score
            // for its 3- and 10-minute checks.
            lastTime = now;

            long halfLifeMs = 60L * 1000L;
            double factor = decayFactor(deltaMs, halfLifeMs);
            if (!initialized) {
                smoothed = latencyMs;
                initialized = true;
            } else {
                smoothed = smoothed * (1.0 - factor) + latencyMs * factor;
            }
        }

        synchronized double getAverage() {
            // Zero doubles as "no data"; selectHost treats hosts without samples the same way.
            if (samples.isEmpty())
                return 0.0;
            return sum / samples.size();
        }

        synchronized long getLastTime() {
            return lastTime;
        }

        synchronized int getCount() {
            return samples.size();
        }

        synchronized double getSmoothed() {
            return smoothed;
        }
    }

    /** 主机延迟记录映射 */
    private final ConcurrentHashMap<String, DecayingAverage> latencies = new ConcurrentHashMap<>();

    /** 选择状态 */
    private final SelectionState state = new SelectionState();

    /** 当前主机 */
    private volatile String currentHost = null;

    /**
     * 构造函数
     * @param switchSeconds 切换间隔（秒）
     */
    public HostSelector(long switchSeconds) {
        // Converts seconds to milliseconds, e.g. 30 gives 30000; with 0, the interval never holds
        // the current host on its own.
        this.switchIntervalMs = switchSeconds * 1000L;
    }

    /**
     * 检查主机是否在24小时内被标记为可用
     * @param host 主机标识
     * @param now 当前时间（毫秒）
     * @return true=最近可用，false=否
     */
    private boolean isRecentlyUsed(String host, long now) {
        HostRecord record = hostRecords.get(host);
        if (record == null || !record.available)
            return false;
        // True only if markAvailable was called for this host within the last 24 hours.
        return (now - record.timestamp) <= 24 * 60 * 60 * 1000L;
    }

    /**
     * 从候选主机中选择延迟最低的
     * @param hosts 主机列表
     * @param averages 主机延迟平均值映射
     * @return 延迟最低的主机，没有有效记录时返回null
     */
    private String pickLowestLatency(List<String> hosts, Map<String, DecayingAverage> averages) {
        // Hosts with no decaying average or a non-positive value are skipped. The strict less-than
        // keeps the earlier host on ties, so list order breaks ties. Returns null when no host has
        // latency data.
        double bestVal = Double.POSITIVE_INFINITY;
        String bestHost = null;
        for (int i = 0; i < hosts.size(); i++) {
            String h = hosts.get(i);
            DecayingAverage avg = averages.get(h);
            if (avg == null)
                continue;
            double val = avg.getValue();
            if (val <= 0)
                continue;
            if (val < bestVal) {
                bestVal = val;
                bestHost = h;
            }
        }
        return bestHost;
    }

    /**
     * 根据权重从候选主机中随机选择
     * @param hosts 主机列表
     * @return 选中的主机标识
     */
    private String pickWeighted(List<String> hosts) {
        int totalWeight = 0;
        for (int i = 0; i < hosts.size(); i++) {
            String h = hosts.get(i);
            Integer w = hostWeights.get(h);
            // Missing weights count as 1; setWeight never stores less than 1, so this total is
            // positive for a non-empty list unless the int sum overflows.
            totalWeight += (w != null) ? w : 1;
        }

        // Negative totals (from int overflow) fall back to a uniform choice.
        if (totalWeight <= 0)
            return hosts.get(random.nextInt(hosts.size()));

        // Cumulative walk: with weights a=3 and b=1, r in 0..2 selects a and r = 3 selects b.
        int r = random.nextInt(totalWeight);
        int acc = 0;
        for (int i = 0; i < hosts.size(); i++) {
            String h = hosts.get(i);
            Integer w = hostWeights.get(h);
            acc += (w != null) ? w : 1;
            if (r < acc) {
                return h;
            }
        }

        // Reached only if the running total never exceeds r, which can happen only when weights
        // change between the two passes.
        return hosts.get(0);
    }

    // ------------------------------------------------------------
    // 选择主机主要方法
    // ------------------------------------------------------------

    /** 要排除的主机列表 */
    private final Set<String> excludedHosts = Collections.synchronizedSet(new HashSet<>());

    /**
     * 排除主机方法
     * 不会对主机进行故障标记，仅选择时排除
     * @param hosts 逗号分隔的主机列表
     */
    public synchronized void excludeHosts(String hosts) {
        if (hosts == null || hosts.trim().isEmpty())
            return;

        // Names are trimmed and blanks dropped; entries accumulate across calls, and only clear
        // empties the set.
        String[] hostArray = hosts.split(",");
        for (int i = 0; i < hostArray.length; i++) {
            String h = hostArray[i];
            if (h == null) continue;
            String trimmed = h.trim();
            if (trimmed.isEmpty()) continue;
            excludedHosts.add(trimmed);
        }
    }

    /**
     * 判断host是否存在于当前状态列表中
     */
    public boolean hasHost(String host){
        if (host == null || host.trim().isEmpty())
            return false;
        String h = host.trim();
        synchronized (state) {
            // Exact, case-sensitive match against the trimmed name, under the state lock.
            return state.hosts.contains(h);
        }
    }

    /**
     * 将主机标记为可用，并记录标记时间
     */
    public void markAvailable(String host) {
        if (host == null || host.trim().isEmpty())
            return;
        String h = host.trim();
        HostRecord record = hostRecords.get(h);
        if (record == null) {
            // Double-checked creation under the map's lock, so concurrent first marks share one
            // record.
            synchronized (hostRecords) {
                record = hostRecords.get(h);
                if (record == null) {
                    record = new HostRecord();
                    hostRecords.put(h, record);
                }
            }
        }
        record.available = true;
        // Each call refreshes the timestamp, restarting the 24-hour window.
        record.timestamp = android.os.SystemClock.elapsedRealtime();
    }


    /**
     * 清空所有状态
     */
    public void clear() {
        currentHost = null;
        stickyHost = "";
        // The host list and trackers reset under the state lock; the other collections are cleared
        // one by one afterwards.
        synchronized (state) {
            state.hosts.clear();
            state.stats.clear();
            state.lastUsed = android.os.SystemClock.elapsedRealtime();
            state.lastChanged = 0L;
        }
        excludedHosts.clear();
        failedHosts.clear();
        hostWeights.clear();
        cooldownTimes.clear();
        latencies.clear();
        hostRecords.clear();
    }


    /**
     * 主机选择方法
     * 
     * 排除优先级：
     * 1. 检查 excludedHosts 排除列表
     * 2. 检查 failedHosts 失败列表
     * 3. 检查 cooldownTimes 冷却时间列表
     * 
     * 调度算法：
     * 1. 过滤故障和排除的主机
     * 2. 未满足切换条件时保持当前主机
     * 3. 否则按统计数据排序并选择主机
     * 
     * @param userInput 未使用
     * @return 选中的主机标识（如abc.com），失败返回空字符串
     */
    public String selectHost(String userInput) {
    
        // Runs first so that expired cooldown entries do not keep hosts out of the preferred list
        // below.
        cleanupCooldowns();
        
        // 第一轮筛选：创建可用主机列表（排除故障和排除的主机）
        List<String> allAvailable;
        // Snapshot taken under the state lock so that setHosts cannot swap the list mid-scan.
        synchronized(state) {
            allAvailable = new ArrayList<>();
            for (int i = 0; i < state.hosts.size(); i++) {
                String h = state.hosts.get(i);
                if (failedHosts.contains(h)) continue;
                if (excludedHosts.contains(h)) continue;
                allAvailable.add(h);
            }
        }
        
        // When every host is failed or excluded, a random host from the full list is still
        // returned; an empty string comes back only when no hosts are configured.
        if (allAvailable.isEmpty()) {
            synchronized(state) {
                if (state.hosts.isEmpty()) return "";
                List<String> original = state.hosts;
                String chosen = original.get(random.nextInt(original.size()));
                currentHost = chosen;
                state.lastUsed = android.os.SystemClock.elapsedRealtime();
                return chosen;
            }
        }
        
        // Sticky 检查：如果粘性主机存在且可用，优先使用
        if (stickyHost != null && !stickyHost.isEmpty() && allAvailable.contains(stickyHost)) {
            // The sticky host bypasses the cooldown and latency checks, and lastUsed is refreshed
            // as on other selection paths.
            currentHost = stickyHost;
            synchronized (state) {
                state.lastUsed = android.os.SystemClock.elapsedRealtime();
            }
            return stickyHost;
        }
        
        // 排除冷却时间内的主机
        List<String> preferredList = new ArrayList<>();
        for (int i = 0; i < allAvailable.size(); i++) {
            String h = allAvailable.get(i);
            // Only the presence of an entry matters, not its age. A cooldown lasts until cleanup
            // drops it, a score reaches minScore, or clearHostState or clear runs.
            if (!cooldownTimes.containsKey(h)) {
                preferredList.add(h);
            }
        }
        
        // 如果所有主机都在cooldown中，则从allAvailable中选取
        List<String> candidatePool = preferredList.isEmpty() ? allAvailable : preferredList;
        if (candidatePool.isEmpty()) {
            synchronized (state) {
                if (state.hosts.isEmpty()) return "";
                if (currentHost == null || !state.hosts.contains(currentHost)) {
                    String chosen = state.hosts.get(random.nextInt(state.hosts.size()));
                    currentHost = chosen;
                    state.lastUsed = android.os.SystemClock.elapsedRealtime();
                    return chosen;
                }
                state.lastUsed = android.os.SystemClock.elapsedRealtime();
                return currentHost;
            }
        }
        
        // Captured once so that every recency check in this call uses the same instant.
        long now = android.os.SystemClock.elapsedRealtime();
        // Affinity部分：优先保持当前主机，除非满足切换条件
        if (currentHost != null && candidatePool.contains(currentHost)) {
            boolean justChanged;
            long timeSinceLastChange;
            
            synchronized(state) {
                // lastUsed is refreshed by each path that picks a host, so this measures time
                // since the previous selection; calls under 60 s apart block all three switch
                // conditions.
                timeSinceLastChange = now - state.lastUsed;
                justChanged = timeSinceLastChange < 60 * 1000L;
            }
            
            Map<String, LatencyTracker> map;
            synchronized (state) {
                map = new HashMap<>(state.stats);
            }
            
            LatencyTracker currentTracker = map.get(currentHost);
            double currentAvg = (currentTracker != null) ? currentTracker.getAverage() : 0.0;
            // Without a tracker both values are 0, which disables the first and second switch
            // conditions.
            double currentSmooth = (currentTracker != null) ? currentTracker.getSmoothed() : currentAvg;
            
            double maxOtherAvg = 0.0;
            long maxOtherLastTime = Long.MAX_VALUE;
            for (int i = 0; i < candidatePool.size(); i++) {
                String h = candidatePool.get(i);
                if (h.equals(currentHost)) continue;
                LatencyTracker t = map.get(h);
                double avgVal = (t != null) ? t.getAverage() : 0.0;
                if (avgVal > maxOtherAvg) {
                    maxOtherAvg = avgVal;
                    // Records the age of the best-scoring other candidate's last sample;
                    // Long.MAX_VALUE when it has no tracker, which fails the 10-minute test.
                    maxOtherLastTime = (t != null) ? (now - t.getLastTime()) : Long.MAX_VALUE;
                }
            }
            
            // 只有满足切换条件才考虑切换
            boolean meetCondition = (
                (!justChanged) && (
                (currentSmooth > 0 && currentAvg < currentSmooth * 0.6) ||
                (currentTracker != null && currentTracker.getCount() >= 2 && currentAvg > 0 && currentAvg < 150.0) ||
                (maxOtherLastTime <= 10 * 60 * 1000L && maxOtherAvg >= 230.0 && maxOtherAvg >= Math.max(currentAvg, 1e-9) * 1.4))
            );
            
            // Triggers: the window average fell below 60% of the smoothed value (smoothed 300,
            // average 170); or at least two samples average between 0 and 150; or another host
            // sampled within 10 minutes averages at least 230 and 1.4 times the current (current
            // 200 needs 280). When met, control falls through to exploration.
            if (meetCondition) {
            } else if (timeSinceLastChange < switchIntervalMs) {
                // Returns without touching lastUsed, so the interval keeps counting from the same
                // earlier selection and the host is released once it passes.
                return currentHost;
            }
            
        }
        
        // 探索部分：评估候选主机池
        Map<String, LatencyTracker> map;
        synchronized(state) {
            map = new HashMap<>(state.stats);
        }
        
        List<String> toEvaluate = new ArrayList<>();
        for (int i = 0; i < candidatePool.size(); i++) {
            String h = candidatePool.get(i);
            LatencyTracker t = map.get(h);
            // A candidate needs evaluation if it has no samples or its latest sample is at least
            // 10 minutes old.
            boolean untested = (t == null || t.getCount() == 0);
            boolean staleCandidate = (t != null && (now - t.getLastTime()) >= 10 * 60 * 1000L);
            if (untested || staleCandidate) {
                toEvaluate.add(h);
            }
        }
        
        boolean justChanged;
        synchronized(state) {
            // Despite the name, this is true when exploration is allowed: at least 3 minutes since
            // the last exploration switch and at least 60 s since the previous selection.
            justChanged = now - state.lastChanged >= 3 * 60 * 1000L;
            justChanged = justChanged && !(now - state.lastUsed < 60 * 1000L);
        }
        
        // Even when allowed, exploration happens on only about 10% of calls.
        if (!toEvaluate.isEmpty() && justChanged && random.nextDouble() < 0.1) {
            
            ArrayList<String> recentInEval = new ArrayList<>();
            for (int i = 0; i < toEvaluate.size(); i++) {
                String h = toEvaluate.get(i);
                if (isRecentlyUsed(h, now)) recentInEval.add(h);
            }
            
            String picked;
            // About two thirds of the time, hosts marked available within 24 hours are preferred
            // among those needing evaluation.
            if (!recentInEval.isEmpty() && random.nextDouble() < 0.67) {
                picked = recentInEval.get(random.nextInt(recentInEval.size()));
            } else {
                picked = toEvaluate.get(random.nextInt(toEvaluate.size()));
            }
            currentHost = picked;
            
            synchronized(state) {
                state.lastUsed = now;
                // lastChanged is set only here, so it rate-limits exploration and not ordinary
                // selections.
                state.lastChanged = now;
            }
            
            return picked;
        }
        
        // 最终选择：按统计数据排序后选择主机
        Map<String, DecayingAverage> latencySnapshot = new HashMap<>(latencies);
        // Order: hosts scored within 3 minutes first; if both are untested, lower decayed latency
        // first, with none counting as infinity; otherwise higher average first when the gap
        // exceeds 5%; then hosts marked available within 24 hours; then lower decayed latency.
        Collections.sort(candidatePool, new Comparator<String>() {
            @Override
            public int compare(String first, String second) {
                LatencyTracker t1 = map.get(first);
                LatencyTracker t2 = map.get(second);
                double av1 = (t1 != null) ? t1.getAverage() : 0.0;
                double av2 = (t2 != null) ? t2.getAverage() : 0.0;
                
                long tmm = 3 * 60 * 1000L;
                boolean r1 = t1 != null && (now - t1.getLastTime()) <= tmm;
                boolean r2 = t2 != null && (now - t2.getLastTime()) <= tmm;
                
                long tml = 10 * 60 * 1000L;
                boolean b1Untested = (t1 == null || (now - t1.getLastTime()) >= tml || t1.getCount() == 0);
                boolean b2Untested = (t2 == null || (now - t2.getLastTime()) >= tml || t2.getCount() == 0);
                
                if (r1 && !r2) return -1;
                if (r2 && !r1) return 1;
                
                if (b1Untested && b2Untested) {
                    DecayingAverage x1 = latencySnapshot.get(first);
                    DecayingAverage x2 = latencySnapshot.get(second);
                    double d1 = (x1 != null) ? x1.getValue() : Double.POSITIVE_INFINITY;
                    double d2 = (x2 != null) ? x2.getValue() : Double.POSITIVE_INFINITY;
                    return Double.compare(d1, d2);
                }
                
                // Arguments are swapped so that higher averages sort first, e.g. 300 before 200, a
                // gap of 33%.
                int cmp = Double.compare(av2, av1);
                double diff = Math.abs(av2 - av1);
                // The floor of 1.0 avoids dividing by zero when both averages are 0; averages of
                // 300 and 290 differ by only 3.3% and fall through to the later tie-breakers.
                double maxv = Math.max(1.0, Math.max(av1, av2));
                boolean bigDiff = diff / maxv > 0.05;
                
                if (cmp != 0 && bigDiff) {
                    return cmp;
                }
                
                boolean r1Used = isRecentlyUsed(first, now);
                boolean r2Used = isRecentlyUsed(second, now);
                if (r1Used != r2Used)
                    return r1Used ? -1 : 1;
                
                DecayingAverage x1 = latencySnapshot.get(first);
                DecayingAverage x2 = latencySnapshot.get(second);
                double d1 = (x1 != null) ? x1.getValue() : Double.POSITIVE_INFINITY;
                double d2 = (x2 != null) ? x2.getValue() : Double.POSITIVE_INFINITY;
                return Double.compare(d1, d2);
            }
        });
        
        LatencyTracker bestTracker = (!candidatePool.isEmpty()) ? map.get(candidatePool.get(0)) : null;
        double bestAvg = (bestTracker != null) ? bestTracker.getAverage() : 0.0;
        long bestLastTime = (bestTracker != null) ? (now - bestTracker.getLastTime()) : Long.MAX_VALUE;
        
        // False only when the top host averages at least minScore and was sampled within 10
        // minutes. Then the pick is random from the first two; for example, average 250 sampled 2
        // minutes ago does this. Otherwise the lowest decayed latency over the pool wins, with a
        // weighted pick when no latency exists.
        boolean bestIsGood = !(bestAvg >= minScore && bestLastTime <= 10 * 60 * 1000L);
        
        String finalChoice;
        if (bestIsGood) {
            String sticky = pickLowestLatency(candidatePool, latencySnapshot);
            finalChoice = (sticky != null) ? sticky : pickWeighted(candidatePool);
        } else {
            int top = Math.min(2, candidatePool.size());
            finalChoice = candidatePool.get(random.nextInt(top));
        }
        
        currentHost = finalChoice;
        synchronized(state) {
            // Ordinary selections refresh lastUsed but not lastChanged.
            state.lastUsed = now;
        }
        return finalChoice;
    }

    /**
     * 将主机加入冷却列表（已在故障列表中的主机不处理）
     * 不影响 currentHost 和 stickyHost
     * 
     * @param context 未使用
     * @param host 进入冷却的主机标识
     */
    public synchronized void markCooldown(String context, String host) {
        if (host == null || host.trim().isEmpty())
            return;
        String h = host.trim();
        
        // Hosts in the failed set get no cooldown entry.
        if(failedHosts.contains(h)) return;
      
        // Overwrites any earlier entry, restarting the cooldown's age from now.
        cooldownTimes.put(h, android.os.SystemClock.elapsedRealtime());
    }

    /**
     * 获取主机在列表中的索引位置
     * 
     * @param host 要查找的主机
     * @return 主机在列表中的位置（0-based），未找到返回-1
     */
    public int indexOfHost(String host) {
        synchronized(state) {
            // Unlike hasHost, the argument is not trimmed, so surrounding spaces give -1.
            return state.hosts.indexOf(host);
        }
    }

    /**
     * Clamps the value to the range 5 to 5000 (2 becomes 5, 9000 becomes 5000) and feeds it to the
     * host's DecayingAverage, created on first use; unlike recordScore, the host need not be in
     * the list.
     */
    public void recordLatency(String host, double latencyMs) {
        if (host == null || host.trim().isEmpty()) return;

        if (latencyMs < 5.0) latencyMs = 5.0;
        if (latencyMs > 5000.0) latencyMs = 5000.0;

        String h = host.trim();
        DecayingAverage avg = latencies.get(h);
        if (avg == null) {
            // Double-checked creation so concurrent first samples share one average.
            synchronized (latencies) {
                avg = latencies.get(h);
                if (avg == null) {
                    avg = new DecayingAverage();
                    latencies.put(h, avg);
                }
            }
        }
        avg.update(latencyMs);

    }

    // ------------------------------------------------------------
    // 主机列表更新方法
    // ------------------------------------------------------------


    /**
     * 从 CSV 字符串设置 hosts
     * @param useSid 转发给 setHosts
     * @param hostsCsv 以逗号分隔的主机列表
     */
    public void setHostList(String useSid, String hostsCsv) {
        // Null or blank input leaves the current list untouched, as does input with only
        // separators and spaces.
        if (hostsCsv == null || hostsCsv.trim().isEmpty()) return;
        String[] parts = hostsCsv.split(",");
        ArrayList<String> tmp = new ArrayList<>(parts.length);
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i];
            if (p == null) continue;
            String trimmed = p.trim();
            if (!trimmed.isEmpty()) tmp.add(trimmed);
        }
        if (!tmp.isEmpty()) {
            setHosts( useSid, tmp);
        }
    }

    /**
     * 更新主机列表方法
     * @param sticky 未使用
     * @param hosts 新的主机列表
     */
    public void setHosts(String sticky, List<String> hosts) {
        // A null list is ignored, but an empty list replaces the hosts with an empty list.
        if (hosts == null) return;
        synchronized(state) {
            ArrayList<String> cleanList = new ArrayList<>();
            for (int i = 0; i < hosts.size(); i++) {
                String h = hosts.get(i);
                if (h == null) continue;
                String trimmed = h.trim();
                if (trimmed.isEmpty()) continue;
                cleanList.add(trimmed);
            }
            // The list is replaced whole; duplicates stay, and trackers, weights and cooldowns of
            // dropped hosts remain.
            state.hosts = cleanList;
        }
    }

    // ------------------------------------------------------------
    // 性能监控和反馈方法
    // ------------------------------------------------------------

    /**
     * 记录主机响应评分并维护延迟统计
     * 
     * @param host 主机标识（如abc.com）
     * @param score 评分
     */
    public void recordScore(String host, double score) {
        if (host == null || host.trim().isEmpty())
            return;
        String h = host.trim();

        synchronized(state) {
            // Scores for hosts not in the current list are ignored, and no tracker is created for
            // them.
            if (!state.hosts.contains(h))
                return;



            LatencyTracker t = state.stats.get(h);
            if (t == null) {
                t = new LatencyTracker();
                state.stats.put(h, t);
            }
            // The tracker is created lazily under the state lock so that concurrent first scores
            // share one window.
            t.addSample(score);
        }

        // 评分达到阈值时清除故障和冷却状态
        if (score >= minScore) {
            failedHosts.remove(h);
            cooldownTimes.remove(h);
            return;
        }

    }


    public void clearHostState(String host){
        if (host==null)return;
        // Trims and clears both failure and cooldown; unlike other methods a blank name is not
        // rejected and simply matches nothing.
        String cootim = host.trim();
        failedHosts.remove(cootim);
        cooldownTimes.remove(cootim);
    }

    // ------------------------------------------------------------
    // 配置方法
    // ------------------------------------------------------------

    /**
     * 设置主机权重映射
     * 
     * 用于配置特定主机的选择优先级
     * 例：setWeights("abc.com:120,xyz.com:1")
     * 
     * @param json 权重配置字符串，格式为"host1:weight1,host2:weight2,..."
     */
    public void setWeights(String json) {
        if (json == null || json.trim().isEmpty())
            return;
        String s = json.trim();
        String[] pairs = s.split(",");
        for (int i = 0; i < pairs.length; i++) {
            String p = pairs[i].trim();
            // Pairs without exactly one colon are skipped, and a non-numeric weight is dropped by
            // the caught exception: "a:3,b:x,c" sets only a. Weights not mentioned keep their
            // earlier values.
            String[] kv = p.split(":");
            if (kv.length != 2)
                continue;
            try {
                setWeight(kv[0].trim(), Integer.parseInt(kv[1].trim()));
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * 设置单个主机的权重
     * 
     * @param host 主机标识
     * @param weight 权重值（最小为1）
     */
    public void setWeight(String host, int weight) {
        if (host == null || host.trim().isEmpty())
            return;
        // Zero or negative weights become 1, e.g. -5 becomes 1, so each host keeps a share in
        // pickWeighted.
        int w = weight < 1 ? 1 : weight;
        hostWeights.put(host.trim(), w);
    }

    /**
     * 更新主机列表方法（同步转发到 setHostList）
     * 
     * @param sticky 转发给 setHostList
     * @param userInput 逗号分隔的主机列表
     */
    public synchronized void updateHostList(String sticky, String userInput) {
        // Serialised on this object, the same lock as excludeHosts and markCooldown; the list swap
        // itself also takes the state lock in setHosts.
        setHostList(sticky, userInput);
    }
}
