/*
 * Names the worker metrics as string constants, grouped into task timing, uptime, worker identity,
 * CPU, memory and child-process keys. The class only holds these values and cannot be created or
 * subclassed.
 */
package com.dorsadex.spa.core.execution.worker.metrics.constant;

/**
 * Each value is a dotted key under the "worker." prefix, so all metrics share one namespace.
 */
public final class WorkerMetricsConstants {

    // Metric names
    public static final String PROCESSING_TOTAL = "worker.taskProcessingTime";

    public static final String UPTIME_TOTAL = "worker.uptime";

    /**
     * Identity keys: they label which worker, and which client and profile, a reading belongs to.
     */
    public static final String WORKER_GAVP = "worker.gavp";
    public static final String WORKER_ID = "worker.id";

    public static final String WORKER_CLIENT_ID = "worker.clientId";
    public static final String WORKER_CLIENT_ID_AND_PROFILE = "worker.clientIdAndProfile";

    /**
     * CPU keys cover the total, the amount in use, the split between the worker itself and its
     * child processes, and a usage ratio.
     */
    public static final String CPU_TOTAL = "worker.cpu.total";
    public static final String CPU_USED = "worker.cpu.used";
    public static final String CPU_USED_WORKER = "worker.cpu.usedWorker";
    public static final String CPU_USED_CHILD_PROCESSES = "worker.cpu.usedChidProcesses";
    public static final String CPU_USAGE_RATIO = "worker.cpu.usageRatio";

    /**
     * Memory keys cover totals, native memory, heap and non-heap use, use before and after garbage
     * collection, and metaspace.
     */
    public static final String MEMORY_TOTAL = "worker.memory.total";
    public static final String NATIVE_MEMORY = "worker.native.memory";
    public static final String MEMORY_USED = "worker.memory.used";
    public static final String MEMORY_USED_WORKER = "worker.memory.usedWorker";
    public static final String MEMORY_USED_CHILD_PROCESSES = "worker.memory.usedChidProcesses";
    public static final String MEMORY_USED_AFTER_GC = "worker.memory.usedAfterGC";
    public static final String MEMORY_USED_BEFORE_GC = "worker.memory.usedBeforeGC";
    public static final String MEMORY_HEAP_USED = "worker.memory.usedHeap";
    public static final String MEMORY_NON_HEAP_USED = "worker.memory.usedNonHeap";
    public static final String MEMORY_USAGE_RATIO = "worker.memory.usageRatio";
    public static final String MEMORY_METASPACE_TOTAL = "worker.memory.totalMetaspace";
    public static final String MEMORY_METASPACE_USED = "worker.memory.usedMetasapce";

    public static final String CHILD_PROCESS_COUNT = "worker.childProcess.count";


    /**
     * The private constructor stops anyone from creating an instance of this constant holder.
     */
    private WorkerMetricsConstants() {

    }
}
