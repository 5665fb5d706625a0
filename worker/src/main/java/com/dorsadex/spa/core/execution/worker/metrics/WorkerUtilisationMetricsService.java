package com.dorsadex.spa.core.execution.worker.metrics;

import com.dorsadex.spa.core.execution.control.state.AppStateService;
import com.dorsadex.spa.core.execution.control.state.ReadOnlyAppState;
import com.dorsadex.spa.core.execution.metrics.activation.MetricsServiceActivationCondition;
import com.dorsadex.spa.core.execution.metrics.logstash.MetricsLogstashSendingService;
import com.dorsadex.spa.core.execution.metrics.util.MetricsUtil;
import com.dorsadex.spa.core.execution.worker.metrics.system.ResourceUsageMetrics;
import com.dorsadex.spa.core.execution.worker.metrics.system.ResourceUsageMetricsService;
import com.dorsadex.spa.core.execution.worker.router.TaskInputService;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Sends worker metrics to logstash
 */
@Service
@Profile("execution-worker")
@Conditional(MetricsServiceActivationCondition.class)
public class WorkerUtilisationMetricsService {

    private static final Logger logger = LoggerFactory.getLogger(WorkerUtilisationMetricsService.class);

    private static final String MARATHON_APP_ID_PROPERTY = "MARATHON_APP_ID";
    private static final String WORKER_GAVP_PROPERTY = "WORKER_GAVP";
    private static final String WORKER_CLIENT_ID_PROPERTY = "WORKER_CLIENT_ID";

    private static final String GAVP_DELIMETER = ":";
    private static final String DEFAULT_PROFILE = "default";

    private static final int GAVP_PROFILE_PART_INDEX = 3;

    @Value("${bep.worker.metrics.elastic.index.utilisation:bep.worker.utilization}")
    private String workerIndexPrefix;

    @Autowired
    private MetricsLogstashSendingService logstashService;

    @Autowired
    private TaskInputService taskInputService;

    @Autowired
    private ResourceUsageMetricsService systemMetricsService;

    @Autowired
    private AppStateService appStateService;

    private Map<String, String> workerEnv = new HashMap<>(System.getenv());

    public void sendWorkerUtilisation() {
        try {
            Map<String, Object> data = MetricsUtil.unfoldMapToTree(prepareWorkerUtilisationMetrics());
            logstashService.sendMetric(workerIndexPrefix, data);
        } catch (Exception e) {
            logger.error("Error storing worker metrics", e);
        }
    }

    private Map<String, Object> prepareWorkerUtilisationMetrics() {

        ReadOnlyAppState workerState = appStateService.getAppState();
        long workerUptime = System.currentTimeMillis() - workerState.getStartAt();
        long workerProcessingTime = workerState.getProcessingTime();

        Map<String, Object> metrics = new HashMap<>();

        // worker
        String workerProfile = extractWorkerProfileFromGavp(workerEnv.get(WORKER_GAVP_PROPERTY));
        String clientAppId = workerEnv.get(WORKER_CLIENT_ID_PROPERTY);

        metrics.put("worker.id", workerEnv.get(MARATHON_APP_ID_PROPERTY));
        metrics.put("worker.clientId", clientAppId);
        metrics.put("worker.gavp", workerEnv.get(WORKER_GAVP_PROPERTY));
        metrics.put("worker.clientIdAndProfile", clientAppId + GAVP_DELIMETER + workerProfile);
        metrics.put("worker.taskProcessingTime", workerProcessingTime);
        metrics.put("worker.uptime", workerUptime);

        // cpu & memory & other
        ResourceUsageMetrics systemMetrics = systemMetricsService.getResourceUsageMetrics();

        metrics.put("worker.childProcess.count", systemMetrics.getChildProcessesCount());

        metrics.put("worker.cpu.total", systemMetrics.getCpuTotal());
        metrics.put("worker.cpu.used", systemMetrics.getCpuUsed());
        metrics.put("worker.cpu.usedWorker", systemMetrics.getCpuUsedWorker());
        metrics.put("worker.cpu.usageRatio", systemMetrics.getCpuUsageRatio());
        metrics.put("worker.cpu.usedChidProcesses", systemMetrics.getCpuUsedChildProcesses());

        metrics.put("worker.memory.total", systemMetrics.getMemoryTotal());
        metrics.put("worker.memory.used", systemMetrics.getMemoryUsed());
        metrics.put("worker.memory.usedWorker", systemMetrics.getMemoryUsedWorker());
        metrics.put("worker.memory.usedChidProcesses", systemMetrics.getMemoryUsedChildProcesses());
        metrics.put("worker.memory.usedHeap", systemMetrics.getMemoryHeapUsedTotal());
        metrics.put("worker.memory.usedNonHeap", systemMetrics.getMemoryNonHeapUsedTotal());
        metrics.put("worker.memory.usedAfterGC", systemMetrics.getMemoryUsedAfterGC());
        metrics.put("worker.memory.usedBeforeGC", systemMetrics.getMemoryUsedBeforeGC());
        metrics.put("worker.memory.usageRatio", systemMetrics.getMemoryUsageRatio());
        metrics.put("worker.memory.totalMetaspace", systemMetrics.getMemoryMetaspaceTotal());
        metrics.put("worker.memory.usedMetasapce", systemMetrics.getMemoryMetaspaceUsedTotal());

        metrics.put("worker.native.memory", systemMetrics.getNativeMemory());

        return metrics;
    }

    private String extractWorkerProfileFromGavp(String gavp) {
        if (gavp == null) {
            return DEFAULT_PROFILE;
        }
        String[] gavpArray = gavp.split(GAVP_DELIMETER);
        return gavpArray.length > GAVP_PROFILE_PART_INDEX ? gavpArray[GAVP_PROFILE_PART_INDEX] : DEFAULT_PROFILE;
    }
}
