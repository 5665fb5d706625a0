/*
 * Maps task inputs, task results and worker events to AMQP messages and back. Outgoing, the
 * payload becomes the body, either through an optional format converter or through json-io, and
 * the metadata map becomes message headers; incoming, the body is turned back into the object and
 * every header is added to its metadata. A _format header marks bodies written by a converter.
 * Outgoing task inputs must carry the required metadata keys, and their metadata, like that of
 * results sent through a converter, must stay within a byte budget.
 */
package com.dorsadex.spa.core.execution.amqp;

import com.cedarsoftware.util.io.JsonWriter;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.dorsadex.spa.core.execution.amqp.utils.JacksonApiTypesConversion;
import com.dorsadex.spa.core.execution.api.converter.MessageEventConverter;
import com.dorsadex.spa.core.execution.api.converter.MessageResultConverter;
import com.dorsadex.spa.core.execution.api.converter.MessageTaskInputConverter;
import com.dorsadex.spa.core.execution.api.event.WorkerEvent;
import com.dorsadex.spa.core.execution.api.exception.PayloadSizeLimitException;
import com.dorsadex.spa.core.execution.api.task.TaskInput;
import com.dorsadex.spa.core.execution.api.task.TaskResult;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;

public final class TaskMessageConverter {

    /**
     * Given to json-io as a field blacklist, so these metadata fields are left out of JSON bodies;
     * they travel as headers instead and are put back from headers on receipt.
     */
    protected static final Map<Class<?>, List<String>> HEADER_FIELDS = ImmutableMap.of(
            TaskInput.class, Collections.singletonList("metadata"),
            TaskResult.class, Collections.singletonList("metadata"),
            WorkerEvent.class, Collections.singletonList("taskMetadata")
    );

    private static final Logger logger = LoggerFactory.getLogger(TaskMessageConverter.class);

    /**
     * Keys every outgoing TaskInput must have; three of them are read back from headers to rebuild
     * a TaskInput in the default format.
     */
    private static final Set<String> REQUIRED_METADATA = ImmutableSet.of(
            "_taskName",
            "_taskType",
            "_taskUuid",
            "_taskCorrelationId"
    );

    // Task metadata size limits
    private static final int TOTAL_METADATA_SIZE_BYTES_MAX_LIMIT = 100 * 1024;
    /**
     * Sizes count UTF-8 bytes of keys plus values: a total above 102400 throws, while a total
     * above 20480 or one key or value above 10240 only logs a warning.
     */
    private static final int TOTAL_METADATA_SIZE_BYTES_WARN_THRESHOLD = 20 * 1024;
    private static final int SINGLE_METADATA_FIELD_SIZE_BYTES_WARN_THRESHOLD = 10 * 1024;

    private TaskMessageConverter() {
    }

    public static <T> Message convertTaskInputToMessage(final TaskInput<T> taskInput) {
        return convertTaskInputToMessage(taskInput, Optional.empty());
    }

    public static <T> Message convertTaskInputToMessage(final TaskInput<T> taskInput,
                                                        final Optional<MessageTaskInputConverter<T>> converterOpt) {
        // Validation runs first, so missing keys or oversized metadata fail before any
        // serialization work.
        validateTaskInput(taskInput);

        // Without a converter only the data is serialized, not the whole TaskInput; the receiver
        // rebuilds the rest from headers.
        final byte[] body = converterOpt
                .map(s -> s.convert(taskInput))
                .orElseGet(() -> MessageUtils.serialize(taskInput.getData()));

        final MessageProperties messageProperties = MessageUtils.createJsonMessageProperties(body);
        taskInput.getMetadata().forEach(messageProperties::setHeader);
        // Set after the metadata headers, so it overrides any metadata entry named _format.
        converterOpt.ifPresent(s -> messageProperties.setHeader("_format", s.getFormat()));

        return new Message(body, messageProperties);
    }

    public static TaskInput<Object> convertMessageToTaskInput(final Message message) {
        return convertMessageToTaskInput(message, Optional.empty());
    }

    public static TaskInput<Object> convertMessageToTaskInput(final Message message,
                                                              final Optional<MessageTaskInputConverter<?>> converterOpt) {
        final Map<String, Object> headers = message.getMessageProperties().getHeaders();
        // The converter, when given, is used whatever the headers say; the default path reads task
        // type, uuid and name from headers.
        final TaskInput<Object> taskInput = converterOpt.isPresent() ?
                converterOpt.get().convert(message.getBody(), headers) :
                deserializeFromDefaultFormat(message.getBody(), headers);

        // Every header, including _format and the correlation id, is copied into the metadata
        // after the object is built.
        headers.forEach(taskInput::addMetadata);
        return taskInput;
    }

