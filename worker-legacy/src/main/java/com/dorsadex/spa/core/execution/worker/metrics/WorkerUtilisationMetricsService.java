/*
 * Builds one flat map per call and sends it to the logstash sending service under a configurable
 * index prefix, after MetricsUtil converts it. The map holds worker identity, uptime, processing
 * time and a fresh resource-usage snapshot. Identity comes from a copy of the environment taken
 * when the bean is created, timing from WorkerStateService and resources from
 * ResourceUsageMetricsService. The service exists only under the execution-worker profile and when
 * MetricsServiceActivationCondition matches. It has no schedule of its own, so a caller decides
 * how often sendWorkerUtilisation runs.
 */
package com.dorsadex.spa.core.execution.worker.metrics;

import com.dorsadex.spa.core.execution.metrics.activation.MetricsServiceActivationCondition;
import com.dorsadex.spa.core.execution.metrics.logstash.MetricsLogstashSendingService;
import com.dorsadex.spa.core.execution.metrics.util.MetricsUtil;
import com.dorsadex.spa.core.execution.worker.metrics.system.ResourceUsageMetrics;
import com.dorsadex.spa.core.execution.worker.metrics.system.ResourceUsageMetricsService;
import com.dorsadex.spa.core.execution.worker.router.TaskInputService;
import com.dorsadex.spa.core.execution.worker.state.ReadOnlyWorkerState;
import com.dorsadex.spa.core.execution.worker.state.WorkerStateService;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

import static com.dorsadex.spa.core.execution.worker.metrics.constant.WorkerMetricsConstants.CHILD_PROCESS_COUNT;
import static com.dorsadex.spa.core.execution.worker.metrics.constant.WorkerMetricsConstants.CPU_TOTAL;
import static com.dorsadex.spa.core.execution.worker.metrics.constant.WorkerMetricsConstants.CPU_USAGE_RATIO;
import static com.dorsadex.spa.core.execution.worker.metrics.constant.WorkerMetricsConstants.CPU_USED;
import static com.dorsadex.spa.core.execution.worker.metrics.constant.WorkerMetricsConstants.CPU_USED_CHILD_PROCESSES;
import static com.dorsadex.spa.core.execution.worker.metrics.constant.WorkerMetricsConstants.CPU_USED_WORKER;
import static com.dorsadex.spa.core.execution.worker.metrics.constant.WorkerMetricsConstants.MEMORY_HEAP_USED;
import static com.dorsadex.spa.core.execution.worker.metrics.constant.WorkerMetricsConstants.MEMORY_METASPACE_TOTAL;
import static com.dorsadex.spa.core.execution.worker.metrics.constant.WorkerMetricsConstants.MEMORY_METASPACE_USED;
import static com.dorsadex.spa.core.execution.worker.metrics.constant.WorkerMetricsConstants.MEMORY_NON_HEAP_USED;
import static com.dorsadex.spa.core.execution.worker.metrics.constant.WorkerMetricsConstants.MEMORY_TOTAL;
import static com.dorsadex.spa.core.execution.worker.metrics.constant.WorkerMetricsConstants.MEMORY_USAGE_RATIO;
import static com.dorsadex.spa.core.execution.worker.metrics.constant.WorkerMetricsConstants.MEMORY_USED;
import static com.dorsadex.spa.core.execution.worker.metrics.constant.WorkerMetricsConstants.MEMORY_USED_AFTER_GC;
import static com.dorsadex.spa.core.execution.worker.metrics.constant.WorkerMetricsConstants.MEMORY_USED_BEFORE_GC;
import static com.dorsadex.spa.core.execution.worker.metrics.constant.WorkerMetricsConstants.MEMORY_USED_CHILD_PROCESSES;
import static com.dorsadex.spa.core.execution.worker.metrics.constant.WorkerMetricsConstants.MEMORY_USED_WORKER;
import static com.dorsadex.spa.core.execution.worker.metrics.constant.WorkerMetricsConstants.PROCESSING_TOTAL;
import static com.dorsadex.spa.core.execution.worker.metrics.constant.WorkerMetricsConstants.UPTIME_TOTAL;
import static com.dorsadex.spa.core.execution.worker.metrics.constant.WorkerMetricsConstants.WORKER_CLIENT_ID;
import static com.dorsadex.spa.core.execution.worker.metrics.constant.WorkerMetricsConstants.WORKER_CLIENT_ID_AND_PROFILE;
import static com.dorsadex.spa.core.execution.worker.metrics.constant.WorkerMetricsConstants.WORKER_GAVP;
import static com.dorsadex.spa.core.execution.worker.metrics.constant.WorkerMetricsConstants.WORKER_ID;

@Service
@Profile("execution-worker")
@Conditional(MetricsServiceActivationCondition.class)
public class WorkerUtilisationMetricsService {

    private static final Logger logger = LoggerFactory.getLogger(WorkerUtilisationMetricsService.class);

    /**
     * Environment variable names read from workerEnv; a variable that is absent yields null, and
     * that null is stored as the metric value.
     */
    private static final String MARATHON_APP_ID_PROPERTY = "MARATHON_APP_ID";
    private static final String WORKER_GAVP_PROPERTY = "WORKER_GAVP";
    private static final String WORKER_CLIENT_ID_PROPERTY = "WORKER_CLIENT_ID";
    private static final String GAVP_DELIMITER = ":";
    private static final String DEFAULT_PROFILE = "default";
    /**
     * Zero-based index of the profile in a colon-separated GAVP string, that is, its fourth part.
     */
    private static final int GAVP_PROFILE_PART_INDEX = 3;

