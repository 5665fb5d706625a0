/*
 * Converts task results to and from bytes under the format name "default", handing both directions
 * to MessageUtils. One shared instance is returned for every type parameter through an unchecked
 * cast, and the metadata map passed to decoding is not read.
 */
package com.dorsadex.spa.core.execution.amqp.converter;

import com.dorsadex.spa.core.execution.amqp.MessageUtils;
import com.dorsadex.spa.core.execution.api.converter.MessageResultConverter;
import com.dorsadex.spa.core.execution.api.task.TaskResult;

import java.util.Map;

public class DefaultMessageResultConverter implements MessageResultConverter<Object> {

    private static final String FORMAT = "default";
    private static final MessageResultConverter<Object> INSTANCE = new DefaultMessageResultConverter();

    private DefaultMessageResultConverter() {
    }

    public static <T> MessageResultConverter<T> getInstance() {
        // The cast is unchecked, so callers asking for any T get the same Object-typed converter.
        return (MessageResultConverter<T>) INSTANCE;
    }

    @Override
    public String getFormat() {
        return FORMAT;
    }

    @Override
    public byte[] convert(TaskResult<Object> result) {
        return MessageUtils.serialize(result);
    }

    @Override
    public TaskResult<Object> convert(byte[] bytes, Map<String, Object> metadata) {
        return (TaskResult<Object>) MessageUtils.deserialize(bytes);
    }
}
