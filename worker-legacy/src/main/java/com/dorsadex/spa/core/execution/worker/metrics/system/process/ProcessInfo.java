/*
 * Tracks CPU and resident memory for one OS process and a flat map of its descendants keyed by
 * PID. Each instance wraps an OSHI OSProcess snapshot. updateProcessStats divides the change in
 * kernel plus user time by the change in uptime to get a CPU ratio, then sums the children's
 * cached figures. ProcessInfoUtil swaps in fresh snapshots and marks vanished processes as not
 * running. It then updates the children before the parent, so the parent's child totals use the
 * children's new values.
 */
package com.dorsadex.spa.core.execution.worker.metrics.system.process;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oshi.software.os.OSProcess;

/**
 * Info to measure resources consumed by application. All metrics are measured for parent process and it's children.
 */
public class ProcessInfo {
    /**
     * Smallest uptime gap, in ms, between two CPU samples; calls that come closer together keep
     * the previous cpuUsage.
     */
    private static final long MIN_DELTA_MS = 1000;
    /**
     * No CPU figure is computed or reported until the process has been up this long, 10 s.
     */
    private static final long MIN_UPTIME_CPU_CALCULATION_MS = 10_000;

    private OSProcess process;
    private boolean running = true;
    private Map<Integer, ProcessInfo> childProcessesMap = new HashMap<>();

    private double cpuUsage;
    private double cpuUsedChildren = 0;
    private long memoryUsedChildProcesses = 0;

    /**
     * Uptime and kernel plus user time at the last CPU sample. Both start at 0, so the first
     * sample is the average since process start; for example, uptime 12000 ms and worktime 3000 ms
     * give 0.25.
     */
    private long lastUptime;
    private long lastWorktime;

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
        // A process marked as stopped reports 0, so its last snapshot does not inflate the
        // parent's child total.
        return running ? process.getResidentSetSize() : 0; // in bytes
    }

    public double getCpuUsed() {
        return process.getUpTime() >= MIN_UPTIME_CPU_CALCULATION_MS ? cpuUsage : 0;
    }

    public double getCpuUsedTotal() {
        return getCpuUsed() + getCpuUsedChildren();
    }

    public double getCpuUsedChildren() {
        return cpuUsedChildren;
    }

    public long getMemoryUsedTotal() {
        return process.getResidentSetSize() + getMemoryUsedChildProcesses(); // in bytes
    }

    public long getMemoryUsedChildProcesses() {
        return memoryUsedChildProcesses; // in bytes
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
            if (currentUptime >= MIN_UPTIME_CPU_CALCULATION_MS && currentUptime - lastUptime >= MIN_DELTA_MS) {
                long currentWorktime = process.getKernelTime() + process.getUserTime();
                long deltaUptime = currentUptime - lastUptime;
                long deltaWorktime = currentWorktime - lastWorktime;
                // Share of wall time spent on CPU in this window; for example, 1500 ms of work
                // over a 3000 ms window gives 0.5.
                cpuUsage = (double) deltaWorktime / deltaUptime;

                lastUptime = currentUptime;
                lastWorktime = currentWorktime;
            }
            // Uses each child's cached cpuUsage and running flag, so children must be updated
            // before this call for the totals to be current.
            cpuUsedChildren = childProcessesMap.values().stream().mapToDouble(ProcessInfo::getCpuUsed).sum();
            memoryUsedChildProcesses = childProcessesMap.values()
                    .stream().mapToLong(ProcessInfo::getMemoryUsed).sum();
        } else {
            cpuUsage = 0;
            cpuUsedChildren = 0;
            memoryUsedChildProcesses = 0;
        }
    }
}
