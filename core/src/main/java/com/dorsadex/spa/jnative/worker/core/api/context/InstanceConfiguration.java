package com.dorsadex.spa.jnative.worker.core.api.context;

/**
 * Configuration of the BP instance a task belongs to.
 */
public class InstanceConfiguration {

    private DigitalWorkerInfo digitalWorkerInfo;

    /**
     * Null until setDigitalWorkerInfo is called; nothing here fills it.
     */
    public DigitalWorkerInfo getDigitalWorkerInfo() {
        return digitalWorkerInfo;
    }

    public void setDigitalWorkerInfo(DigitalWorkerInfo digitalWorkerInfo) {
        this.digitalWorkerInfo = digitalWorkerInfo;
    }
}
