package com.dorsadex.spa.core.execution.control.state;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * AppStateService is responsible for the app (worker) state changing.
 * Class contains business logic over data from {@link AppState}.
 */
@Service
public class AppStateService {

    private static final Logger logger = LoggerFactory.getLogger(AppStateService.class);

    private static final String ENV_VAR_WORKER_INSTANCE_ID = "CONFIG_WORKER_INSTANCE_ID";
    private static final String ENV_VAR_WORKER_CLUSTER_NODE = "CONFIG_WORKER_CLUSTER_NODE";
    private static final String ENV_VAR_WORKER_GROUP_ID = "CONFIG_WORKER_GROUP_ID";
    private static final String ENV_VAR_WORKER_GAVP = "WORKER_GAVP";
    private static final String ENV_VAR_WORKER_CLIENT_ID = "WORKER_CLIENT_ID";
    private static final String ENV_VAR_APP_TYPE = "CONFIG_APP_TYPE";

    /**
     * Built once from environment variables; an unset variable leaves that field null.
     */
    private final AppState workerState = new AppState(
            System.getenv(ENV_VAR_WORKER_INSTANCE_ID),
            System.getenv(ENV_VAR_WORKER_CLUSTER_NODE),
            System.getenv(ENV_VAR_WORKER_GROUP_ID),
            System.getenv(ENV_VAR_WORKER_GAVP),
            System.getenv(ENV_VAR_WORKER_CLIENT_ID),
            System.getenv(ENV_VAR_APP_TYPE)
    );

    AppStateService() {
    }

    public ReadOnlyAppState getAppState() {
        return workerState;
    }

    /**
     * Detects that worker received a command to stop.
     */
    public boolean isDeathPillReceived() {
        return AppStatus.GET_DEATH_PILL == workerState.getStatus();
    }

    /**
     * Sets that worker received a command to stop (changes worker state).
     */
    public boolean putDeathPill() {
        logger.info("Worker get death-pill.");
        return changeStatus(AppStatus.GET_DEATH_PILL);
    }

    /**
     * Detects that worker is ready to complete processing.
     */
    public boolean isDeathPillApplied() {
        return AppStatus.READY_TO_DIE == workerState.getStatus();
    }

    /**
     * Sets that worker is ready to complete processing.
     */
    public boolean applyDeathPill() {
        // Only allowed from GET_DEATH_PILL, so a pill must be put before it can be applied.
        return changeStatus(AppStatus.READY_TO_DIE);
    }

    /**
     * Detects that the worker has the status 'soft memory threshold exceed'.
     */
    public boolean isSoftMemoryThresholdExceed() {
        return AppStatus.SOFT_MEMORY_LIMIT_EXCEED == workerState.getStatus();
    }

    /**
     * Applies the status 'soft memory threshold exceed'.
     */
    public boolean applySoftMemoryThresholdExceed() {
        return changeStatus(AppStatus.SOFT_MEMORY_LIMIT_EXCEED);
    }

    /**
     * Applies the status 'task processing time exceed'.
     */
    public boolean applyTaskProcessingTimeLimitExceededEmergencyStop() {
        return changeStatus(AppStatus.EXECUTION_TIME_LIMIT_EMERGENCY_STOP);
    }

    /**
     * Notifies that thread with provided id is considered as actual. Should be invoked for new threads.
     * @param threadId Thread identifier.
     */
    public void markThreadAsActive(Long threadId) {
        logger.debug("Thread '{}' is marked as active.", threadId);
        // The empty task id still counts the thread toward busy.
        workerState.markThreadAsActive(threadId, "");
    }

    /**
     * Same effect on busy as markThreadAsActive, but records the task id.
     */
    public void registryTask(Long threadId, String taskUuid) {
        logger.debug("Thread '{}' get task '{}' to process.", threadId, taskUuid);
        workerState.markThreadAsActive(threadId, taskUuid);
    }

    /**
     * Releases thread i.e. marks it to be inactual. Should be invoked when thread is complete or failed.
     * @param threadId Thread identifier.
     */
    public void releaseThread(Long threadId) {
        logger.debug("Thread '{}' released.", threadId);
        workerState.releaseThread(threadId);
    }

    public boolean isAppBusy() {
        return workerState.isAppBusy();
    }

    public void addProcessingTime(long taskProcessTime) {
        workerState.increaseProcessTime(taskProcessTime);
    }

    /**
     * Check and swap are separate steps: if another thread changes the status in between,
     * compareAndSet fails and this returns false instead of applying a stale transition.
     */
    private boolean changeStatus(AppStatus newStatus) {
        AppStatus currentStatus = workerState.getStatus();
        if (isAppStatusCouldBeChanged(currentStatus, newStatus)) {
            logger.info("Worker changed status to '{}'.", newStatus);
            return workerState.compareAndSetStatus(currentStatus, newStatus);
        } else {
            logger.warn("Worker can't change status from '{}' to '{}'.", currentStatus, newStatus);
        }
        return false;
    }

    /**
     * Allowed moves: IN_PROGRESS to GET_DEATH_PILL, SOFT_MEMORY_LIMIT_EXCEED or
     * EXECUTION_TIME_LIMIT_EMERGENCY_STOP; GET_DEATH_PILL to READY_TO_DIE. The other three are
     * final, and no status moves to itself.
     */
    private boolean isAppStatusCouldBeChanged(AppStatus currentStatus, AppStatus newStatus) {
         if (currentStatus == AppStatus.IN_PROGRESS) {
             return newStatus == AppStatus.GET_DEATH_PILL
                     || newStatus == AppStatus.SOFT_MEMORY_LIMIT_EXCEED
                     || newStatus == AppStatus.EXECUTION_TIME_LIMIT_EMERGENCY_STOP;
         } else if (currentStatus == AppStatus.GET_DEATH_PILL) {
             return newStatus == AppStatus.READY_TO_DIE;
         } else {
            // Other statuses don't allow a change.
             return false;
         }
    }


}
