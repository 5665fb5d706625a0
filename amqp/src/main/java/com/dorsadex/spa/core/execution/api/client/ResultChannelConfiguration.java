/*
 * Immutable settings for opening a result channel: its id, the converter that turns message bodies
 * into task results, and the listener those results are handed to. It defines no equals or
 * hashCode, so two instances are equal only when they are the same object.
 */
package com.dorsadex.spa.core.execution.api.client;

import com.dorsadex.spa.core.execution.api.converter.MessageResultConverter;
import com.dorsadex.spa.core.execution.api.task.TaskResult;

import java.util.function.Consumer;

public class ResultChannelConfiguration<R> {

    private final String resultChannelId;
    private final MessageResultConverter<R> messageResultConverter;
    private final Consumer<TaskResult<R>> listener;

    public ResultChannelConfiguration(String resultChannelId,
                                      MessageResultConverter<R> messageResultConverter,
                                      Consumer<TaskResult<R>> listener) {
        this.resultChannelId = resultChannelId;
        this.messageResultConverter = messageResultConverter;
        this.listener = listener;
    }

    public String getResultChannelId() {
        return resultChannelId;
    }

    public MessageResultConverter<R> getMessageResultConverter() {
        return messageResultConverter;
    }

    public Consumer<TaskResult<R>> getListener() {
        return listener;
    }
}
