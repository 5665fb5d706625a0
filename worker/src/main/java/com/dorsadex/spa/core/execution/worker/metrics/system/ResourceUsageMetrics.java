/*
 * Mutable snapshot of CPU, memory, GC and child-process figures, filled through setters. Fields
 * default to zero; MemoryUsageTracker treats a zero heap total or metaspace total as a signal to
 * use its fallback calculation. toString prints every field for trace logging.
 */
package com.dorsadex.spa.core.execution.worker.metrics.system;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class ResourceUsageMetrics {

    /**
     * CPU figures are doubles; this class does not fix their units.
     */
    private double cpuTotal;
    private double cpuUsed;
    private double cpuUsedWorker;
    private double cpuUsedChildProcesses;
    private double cpuUsageRatio;
    /**
     * Most memory figures are int. Only metaspace, native memory and committed heap are long.
     */
    private int memoryTotal;
    private int memoryUsed;
    private int memoryUsedWorker;
    private int memoryUsedChildProcesses;
    /**
     * In MemoryUsageTracker this is the numerator of the heap usage percentage.
     */
    private int memoryUsedAfterGC;
    private int memoryUsedBeforeGC;
    /**
     * MemoryUsageTracker re-evaluates its limits only when this rises above the last value it saw,
     * so a value stuck at zero keeps those checks idle.
     */
    private long gcEndTime;
    /**
     * A value of zero switches MemoryUsageTracker to its fallback denominator, which is built from
     * the total, metaspace and child-process figures.
     */
    private int memoryHeapTotal;
    private int memoryHeapUsedTotal;
    private int memoryNonHeapUsedTotal;
    /**
     * The metaspace total is preferred in the fallback; the used value stands in when the total is
     * zero.
     */
    private long memoryMetaspaceTotal;
    private long memoryMetaspaceUsedTotal;
    private double memoryUsageRatio;
    private int childProcessesCount;
    private long nativeMemory;
    private long committedHeapMemory;

    public long getNativeMemory() {
        return nativeMemory;
    }

    public void setNativeMemory(final long nativeMemory) {
        this.nativeMemory = nativeMemory;
    }

    /**
     * Leaves every field at zero until setters run.
     */
    public ResourceUsageMetrics() {

    }

    public double getCpuTotal() {
        return cpuTotal;
    }

    public void setCpuTotal(double cpuTotal) {
        this.cpuTotal = cpuTotal;
    }

    public double getCpuUsedWorker() {
        return cpuUsedWorker;
    }

    public void setCpuUsedWorker(double cpuUsed) {
        this.cpuUsedWorker = cpuUsed;
    }

    public double getCpuUsed() {
        return cpuUsed;
    }

    public void setCpuUsed(double cpuUsedTotal) {
        this.cpuUsed = cpuUsedTotal;
    }

    public double getCpuUsedChildProcesses() {
        return cpuUsedChildProcesses;
    }

    public void setCpuUsedChildProcesses(double cpuUsedChildProcesses) {
        this.cpuUsedChildProcesses = cpuUsedChildProcesses;
    }

    /**
     * In the fallback, this int total has the long metaspace size subtracted from it, so the
     * arithmetic is done in long.
     */
    public int getMemoryTotal() {
        return memoryTotal;
    }

    public void setMemoryTotal(int memoryTotal) {
        this.memoryTotal = memoryTotal;
    }

    public int getMemoryUsed() {
        return memoryUsed;
    }

    public void setMemoryUsed(int memoryUsedTotal) {
        this.memoryUsed = memoryUsedTotal;
    }

    public int getMemoryUsedWorker() {
        return memoryUsedWorker;
    }

    public void setMemoryUsedWorker(int memoryUsedWorker) {
        this.memoryUsedWorker = memoryUsedWorker;
    }

    /**
     * Subtracted from the total memory in MemoryUsageTracker's fallback denominator.
     */
    public int getMemoryUsedChildProcesses() {
        return memoryUsedChildProcesses;
    }

    public void setMemoryUsedChildProcesses(int memoryUsedChildProcesses) {
        this.memoryUsedChildProcesses = memoryUsedChildProcesses;
    }

    /**
     * MemoryUsageTracker reads this in both branches of its percentage calculation.
     */
    public int getMemoryUsedAfterGC() {
        return memoryUsedAfterGC;
    }

    public void setMemoryUsedAfterGC(int memoryUsedAfterGC) {
        this.memoryUsedAfterGC = memoryUsedAfterGC;
    }

    public int getMemoryUsedBeforeGC() {
        return memoryUsedBeforeGC;
    }

    public void setMemoryUsedBeforeGC(int memoryUsedBeforeGC) {
        this.memoryUsedBeforeGC = memoryUsedBeforeGC;
    }

    /**
     * Compared with the tracker's last seen value to detect a new garbage collection.
     */
    public long getGcEndTime() {
        return gcEndTime;
    }

    public void setGcEndTime(long gcEndTime) {
        this.gcEndTime = gcEndTime;
    }

    /**
     * Zero here means no heap total is available, and the tracker falls back to other figures.
     */
    public int getMemoryHeapTotal() {
        return memoryHeapTotal;
    }

    public void setMemoryHeapTotal(int memoryHeapTotal) {
        this.memoryHeapTotal = memoryHeapTotal;
    }

    public int getMemoryHeapUsedTotal() {
        return memoryHeapUsedTotal;
    }

    public void setMemoryHeapUsedTotal(int memoryHeapUsedTotal) {
        this.memoryHeapUsedTotal = memoryHeapUsedTotal;
    }

    public int getMemoryNonHeapUsedTotal() {
        return memoryNonHeapUsedTotal;
    }

    public void setMemoryNonHeapUsedTotal(int memoryNonHeapUsedTotal) {
        this.memoryNonHeapUsedTotal = memoryNonHeapUsedTotal;
    }

    public long getMemoryMetaspaceTotal() {
        return memoryMetaspaceTotal;
    }

    public void setMemoryMetaspaceTotal(long memoryMetaspaceTotal) {
        this.memoryMetaspaceTotal = memoryMetaspaceTotal;
    }

    /**
     * Read by the tracker only when getMemoryMetaspaceTotal returns zero.
     */
    public long getMemoryMetaspaceUsedTotal() {
        return memoryMetaspaceUsedTotal;
    }

    public void setMemoryMetaspaceUsedTotal(long memoryMetaspaceUsedTotal) {
        this.memoryMetaspaceUsedTotal = memoryMetaspaceUsedTotal;
    }

    public double getCpuUsageRatio() {
        return cpuUsageRatio;
    }

    public void setCpuUsageRatio(double cpuUsageRatio) {
        this.cpuUsageRatio = cpuUsageRatio;
    }

    public double getMemoryUsageRatio() {
        return memoryUsageRatio;
    }

    public void setMemoryUsageRatio(double memoryUsageRation) {
        this.memoryUsageRatio = memoryUsageRation;
    }

    public int getChildProcessesCount() {
        return childProcessesCount;
    }

    public void setChildProcessesCount(int childProcessesCount) {
        this.childProcessesCount = childProcessesCount;
    }

    public long getCommittedHeapMemory() {
        return committedHeapMemory;
    }

    public void setCommittedHeapMemory(long committedHeapMemory) {
        this.committedHeapMemory = committedHeapMemory;
    }

    @Override
    public String toString() {
        // Each field is listed by name, so a new field appears in trace logs only if it is
        // appended here as well.
        return new ToStringBuilder(this)
                .append("cpuTotal", cpuTotal)
                .append("cpuUsed", cpuUsed)
                .append("cpuUsedWorker", cpuUsedWorker)
                .append("cpuUsedChildProcesses", cpuUsedChildProcesses)
                .append("cpuUsageRatio", cpuUsageRatio)
                .append("memoryTotal", memoryTotal)
                .append("memoryUsed", memoryUsed)
                .append("memoryUsedWorker", memoryUsedWorker)
                .append("memoryUsedChildProcesses", memoryUsedChildProcesses)
                .append("memoryUsedAfterGC", memoryUsedAfterGC)
                .append("memoryUsedBeforeGC", memoryUsedBeforeGC)
                .append("gcEndTime", gcEndTime)
                .append("memoryHeapTotal", memoryHeapTotal)
                .append("memoryHeapUsedTotal", memoryHeapUsedTotal)
                .append("memoryNonHeapUsedTotal", memoryNonHeapUsedTotal)
                .append("memoryMetaspaceTotal", memoryMetaspaceTotal)
                .append("memoryMetaspaceUsedTotal", memoryMetaspaceUsedTotal)
                .append("memoryUsageRatio", memoryUsageRatio)
                .append("childProcessesCount", childProcessesCount)
                .append("nativeMemory", nativeMemory)
                .append("committedHeapMemory", committedHeapMemory)
                .toString();
    }
}