    /**
     * When the property is unset, bep.worker.utilization is used as the index name.
     */
    @Value("${bep.worker.metrics.elastic.index.utilisation:bep.worker.utilization}")
    @SuppressWarnings("squid:S2629")
    private String workerIndexPrefix;

    @Autowired
    private MetricsLogstashSendingService logstashService;
    @Autowired
    private TaskInputService taskInputService;
    @Autowired
    private ResourceUsageMetricsService systemMetricsService;
    @Autowired
    private WorkerStateService workerStateService;

    /**
     * Copied once at construction, so every record reuses the same identity values for the life of
     * the bean.
     */
    private Map<String, String> workerEnv = new HashMap<>(System.getenv());

    /**
     * Exceptions from building or sending the record are caught and logged, so one failed send
     * does not stop the caller and no retry is made.
     */
    public void sendWorkerUtilisation() {
        try {
            // The map keys are the dotted names from WorkerMetricsConstants, and MetricsUtil
            // reshapes the map before it is sent.
            Map<String, Object> data = MetricsUtil.unfoldMapToTree(prepareWorkerUtilisationMetrics());
            logstashService.sendMetric(workerIndexPrefix, data);
        } catch (Exception e) {
            logger.error("Error storing worker metrics", e);
        }
    }

    private Map<String, Object> prepareWorkerUtilisationMetrics() {
        ReadOnlyWorkerState workerState = workerStateService.getWorkerState();

        // Milliseconds since the start time recorded in the worker state; for example, startAt
        // 1,000 and now 61,000 give 60,000.
        long workerUptime = System.currentTimeMillis() - workerState.getStartAt();
        long workerProcessingTime = workerState.getProcessingTime();

        Map<String, Object> metrics = new HashMap<>();

        // The profile is derived from the same GAVP value that is stored whole below.
        String workerProfile = extractWorkerProfileFromGavp(workerEnv.get(WORKER_GAVP_PROPERTY));
        String clientAppId = workerEnv.get(WORKER_CLIENT_ID_PROPERTY);

        metrics.put(WORKER_ID, workerEnv.get(MARATHON_APP_ID_PROPERTY));
        metrics.put(WORKER_CLIENT_ID, clientAppId);
        metrics.put(WORKER_GAVP, workerEnv.get(WORKER_GAVP_PROPERTY));
        // Plain string concatenation, so a missing client id gives "null:default". For example,
        // client id app1 with GAVP g:a:1.0:gpu gives "app1:gpu".
        metrics.put(WORKER_CLIENT_ID_AND_PROFILE, clientAppId + GAVP_DELIMITER + workerProfile);
        metrics.put(PROCESSING_TOTAL, workerProcessingTime);
        metrics.put(UPTIME_TOTAL, workerUptime);

        // A new snapshot is taken on every call; the GC-derived and metaspace fields depend on
        // what that snapshot could fill.
        ResourceUsageMetrics systemMetrics = systemMetricsService.getResourceUsageMetrics();
        metrics.put(CHILD_PROCESS_COUNT, systemMetrics.getChildProcessesCount());
        metrics.put(CPU_TOTAL, systemMetrics.getCpuTotal());
        metrics.put(CPU_USED, systemMetrics.getCpuUsed());
        metrics.put(CPU_USED_WORKER, systemMetrics.getCpuUsedWorker());
        metrics.put(CPU_USAGE_RATIO, systemMetrics.getCpuUsageRatio());
        metrics.put(CPU_USED_CHILD_PROCESSES, systemMetrics.getCpuUsedChildProcesses());
        metrics.put(MEMORY_TOTAL, systemMetrics.getMemoryTotal());
        metrics.put(MEMORY_USED, systemMetrics.getMemoryUsed());
        metrics.put(MEMORY_USED_WORKER, systemMetrics.getMemoryUsedWorker());
        metrics.put(MEMORY_USED_CHILD_PROCESSES, systemMetrics.getMemoryUsedChildProcesses());
        metrics.put(MEMORY_HEAP_USED, systemMetrics.getMemoryHeapUsedTotal());
        metrics.put(MEMORY_NON_HEAP_USED, systemMetrics.getMemoryNonHeapUsedTotal());
        metrics.put(MEMORY_USED_AFTER_GC, systemMetrics.getMemoryUsedAfterGC());
        metrics.put(MEMORY_USED_BEFORE_GC, systemMetrics.getMemoryUsedBeforeGC());
        metrics.put(MEMORY_USAGE_RATIO, systemMetrics.getMemoryUsageRatio());
        metrics.put(MEMORY_METASPACE_TOTAL, systemMetrics.getMemoryMetaspaceTotal());
        metrics.put(MEMORY_METASPACE_USED, systemMetrics.getMemoryMetaspaceUsedTotal());
        return metrics;
    }

    /**
     * Returns "default" for a null GAVP or for one with fewer than four colon-separated parts.
     */
    private String extractWorkerProfileFromGavp(String gavp) {
        if (gavp == null) {
            return DEFAULT_PROFILE;
        }
        // String.split drops trailing empty parts, so "g:a:1.0:" yields three parts and falls back
        // to "default". In contrast, "g:a:1.0:gpu:x" yields "gpu".
        String[] gavpArray = gavp.split(GAVP_DELIMITER);
        return gavpArray.length > GAVP_PROFILE_PART_INDEX ? gavpArray[GAVP_PROFILE_PART_INDEX] : DEFAULT_PROFILE;
    }
}
