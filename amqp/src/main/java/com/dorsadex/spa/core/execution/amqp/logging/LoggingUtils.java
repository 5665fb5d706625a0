package com.dorsadex.spa.core.execution.amqp.logging;

import com.dorsadex.logging.utils.mdc.MDCVariables;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;

/**
 * Logging utils.
 *
 * <p>Runs message processing with MDC variables taken from the message headers.
 */
public class LoggingUtils {

    private static final Logger logger = LoggerFactory.getLogger(LoggingUtils.class);

    private LoggingUtils() {
        // nothing
    }

    /**
     * Wraps the message processing with metadata results in the logging context.
     * <p>
     * The common metadata in the logging context is added from the message headers:
     * <li>_taskType -> bep_task_type (required)</li>
     * <li>_taskUuid -> bep_task_id (required)</li>
     * <li>_taskCorrelationId -> correlation_id (required)</li>
     * <li>_taskName -> bep_task_name (required)</li>
     *
     * @param message             input message
     * @param messageProcessing   message processing logic
     */
    public static void wrapMessageProcessingToLoggingContext(Message message, Runnable messageProcessing) {
        wrapMessageProcessingToLoggingContext(message, messageProcessing, Collections.emptyMap());
    }

    /**
     * Wraps the message processing with metadata results in the logging context.
     * <p>
     * The common metadata in the logging context is added from the message headers:
     * <li>_taskType -> bep_task_type (required)</li>
     * <li>_taskUuid -> bep_task_id (required)</li>
     * <li>_taskCorrelationId -> correlation_id (required)</li>
     * <li>_taskName -> bep_task_name (required)</li>
     *
     * @param message             input message
     * @param messageProcessing   message processing logic
     * @param customLoggingVars   additional logging vars
     */
    public static void wrapMessageProcessingToLoggingContext(Message message, Runnable messageProcessing,
                                                             Map<String, String> customLoggingVars) {
        // The variables are scoped to this try block, and close() runs even when the processing
        // throws.
        try (MDCVariables ignored = MDCVariables.noPrefix()
                .putAll(buildLoggingVarsForMessage(message, customLoggingVars))) {
            messageProcessing.run();
        }
    }

    /**
     * Builds logging vars for logging context preparation, taken from message
     *
     * @param message           input message
     * @param customLoggingVars additional logging vars
     * @return Map containing logging vars
     */
    private static Map<String, String> buildLoggingVarsForMessage(Message message, Map<String, String> customLoggingVars) {
        // Later steps overwrite entries with the same key, so custom vars win over header-derived
        // ones.
        final Map<String, String> loggingVars = new HashMap<>();

        // Set common metadata
        addCommonMetadata(message, loggingVars);
        // Add metadata to logging context
        addLoggingMetadata(message, loggingVars);
        loggingVars.putAll(customLoggingVars);

        return loggingVars;
    }

    private static void addLoggingMetadata(Message message, Map<String, String> loggingVars) {
        // The header is a comma-separated list of header names, and each one that is present is
        // copied under its own name. Entries are not trimmed, so "a, b" looks up " b". A
        // non-String header value throws ClassCastException.
        String metadata = (String) message.getMessageProperties().getHeaders().get("_taskLoggingMetadata");
        if (metadata != null) {
            Arrays.stream(metadata.split(","))
                    .forEach(v -> addMetadataToLoggingContext(message, loggingVars, v, v, false));
        }
    }

    /**
     * Add common metadata to logging context which is taken from the message headers
     *
     * @param message     input message
     * @param loggingVars Map where logging vars will be added
     */
    private static void addCommonMetadata(Message message, Map<String, String> loggingVars) {
        addMetadataToLoggingContext(message, loggingVars, "_taskType", BepLoggingVars.PARAM_TASK_TYPE, true);
        addMetadataToLoggingContext(message, loggingVars, "_taskUuid", BepLoggingVars.PARAM_TASK_ID, true);
        addMetadataToLoggingContext(message, loggingVars, "_taskCorrelationId", "correlation_id", true);
        addMetadataToLoggingContext(message, loggingVars, "_taskName", BepLoggingVars.PARAM_TASK_NAME, true);
    }

    /**
     * Add metadata to logging context Map
     *
     * @param message     input message
     * @param loggingVars Map where logging vars will be added
     * @param headerKey   key name used in message headers
     * @param loggingKey  key name uses in logging vars
     * @param isRequired  identifies if value is required for logging vars
     */
    private static void addMetadataToLoggingContext(Message message, Map<String, String> loggingVars, String headerKey, String loggingKey, boolean isRequired) {
        // A value is stored through toString(). A missing required header only logs a warning, and
        // processing continues without that key.
        Object headerVal = message.getMessageProperties().getHeaders().get(headerKey);
        if (headerVal != null) {
            loggingVars.put(loggingKey, headerVal.toString());
        } else if (isRequired) {
            logger.warn("Message from queue {} doesn't have required header {}",
                    message.getMessageProperties().getConsumerQueue(),
                    headerKey);
        }
    }

}
