/*
 * Builds one metrics record for a finished task and sends it to logstash. It computes durations
 * between consecutive task timestamps, adds stage start and end times as string timestamps, and
 * then copies the task metadata on top, so a metadata key equal to a computed key replaces it. The
 * flat dotted keys are unfolded into a nested tree before sending under taskIndexPrefix. The bean
 * exists only when MetricsServiceActivationCondition matches.
 */
package com.dorsadex.spa.core.execution.client.metrics;

import com.dorsadex.spa.core.execution.api.task.TaskResult;
import com.dorsadex.spa.core.execution.api.task.TaskTimestamps;
import com.dorsadex.spa.core.execution.metrics.activation.MetricsServiceActivationCondition;
import com.dorsadex.spa.core.execution.metrics.logstash.MetricsLogstashSendingService;
import com.dorsadex.spa.core.execution.metrics.util.MetricsUtil;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;

/**
 * Service responsible for sending taskMetrics to logstash.
 */
@Service
@Conditional(MetricsServiceActivationCondition.class)
public class MetricsService {

    private static final Logger logger = LoggerFactory.getLogger(MetricsService.class);

    //ELK index settings
    @Value("${bep.client.metrics.elastic.index.task:bep.task.time-trace}")
    private String taskIndexPrefix;

    @Autowired
    private MetricsLogstashSendingService logstashService; //service performing network interaction with logstash

    /**
     * Send task metrics into logstash.
     * @param taskResult task result wrapper which holds taskMetrics
     */
    public void sendMetrics(TaskResult<?> taskResult) {

        // Every exception, including one from building the map, is logged here, so a metrics
        // failure never reaches the caller.
        try {

            //Unfold flat dotted keys into a tree
            Map<String, Object> data = MetricsUtil.unfoldMapToTree(prepareTaskMetrics(taskResult));

            logstashService.sendMetric(taskIndexPrefix, data);

        } catch (Exception e) {
            logger.error("Error storing task metrics", e);
        }

    }

    /**
     * Fill metrics data entity.
     *
     * @param taskResult task result wrapper which holds taskMetrics
     */
    private Map<String, Object> prepareTaskMetrics(TaskResult<?> taskResult) {

        HashMap<String, Object> metricsData = new HashMap<>();

        // Copied last, after the durations and stages, so its entries win on any key clash.
        Map<String, Object> metaData = taskResult.getMetadata();

        calculateDurations(taskResult.getTaskTimestamps(), metricsData);

        populateStages(taskResult.getTaskTimestamps(), metricsData);

        //Copy metadata, converting Long values of 'timestamp.' keys to string timestamps
        for (Map.Entry<String, Object> entry : metaData.entrySet()) {
            // Only Long values under timestamp. keys are converted; values of other types, such as
            // Integer, are copied unchanged.
            if (entry.getKey().startsWith("timestamp.") && entry.getValue() instanceof Long) {
                metricsData.put(entry.getKey(), MetricsUtil.toStringTimestamp((Long) entry.getValue()));
            } else {
                metricsData.put(entry.getKey(), entry.getValue());
            }
        }

        return metricsData;
    }

    private void calculateDurations(TaskTimestamps taskTimestamps, HashMap<String, Object> metricsData) {
        long submitted = taskTimestamps.getTimestampSubmitted();
        long routedToWorker = taskTimestamps.getTimestampRoutedToWorker();
        long receivedByWorker = taskTimestamps.getTimestampReceivedByWorker();
        long processedByWorker = taskTimestamps.getTimestampProcessedByWorker();
        long resultReceived = taskTimestamps.getTimestampResultReceived();
        long resultProcessed = taskTimestamps.getTimestampResultProcessed();
        long transitionStart = taskTimestamps.getTimestampTransitionStart();
        long transferEnd = taskTimestamps.getTimestampTransferEnd();

        // Each duration is end minus start; for example submitted 1000 and resultProcessed 1600
        // give duration.total 600.
        putTimestamp(metricsData, "duration.total", resultProcessed, submitted);
        putTimestamp(metricsData, "duration.taskWaitingForRoute", routedToWorker, submitted);
        putTimestamp(metricsData, "duration.taskWaitingForWorker", receivedByWorker, routedToWorker);
        putTimestamp(metricsData, "duration.taskProcessingByWorker", processedByWorker, receivedByWorker);
        putTimestamp(metricsData, "duration.resultWaitingInQueue", resultReceived, processedByWorker);
        putTimestamp(metricsData, "duration.resultProcessing", resultProcessed, resultReceived);
        // The two transfer timestamps also bracket the pre-submit stages, so total excludes these
        // two durations.
        putTimestamp(metricsData, "duration.taskTransferReadyToSubmit", transferEnd, transitionStart);
        putTimestamp(metricsData, "duration.waitingSubmit", submitted, transferEnd);
    }

    private void populateStages(TaskTimestamps taskTimestamps, HashMap<String, Object> metricsData) {
        // Each stage's end is the next stage's start, so the stages form one unbroken timeline
        // from transition start to result processed.
        metricsData.put("stage.transition.start", convertTimestamp(taskTimestamps.getTimestampTransitionStart()));
        metricsData.put("stage.transition.end", convertTimestamp(taskTimestamps.getTimestampTransferEnd()));
        metricsData.put("stage.submission.start", convertTimestamp(taskTimestamps.getTimestampTransferEnd()));
        metricsData.put("stage.submission.end", convertTimestamp(taskTimestamps.getTimestampSubmitted()));
        metricsData.put("stage.routingToWorker.start", convertTimestamp(taskTimestamps.getTimestampSubmitted()));
        metricsData.put("stage.routingToWorker.end", convertTimestamp(taskTimestamps.getTimestampRoutedToWorker()));
        metricsData.put("stage.waitingForWorker.start", convertTimestamp(taskTimestamps.getTimestampRoutedToWorker()));
        metricsData.put("stage.waitingForWorker.end", convertTimestamp(taskTimestamps.getTimestampReceivedByWorker()));
        metricsData.put("stage.processingByWorker.start", convertTimestamp(taskTimestamps.getTimestampReceivedByWorker()));
        metricsData.put("stage.processingByWorker.end", convertTimestamp(taskTimestamps.getTimestampProcessedByWorker()));
        metricsData.put("stage.waitingForResultProcessing.start", convertTimestamp(taskTimestamps.getTimestampProcessedByWorker()));
        metricsData.put("stage.waitingForResultProcessing.end", convertTimestamp(taskTimestamps.getTimestampResultReceived()));
        metricsData.put("stage.resultProcessing.start", convertTimestamp(taskTimestamps.getTimestampResultReceived()));
        metricsData.put("stage.resultProcessing.end", convertTimestamp(taskTimestamps.getTimestampResultProcessed()));
    }

    private String convertTimestamp(long timestamp) {
        return MetricsUtil.toStringTimestamp(timestamp);
    }

    /**
     * Stores -1 unless both timestamps are positive and end is strictly after start; for example
     * equal timestamps give -1 rather than 0, and a missing (zero) timestamp also gives -1.
     */
    private void putTimestamp(HashMap<String, Object> metricsData, String key, long end, long start) {
        long val = -1;
        if (end > 0 && start > 0 && end - start > 0) {
            val = end - start;
        } else {
            // Logged at debug only, so invalid timestamps appear in the record solely as -1.
            logger.debug("Incorrect timestamps for {} duration calculation. Start: {}, End: {}", key, start, end);
        }
        metricsData.put(key, val);
    }
}
