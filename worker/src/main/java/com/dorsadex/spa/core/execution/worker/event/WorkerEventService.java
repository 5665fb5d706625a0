/*
 * Publishes worker events to RabbitMQ through a dedicated template. sendGenericEvent builds events
 * with every converter that accepts the given event type. The sendEvent overloads take the queue
 * name from the task's metadata or directly from the caller. Empty names are skipped, with
 * optional error logging, and every other path funnels into one private method that converts and
 * sends.
 */
package com.dorsadex.spa.core.execution.worker.event;

import com.dorsadex.spa.core.execution.amqp.TaskMessageConverter;
import com.dorsadex.spa.core.execution.api.event.WorkerEvent;
import com.dorsadex.spa.core.execution.api.task.TaskInput;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
@Profile("execution-worker")
public class WorkerEventService {

    private static final Logger logger = LoggerFactory.getLogger(WorkerEventService.class);

    @Autowired
    @Qualifier("rabbitTemplateWorkerEventQueue")
    private RabbitTemplate rabbitTemplate;

    @Autowired(required = false)
    private final List<GenericWorkerEventConverter> workerEventConverters = new ArrayList<>();

    public void sendGenericEvent(TaskInput taskInput, String eventMessage, GenericWorkerEventType eventType) {
        // Each applicable converter produces and sends its own event. Two matching converters
        // therefore send two events, and none matching sends nothing.
        workerEventConverters.forEach(converter -> {
            if (converter.isApplicable(eventType)) {
                sendEvent(taskInput, converter.convert(taskInput, eventMessage));
            }
        });
    }

    public void sendEvent(TaskInput taskInput, WorkerEvent<?> workerEvent) {
        sendEvent(taskInput, workerEvent, true);
    }

    public void sendEvent(TaskInput taskInput, WorkerEvent<?> workerEvent, boolean logErrorIfNoEventQueue) {
        // The queue name comes from the eventQueueName metadata entry. A missing entry gives null,
        // which isEmpty treats like an empty string; a non-String value there fails the cast.
        String eventQueueName = (String) taskInput.getMetadata().get("eventQueueName");
        if (StringUtils.isEmpty(eventQueueName)) {
            if (logErrorIfNoEventQueue) {
                logger.error("Event queue name can't be found in TaskInput: {}", taskInput);
            }
        } else {
            sendEvent(eventQueueName, workerEvent);
        }
    }

    /**
     * Unlike the TaskInput overload, this one reports its outcome: false for a null or empty name,
     * true once the send has been issued.
     */
    public boolean sendEvent(String eventQueueName, WorkerEvent<?> workerEvent, boolean logErrorIfNoEventQueue) {
        if (StringUtils.isEmpty(eventQueueName)) {
            if (logErrorIfNoEventQueue) {
                logger.error("Event queue name can not be null or empty.");
            }
            return false;
        }

        sendEvent(eventQueueName, workerEvent);

        return true;
    }

    private void sendEvent(String eventQueueName, WorkerEvent<?> workerEvent) {
        // Every path reaches this only after the name check, so no empty queue name is passed from
        // this class. The name is used as the routing key on the template's default exchange.
        rabbitTemplate.send(eventQueueName, TaskMessageConverter.convertWorkerEventToMessage(workerEvent));
    }
}