    public static <R> Message convertTaskResultToMessage(final TaskResult<R> taskResult) {
        // The whole TaskResult is serialized, minus its metadata field through the blacklist.
        final byte[] body = MessageUtils.serialize(taskResult, createMappingProperties());

        final MessageProperties messageProperties = MessageUtils.createJsonMessageProperties(body);
        taskResult.getMetadata().forEach(messageProperties::setHeader);
        // Priority defaults to 4 when metadata has no messagePriority; a present value that is not
        // an Integer throws ClassCastException.
        messageProperties.setPriority((Integer) taskResult.getMetadata()
                .getOrDefault("messagePriority", 4));

        return new Message(body, messageProperties);
    }

    public static <R> Message convertTaskResultToMessage(final TaskResult<R> taskResult,
                                                         final MessageResultConverter<R> converter) {
        // A null converter falls back to plain json-io serialization.
        if (converter == null) {
            return convertTaskResultToMessage(taskResult);
        }

        final byte[] body = converter.convert(taskResult);

        final MessageProperties messageProperties = MessageUtils.createJsonMessageProperties(body);
        // Set before the metadata headers are copied, so a metadata key _format would replace it.
        messageProperties.setHeader("_format", converter.getFormat());
        messageProperties.setPriority((Integer) taskResult.getMetadata()
                .getOrDefault("messagePriority", 4));

        final Map<String, Object> metadata = taskResult.getMetadata();
        // Checked before any header is copied; an oversized map throws IllegalArgumentException
        // and no message is built.
        validateMetadataSize(metadata);
        metadata.forEach(messageProperties::setHeader);
        return new Message(body, messageProperties);
    }

    public static <R> Message convertWorkerEventToMessage(final WorkerEvent<R> event) {
        // Serialized to a JSON string and then encoded as UTF-8, with taskMetadata left out of the
        // body.
        final byte[] body = JsonWriter.objectToJson(event, createMappingProperties())
                .getBytes(StandardCharsets.UTF_8);

        final MessageProperties messageProperties = MessageUtils.createJsonMessageProperties(body);
        event.getTaskMetadata().forEach(messageProperties::setHeader);

        return new Message(body, messageProperties);
    }

    public static TaskResult convertMessageToTaskResult(final Message message) {
        // json-io picks the object type from the type info in the body, limited by the class
        // loader in MessageUtils; a body of another type fails with ClassCastException on this
        // line.
        final TaskResult taskResult = MessageUtils.deserialize(message.getBody());
        message.getMessageProperties().getHeaders().forEach(taskResult::addMetadata);
        return taskResult;
    }

    public static <T> TaskResult<T> convertMessageToTaskResult(final Message message,
                                                               final MessageResultConverter<T> converter) {
        final Map<String, Object> headers = message.getMessageProperties().getHeaders();
        // Bodies with neither _format nor the JacksonApiTypesConversion.DESERIALIZATION_KEY header
        // were written by json-io and take the default path; otherwise the converter is used, so
        // it must not be null then.
        if (!headers.containsKey("_format") && !headers.containsKey(JacksonApiTypesConversion.DESERIALIZATION_KEY)) {
            return convertMessageToTaskResult(message);
        }

        final TaskResult<T> taskResult = converter.convert(message.getBody(), headers);

        headers.forEach(taskResult::addMetadata);

        return taskResult;
    }

    public static <T> WorkerEvent<T> convertMessageToWorkerEvent(final Message message,
                                                                 final MessageEventConverter<T> converter) {
        // A null converter means the body is read as json-io JSON.
        final WorkerEvent<T> workerEvent = null == converter ?
                MessageUtils.deserialize(message.getBody()) :
                converter.convert(message.getBody(), message.getMessageProperties().getHeaders());
        message.getMessageProperties().getHeaders().forEach(workerEvent::addTaskMetadata);
        return workerEvent;
    }

