package com.dorsadex.spa.core.execution.control;

public class HeartbeatTask implements Runnable {

    private  HeartbeatService heartbeatService;

    public HeartbeatTask(HeartbeatService heartbeatService) {
        this.heartbeatService = heartbeatService;
    }

    @Override
    public void run() {
        heartbeatService.publishState();
    }

}
