/*
 * Sends the worker's current state to the control queue over AMQP, either once on demand or
 * repeatedly from one scheduled thread. start schedules a HeartbeatTask that calls publishState at
 * a fixed rate, and stop cancels it. Because isActive treats a cancelled task as inactive, start
 * may be called again after stop. The bean exists only when DeathPillEnabled matches, and its
 * executor is shut down when the context destroys the bean.
 */
package com.dorsadex.spa.core.execution.control;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.dorsadex.spa.core.execution.amqp.MessageUtils;
import com.dorsadex.spa.core.execution.control.event.ControlEventConstants;
import com.dorsadex.spa.core.execution.control.event.worker.WorkerEvent;
import com.dorsadex.spa.core.execution.control.configuration.DeathPillEnabled;
import com.dorsadex.spa.core.execution.control.state.AppStateService;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;

@Service
@Conditional(DeathPillEnabled.class)
public class HeartbeatService {

    private static final Logger logger = LoggerFactory.getLogger(HeartbeatService.class);

    /**
     * A single thread, so beats never overlap; at a fixed rate, a late beat delays the next one
     * rather than running beside it.
     */
    private ScheduledExecutorService beat = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactoryBuilder().setNameFormat("heartbeat-%d").build()
    );

    /**
     * Period in milliseconds between beats, 20000 by default; read only when start schedules the
     * task.
     */
    @Value("${worker.heartbeat.delay.ms:20000}")
    private long heartbeatDelayMs;
    @Autowired
    private RabbitTemplate rabbitTemplate;
    @Autowired
    private AppStateService appStateService;

    /**
     * Volatile so that isActive, which is not synchronized, sees the task assigned by start.
     */
    private volatile ScheduledFuture<?> activeBeatTask;

    @PreDestroy
    void destroy() {
        beat.shutdownNow();
    }

    public void publishState() {

        // Throws IllegalArgumentException before anything is sent if the status is not one that
        // EventFactory covers.
        WorkerEvent workerEvent = EventFactory.createWorkerEvent(appStateService.getAppState());
        Message stateMessage = createStateMessage(workerEvent);
        rabbitTemplate.send(ControlEventConstants.WORKER_CONTROL_EVENT_QUEUE_NAME, stateMessage);
        logger.trace("Death pill message '{}' was sent.", workerEvent.getType());
    }

    public synchronized void start() {
        if (isActive()) {
            logger.info("Heartbeat has already started.");
        } else {
            // An initial delay of 0 sends the first beat at once.
            activeBeatTask = beat.scheduleAtFixedRate(new HeartbeatTask(this), 0, heartbeatDelayMs, TimeUnit.MILLISECONDS);
            logger.info("Start heartbeat.");
        }
    }

    public synchronized void stop() {
        if (isActive()) {
            // Passing true interrupts a beat that is being sent at this moment.
            activeBeatTask.cancel(true);
            logger.info("Stop heartbeat.");
        } else {
            logger.info("Heartbeat has already stopped.");
        }
    }

    public boolean isActive (){
        return activeBeatTask != null && !activeBeatTask.isCancelled();
    }

    private Message createStateMessage(WorkerEvent workerEvent) {
        byte[] body = MessageUtils.serialize(workerEvent);
        MessageProperties messageProperties = MessageUtils.createJsonMessageProperties(body);
        return new Message(body, messageProperties);
    }

}
