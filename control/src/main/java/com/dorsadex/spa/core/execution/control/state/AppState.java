package com.dorsadex.spa.core.execution.control.state;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * AppState stores information about the app (a worker) and its state.
 * Class is responsible only for data and operations over data (do not contains any business logic).
 */
public class AppState implements ReadOnlyAppState {
    private final String instanceId;
    private final String clusterNode;
    private final String workerGroupId;
    private final String gavp;
    private final String clientId;
    private final String appType;

    private final long startAt;

    /**
     * Starts IN_PROGRESS and changes only through compareAndSetStatus, so concurrent transitions
     * can't overwrite each other.
     */
    private AtomicReference<AppStatus> status = new AtomicReference<>(AppStatus.IN_PROGRESS);
    private AtomicLong processingTime = new AtomicLong();

    /**
     * Thread id to task id. The app counts as busy while any entry exists, even one with an empty
     * task id.
     */
    private final Map<Long, String> taskPerThread = new ConcurrentHashMap<>();

    public AppState(String instanceId, String clusterNode, String workerGroupId, String gavp, String clientId,
                    String appType) {
        this.instanceId = instanceId;
        this.clusterNode = clusterNode;
        this.workerGroupId = workerGroupId;
        this.gavp = gavp;
        this.clientId = clientId;
        this.appType = appType;
        // Start time in epoch milliseconds, taken when the object is built.
        this.startAt = System.currentTimeMillis();
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getClusterNode() {
        return clusterNode;
    }

    public String getWorkerGroupId() {
        return workerGroupId;
    }

    public String getGavp() {
        return gavp;
    }

    public String getClientId() {
        return clientId;
    }

    public String getAppType() {
        return appType;
    }

    public long getStartAt() {
        return startAt;
    }

    public AppStatus getStatus() {
        return status.get();
    }

    public long getProcessingTime() {
        return processingTime.get();
    }

    /**
     * True while any thread is marked active, with or without a task.
     */
    public boolean isAppBusy() {
        return ! taskPerThread.isEmpty();
    }

    /**
     * Succeeds only if the status still equals expect; false when another thread changed it first.
     */
    boolean compareAndSetStatus(AppStatus expect, AppStatus update) {
        return status.compareAndSet(expect, update);
    }

    void increaseProcessTime(long time) {
        processingTime.addAndGet(time);
    }

    /**
     * Notifies that thread with provided id is considered as actual. Should be invoked for new threads.
     * @param threadId Thread identifier.
     * @param taskUuid Task identifier related to the thread.
     */
    void markThreadAsActive(Long threadId, String taskUuid) {
        // One entry per thread: marking the same thread again replaces its task id.
        taskPerThread.put(threadId, taskUuid);
    }

    /**
     * Releases thread i.e. marks it to be inactual. Should be invoked when thread is complete or failed.
     * @param threadId Thread identifier.
     */
    void releaseThread(Long threadId) {
        // Removing a thread id that isn't present does nothing.
        taskPerThread.remove(threadId);
    }
}
