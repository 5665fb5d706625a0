/*
 * Base for control events about one worker: the constructor sets six identifying strings, and each
 * concrete subclass fixes the ControlEventType that getType returns. Only appType can change after
 * construction. toString joins the inherited timestamp, the type and all six identifiers into one
 * line.
 */
package com.dorsadex.spa.core.execution.control.event.worker;

import com.dorsadex.spa.core.execution.control.Control;
import com.dorsadex.spa.core.execution.control.event.ControlEventType;

public abstract class WorkerEvent extends Control<ControlEventType> {

    private String appId;
    private String workerGroupId;
    private String gavp;
    private String clusterNode;
    private String workerInstanceId;
    private String appType;

    public WorkerEvent(String appId, String workerGroupId, String gavp,
                       String clusterNode, String workerInstanceId, String appType) {

        this.appId = appId;
        this.workerGroupId = workerGroupId;
        this.gavp = gavp;
        this.clusterNode = clusterNode;
        this.workerInstanceId = workerInstanceId;
        this.appType = appType;
    }

    public String getAppId() {

        return appId;
    }

    public String getWorkerGroupId() {

        return workerGroupId;
    }

    public String getGavp() {

        return gavp;
    }

    public String getClusterNode() {

        return clusterNode;
    }

    public String getWorkerInstanceId() {

        return workerInstanceId;
    }

    public String getAppType() {

        return appType;
    }

    /**
     * Only appType can be replaced after construction; the other five identifiers have no setters.
     */
    public void setAppType(String appType) {
        this.appType = appType;
    }

    @Override
    public String toString() {

        // The fields print in a different order from the constructor, with gavp before
        // workerGroupId. For appId a, group w, gavp g, node n, instance i and type t, a
        // death-pill-taken event at 1000 prints "t=1000 DEATH_PILL_TAKEN_BY_WORKER: a/g/w/n/i/t".
        // Null fields print as "null".
        return String.format("t=%d %s: %s/%s/%s/%s/%s/%s",
                getTimestamp(), getType(), appId, gavp, workerGroupId, clusterNode, workerInstanceId,
                appType);
    }
}