    public static void validatePayloadSize(final TaskInput<?> taskInput,
                                           final byte[] body,
                                           final int softLimit,
                                           final int hardLimit) {
        final int payloadSize = body.length;

        // At most one of warn or throw applies; a size equal to a limit does not exceed it. With
        // limits 1048576 and 15728640, a 2000000-byte body only warns and a 16000000-byte body
        // throws.
        if (payloadSize > softLimit && payloadSize <= hardLimit) {
            logger.warn("BP [{}] Task [{}] payload size [{}] exceeds the soft limit of [{}] bytes",
                    taskInput.getBusinessProcessUuid(),
                    taskInput.getTaskUuid(),
                    payloadSize,
                    softLimit);
        }

        if (payloadSize > hardLimit) {
            throw new PayloadSizeLimitException(String.format(
                    "BP [%s] Task [%s] payload size [%d] exceeds the hard limit of [%d] bytes. Sending message rejected!",
                    taskInput.getBusinessProcessUuid(),
                    taskInput.getTaskUuid(),
                    payloadSize,
                    hardLimit
            ));
        }
    }

    private static Map<String, Object> createMappingProperties() {
        final Map<String, Object> mappingProperties = new HashMap<>();
        // A new map per call, so callers never share one options map.
        mappingProperties.put(JsonWriter.FIELD_NAME_BLACK_LIST, HEADER_FIELDS);
        return mappingProperties;
    }

    private static void validateMetadataSize(final Map<String, Object> metadata) {
        // A long total, so the sum of many int-sized lengths does not wrap.
        long totalSize = 0;
        for (final Map.Entry<String, Object> entry : metadata.entrySet()) {
            // Null keys and values add nothing; values count by the UTF-8 bytes of String.valueOf,
            // e.g. key _taskName (9 bytes) with value 42 (2 bytes) adds 11.
            if (entry.getKey() != null) {
                final int keyLength = entry.getKey().getBytes(StandardCharsets.UTF_8).length;
                totalSize += keyLength;
                if (keyLength > SINGLE_METADATA_FIELD_SIZE_BYTES_WARN_THRESHOLD) {
                    logger.warn("Metadata key [{}] length [{}] bytes exceeds the warning threshold of [{}] bytes",
                            entry.getKey(), keyLength, SINGLE_METADATA_FIELD_SIZE_BYTES_WARN_THRESHOLD);
                }
            }

            if (entry.getValue() != null) {
                final int valueLength = String.valueOf(entry.getValue()).getBytes(StandardCharsets.UTF_8).length;
                totalSize += valueLength;
                if (valueLength > SINGLE_METADATA_FIELD_SIZE_BYTES_WARN_THRESHOLD) {
                    logger.warn("Metadata value [{}] length [{}] bytes for key [{}] exceeds the warning threshold of [{}] bytes",
                            entry.getValue(), valueLength, entry.getKey(), SINGLE_METADATA_FIELD_SIZE_BYTES_WARN_THRESHOLD);
                }
            }
        }

        // The limit is checked before the total warning, so a total above 102400 throws without
        // that warning being logged.
        if (totalSize > TOTAL_METADATA_SIZE_BYTES_MAX_LIMIT) {
            throw new IllegalArgumentException(String.format(
                    "Metadata total size [%d] bytes exceeds the maximum allowed size of [%d] bytes",
                    totalSize, TOTAL_METADATA_SIZE_BYTES_MAX_LIMIT
            ));
        }

        if (totalSize > TOTAL_METADATA_SIZE_BYTES_WARN_THRESHOLD) {
            logger.warn("Metadata total size [{}] bytes exceeds the warning threshold of [{}] bytes",
                    totalSize, TOTAL_METADATA_SIZE_BYTES_WARN_THRESHOLD);
        }
    }

    private static void validateTaskInput(final TaskInput<?> taskInput) {
        final Map<String, Object> metadata = taskInput.getMetadata();

        for (final String key : REQUIRED_METADATA) {
            // Only presence is checked; a key whose value is null still passes if the map holds
            // it.
            if (!metadata.containsKey(key)) {
                throw new IllegalArgumentException(String.format(
                        "Metadata does not contain required key %s", key
                ));
            }
        }

        validateMetadataSize(metadata);
    }

    private static TaskInput<Object> deserializeFromDefaultFormat(final byte[] body,
                                                                  final Map<String, Object> headers) {
        final Object data = MessageUtils.deserialize(body);
        // Non-String header values make these casts throw ClassCastException; missing headers give
        // null.
        final String taskType = (String) headers.get("_taskType");
        final String taskUuid = (String) headers.get("_taskUuid");
        final String taskName = (String) headers.get("_taskName");
        return new TaskInput<>(taskUuid, taskType, taskName, data);
    }

}
