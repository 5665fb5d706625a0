/*
 * Runnable that HeartbeatService schedules; each run publishes one state message and logs any
 * runtime failure.
 */
package com.dorsadex.spa.core.execution.control;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeartbeatTask implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(HeartbeatTask.class);

    /**
     * Given at construction; each run calls its publishState.
     */
    private  HeartbeatService heartbeatService;

    public HeartbeatTask(HeartbeatService heartbeatService) {
        this.heartbeatService = heartbeatService;
    }

    @Override
    public void run() {
        // a beat that fails must not end the beats that follow it
        try {
            heartbeatService.publishState();
        } catch (RuntimeException e) {
            logger.error("Heartbeat was not sent", e);
        }
    }

}
