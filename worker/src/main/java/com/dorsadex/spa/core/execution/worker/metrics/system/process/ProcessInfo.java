/*
 * Wraps an OSHI OSProcess and derives CPU use from the change in kernel plus user time over the
 * change in uptime between refreshes, along with summed CPU and resident memory of tracked
 * children. These figures are cached in fields and recomputed only by updateProcessStats, which
 * the constructor runs once and ProcessInfoUtil runs after swapping in a fresh OSProcess. A
 * process marked not running reports zero CPU, zero child sums and zero memory from getMemoryUsed.
 */
package com.dorsadex.spa.core.execution.worker.metrics.system.process;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oshi.software.os.OSProcess;

public class ProcessInfo {

    private static final long MIN_DELTA_MS = 1000L;
    private static final long MIN_UPTIME_CPU_CALCULATION_MS = 10000L;


    private OSProcess process;

    private long lastWorktime;
    private long lastUptime;
    private double cpuUsage;

    private boolean running = true;

    /**
     * Children keyed by pid; ProcessInfoUtil adds and removes entries, and each child is built
     * with an empty map, so grandchildren sit here as direct entries rather than nested ones.
     */
    private Map<Integer, ProcessInfo> childProcessesMap = new HashMap<>();
    private double cpuUsedChildren = 0.0;
    private long memoryUsedChildProcesses = 0L;

    public ProcessInfo(OSProcess process) {
        this(process, Collections.emptyList());
    }

    public ProcessInfo(OSProcess process, List<ProcessInfo> childProcesses) {
        this.process = process;
        childProcesses.stream().forEach(child -> childProcessesMap.put(child.getPid(), child));
        updateProcessStats();
    }

    public int getPid() {
        return process.getProcessID();
    }

    public long getMemoryUsed() {
        return running ? process.getResidentSetSize() : 0L;
    }

    public long getNativeMemory() {
        return process.getVirtualSize();
    }

    public double getCpuUsed() {
        // Reports 0 until the process has been up 10 s, the same threshold below which
        // updateProcessStats never computes cpuUsage.
        return process.getUpTime() >= MIN_UPTIME_CPU_CALCULATION_MS ? cpuUsage : 0.0;
    }

    public double getCpuUsedTotal() {
        return getCpuUsed() + getCpuUsedChildren();
    }

    public double getCpuUsedChildren() {
        return cpuUsedChildren;
    }

    public long getMemoryUsedTotal() {
        return process.getResidentSetSize() + getMemoryUsedChildProcesses();
    }

    public long getMemoryUsedChildProcesses() {
        return memoryUsedChildProcesses;
    }

    public int getChildProcessCount() {
        return childProcessesMap.size();
    }

    boolean isRunning() {
        return running;
    }

    void setRunning(boolean running) {
        this.running = running;
    }

    Map<Integer, ProcessInfo> getChildProcessesMap() {
        return childProcessesMap;
    }

    void setProcess(OSProcess process) {
        this.process = process;
    }

    OSProcess getProcess() {
        return process;
    }


    void updateProcessStats() {
        if (running) {
            long currentUptime = process.getUpTime();

            // Samples only after 10 s of uptime and at least 1 s since the last sample. The first
            // sample compares against zeroed fields, giving the average since start; e.g. 3000 ms
            // of kernel plus user time over 2000 ms of uptime gives 1.5 CPUs.
            if ((currentUptime >= MIN_UPTIME_CPU_CALCULATION_MS) && (currentUptime - lastUptime >= MIN_DELTA_MS)) {
                long currentWorktime = process.getKernelTime() + process.getUserTime();

                long deltaUptime = currentUptime - lastUptime;
                long deltaWorktime = currentWorktime - lastWorktime;
                cpuUsage = (double) deltaWorktime / (double) deltaUptime;

                lastUptime = currentUptime;
                lastWorktime = currentWorktime;
            }

            // Children's values are read as they stand; ProcessInfoUtil refreshes each child
            // before calling this on the parent, so the sums are current.
            cpuUsedChildren = childProcessesMap.values().stream()
                    .mapToDouble(ProcessInfo::getCpuUsed)
                    .sum();

            memoryUsedChildProcesses = childProcessesMap.values().stream()
                    .mapToLong(ProcessInfo::getMemoryUsed)
                    .sum();
        } else {
            cpuUsage = 0.0;
            cpuUsedChildren = 0.0;
            memoryUsedChildProcesses = 0L;
        }


    }
}
