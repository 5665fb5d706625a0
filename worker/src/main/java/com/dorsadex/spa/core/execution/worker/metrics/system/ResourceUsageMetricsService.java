/*
 * Builds a snapshot of CPU and memory use for the worker process and its descendants on each call
 * to getResourceUsageMetrics. Process-level figures come from a ProcessInfo tree that
 * ProcessInfoUtil refreshes in place before each read, while heap, non-heap and metaspace figures
 * come from the JVM management beans. A listener registered on each garbage collector bean that
 * emits notifications keeps only the latest collection's GcInfo in a volatile field, which the
 * snapshot reads once. init must run before getResourceUsageMetrics, since processInfo is null
 * until then, and destroy removes the same listener and filter pair.
 */
package com.dorsadex.spa.core.execution.worker.metrics.system;

import com.sun.management.GarbageCollectionNotificationInfo;
import com.sun.management.GcInfo;
import com.dorsadex.spa.core.execution.worker.metrics.system.process.ProcessInfo;
import com.dorsadex.spa.core.execution.worker.metrics.system.process.ProcessInfoUtil;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.management.ListenerNotFoundException;
import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ResourceUsageMetricsService
        implements NotificationListener, NotificationFilter {

    private static final Logger logger = LoggerFactory.getLogger(ResourceUsageMetricsService.class);

    private static final String MARATHON_APP_RESOURCE_CPUS = "MARATHON_APP_RESOURCE_CPUS";
    private static final String MARATHON_APP_RESOURCE_MEM = "MARATHON_APP_RESOURCE_MEM";

    private final static int MB = 1024 * 1024;

    private static final String METASPACE_MEMORY_POOL_NAME = "Metaspace";

    /**
     * Names of every heap-type memory pool, computed once at class load; aggregateMemoryUsage sums
     * only these, so non-heap pools such as metaspace stay out of the before and after GC totals.
     */
    private static final Set<String> HEAP_POOLS = Collections.unmodifiableSet(
            ManagementFactory.getMemoryPoolMXBeans().stream()
                    .filter(pool -> pool.getType() == MemoryType.HEAP)
                    .map(MemoryPoolMXBean::getName)
                    .collect(Collectors.toSet())
    );


    private transient OperatingSystemMXBean operatingSystemMXBean;
    private transient MemoryMXBean memoryMXBean;
    /**
     * Processors visible to the JVM, used to scale the load fraction into a CPU count; unlike
     * getAllocatedCpus it ignores the environment variable.
     */
    private transient int totalAvailableCpus;
    /**
     * Written on GC notification threads and read by metrics callers; volatile so a reader sees
     * the newest reference without locking. Null until the first collection is reported.
     */
    private transient volatile GcInfo gcInfo;
    private transient ProcessInfoUtil processUtils;
    private transient ProcessInfo processInfo;

    public ResourceUsageMetricsService() {
        this.operatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean();
        this.memoryMXBean = ManagementFactory.getMemoryMXBean();
        this.totalAvailableCpus = Runtime.getRuntime().availableProcessors();
        this.processUtils = new ProcessInfoUtil();
    }

    @PostConstruct
    public void init() {
        addGcNotificationListener();
        // Startup snapshot of this process and its descendants; getResourceUsageMetrics mutates
        // this same object on every call.
        processInfo = processUtils.getCurrentProcessInfo();
    }

    @PreDestroy
    public void destroy() throws ListenerNotFoundException {
        for (GarbageCollectorMXBean gcBean : ManagementFactory.getGarbageCollectorMXBeans()) {
            if (gcBean instanceof NotificationEmitter) {
                ((NotificationEmitter) gcBean).removeNotificationListener(this, this, null);
            }
        }
    }

    public ResourceUsageMetrics getResourceUsageMetrics() {

        ResourceUsageMetrics resourceUsageMetrics = new ResourceUsageMetrics();
        // Refreshes the tree in place before any getter runs, so child count, CPU and memory all
        // come from this refresh; the update method is synchronized on the util, so concurrent
        // callers take turns.
        processUtils.updateProcessInfo(processInfo);
        resourceUsageMetrics.setChildProcessesCount(processInfo.getChildProcessCount());

        fillMemoryData(resourceUsageMetrics);
        fillCpuData(resourceUsageMetrics);

        return resourceUsageMetrics;
    }

    @Override
    public boolean isNotificationEnabled(Notification notification) {
        // Filter side of the registration: only GC notifications reach handleNotification, which
        // is why the cast of the user data to CompositeData there holds.
        return notification.getType().equals(GarbageCollectionNotificationInfo.GARBAGE_COLLECTION_NOTIFICATION);
    }

    @Override
    public synchronized void handleNotification(Notification notification, Object handback) {

        GarbageCollectionNotificationInfo gcInfoNotification =
                GarbageCollectionNotificationInfo.from((CompositeData) notification.getUserData());
        // Only the latest collection is kept; an earlier one is overwritten whichever collector
        // raised it.
        gcInfo = gcInfoNotification.getGcInfo();
    }


    private void fillCpuData(ResourceUsageMetrics systemMetrics) {

        int allocatedCpus = getAllocatedCpus();
        double cpuUsedTotal = processInfo.getCpuUsedTotal();

        systemMetrics.setCpuTotal(allocatedCpus);
        systemMetrics.setCpuUsed(cpuUsedTotal);
        systemMetrics.setCpuUsedChildProcesses(processInfo.getCpuUsedChildren());

        // Ratio of CPUs in use to CPUs allocated, e.g. 1.5 used over 2 allocated gives 0.75;
        // getAllocatedCpus never returns less than 1, so the divisor is never zero.
        systemMetrics.setCpuUsageRatio(cpuUsedTotal / allocatedCpus);

        // Process CPU load exists only on the com.sun extension of the bean; on other beans this
        // method never sets cpuUsedWorker.
        if (operatingSystemMXBean instanceof com.sun.management.OperatingSystemMXBean) {
            double processCpuLoad = replaceNanValueToZero(((com.sun.management.OperatingSystemMXBean) operatingSystemMXBean).getProcessCpuLoad());
            // The load is a fraction of all processors, so scaling by the processor count gives
            // CPUs used, e.g. 0.25 on 8 processors is 2.0.
            double cpuUsed = totalAvailableCpus * processCpuLoad;
            systemMetrics.setCpuUsedWorker(cpuUsed);
        }
    }

    private void fillMemoryData(ResourceUsageMetrics systemMetrics) {

        int allocatedMemory = getAllocatedMemory();
        systemMetrics.setMemoryTotal(allocatedMemory);

        // Reads the volatile once, so the null check and the fill use the same GcInfo even if a
        // collection ends in between.
        GcInfo latestGcInfo = gcInfo;
        if (latestGcInfo != null) {
            fillGcInfo(systemMetrics, latestGcInfo);
        }

        int memoryUsedTotal = bytesToMb(processInfo.getMemoryUsedTotal());
        systemMetrics.setMemoryUsed(memoryUsedTotal);

        systemMetrics.setMemoryUsedWorker(bytesToMb(processInfo.getMemoryUsed()));
        systemMetrics.setNativeMemory(bytesToMb(processInfo.getNativeMemory()));
        systemMetrics.setMemoryUsedChildProcesses(bytesToMb(processInfo.getMemoryUsedChildProcesses()));

        // Heap total is the JVM max heap in MB and ignores the environment override that
        // memoryTotal may use.
        systemMetrics.setMemoryHeapTotal(getAllocatedMemoryFromRuntime());
        systemMetrics.setMemoryHeapUsedTotal(bytesToMb(memoryMXBean.getHeapMemoryUsage().getUsed()));
        systemMetrics.setMemoryNonHeapUsedTotal(bytesToMb(memoryMXBean.getNonHeapMemoryUsage().getUsed()));
        systemMetrics.setCommittedHeapMemory(bytesToMb(memoryMXBean.getHeapMemoryUsage().getCommitted()));

        fillMetaspaceInfo(systemMetrics);

        // Used total over allocated total, e.g. 512 used over 2048 gives 0.25; with an allocated
        // value of 0 the double division yields infinity or NaN instead of throwing.
        systemMetrics.setMemoryUsageRatio((double) memoryUsedTotal / (double) allocatedMemory);
    }


    private void addGcNotificationListener() {
        for (GarbageCollectorMXBean gcBean : ManagementFactory.getGarbageCollectorMXBeans()) {
            if (gcBean instanceof NotificationEmitter) {
                NotificationEmitter notificationEmitter = (NotificationEmitter) gcBean;
                // The service passes itself as both listener and filter with a null handback;
                // destroy removes with the identical triple, which removeNotificationListener
                // needs to find the registration.
                notificationEmitter.addNotificationListener(this, this, null);
            }
        }
    }

    private double replaceNanValueToZero(double value) {
        // NaN and infinite loads become 0 so the scaled CPU count stays finite; a negative value
        // passes through unchanged.
        return Double.isNaN(value) || Double.isInfinite(value) ? 0 : value;
    }

    private void fillGcInfo(ResourceUsageMetrics systemMetrics, GcInfo latestGcInfo) {
        systemMetrics.setMemoryUsedAfterGC(aggregateMemoryUsage(latestGcInfo.getMemoryUsageAfterGc()));
        systemMetrics.setMemoryUsedBeforeGC(aggregateMemoryUsage(latestGcInfo.getMemoryUsageBeforeGc()));
        systemMetrics.setGcEndTime(latestGcInfo.getEndTime());
    }

    /**
     * Sums used bytes over heap pools only, then converts the total to whole MB.
     */
    private int aggregateMemoryUsage(Map<String, MemoryUsage> memoryUsageMap) {
        return bytesToMb(
                memoryUsageMap.entrySet().stream()
                        .filter(entry -> HEAP_POOLS.contains(entry.getKey()))
                        .mapToLong(entry -> entry.getValue().getUsed())
                        .sum()
        );
    }

    private void fillMetaspaceInfo(ResourceUsageMetrics systemMetrics) {
        // Looks the pool up by exact name on every call; if none matches, both metaspace fields
        // are left unset.
        Optional<MemoryPoolMXBean> poolBean = ManagementFactory.getMemoryPoolMXBeans().stream()
                .filter(pool -> METASPACE_MEMORY_POOL_NAME.equals(pool.getName()))
                .findFirst();

        poolBean
                .map(MemoryPoolMXBean::getUsage)
                .ifPresent(mem -> {
                    // reports the larger of the used and committed sizes
                    long used = Math.max(mem.getUsed(), mem.getCommitted());
                    systemMetrics.setMemoryMetaspaceUsedTotal(bytesToMb(used));
                    // without a maximum the pool reports -1, and so does its total
                    systemMetrics.setMemoryMetaspaceTotal(mem.getMax() < 0 ? -1 : bytesToMb(mem.getMax()));
                });
    }


    private int getAllocatedCpus() {
        int cpus = 1;
        String cpusStr = System.getenv(MARATHON_APP_RESOURCE_CPUS);
        if (cpusStr != null) {
            try {
                // Fractional values round to the nearest whole CPU, e.g. "1.5" becomes 2, while
                // "0.4" rounds to 0 and is then raised to 1.
                cpus = (int) Math.round(Double.parseDouble(cpusStr));
                if (cpus < 1) {
                    cpus = 1;
                }
            } catch (NumberFormatException nfe) {
                // On a parse failure cpus still holds its default of 1.
                logger.error("Error parsing cpu value from '{}'. Fallback to default value 1", cpusStr);
            }
        }

        return cpus;
    }


    private int getAllocatedMemory() {
        int memory = getAllocatedMemoryFromRuntime();

        String memStr = System.getenv(MARATHON_APP_RESOURCE_MEM);
        if (memStr != null) {
            try {
                // Rounded to a whole number with no lower bound, and when parsed it fully replaces
                // the JVM max-heap default.
                memory = (int) Math.round(Double.parseDouble(memStr));
            } catch (NumberFormatException nfe) {
                logger.error("Error parsing memory value from '{}'. Fallback value from JVM", memStr);
            }
        }

        return memory;
    }


    private int getAllocatedMemoryFromRuntime() {
        return bytesToMb(Runtime.getRuntime().maxMemory());
    }

    private int bytesToMb(long bytes) {
        // Integer division truncates, e.g. 1.5 MB worth of bytes gives 1.
        return (int) (bytes / MB);
    }
}
