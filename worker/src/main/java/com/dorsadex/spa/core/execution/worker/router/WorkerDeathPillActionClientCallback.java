/*
 * Worker-side death pill handler: both the retrieval and the application of a death pill make
 * TaskInputService stop listening to the worker queue.
 */
package com.dorsadex.spa.core.execution.worker.router;

import com.dorsadex.spa.core.execution.control.configuration.DeathPillEnabled;
import com.dorsadex.spa.core.execution.control.deathpill.DeathPillActionClientCallback;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Registered only under the execution-worker profile and when the DeathPillEnabled condition
 * matches.
 */
@Service
@Profile("execution-worker")
@Conditional(DeathPillEnabled.class)
public class WorkerDeathPillActionClientCallback implements DeathPillActionClientCallback {

    @Autowired
    private TaskInputService taskInputService;

    @Override
    public void onDeathPillRetrieved() {
        taskInputService.stopListenWorkerQueue();
    }

    /**
     * Repeats the retrieval step's call, so the queue listener is also stopped if only this step
     * is reached.
     */
    @Override
    public void onDeathPillApplied() {
        taskInputService.stopListenWorkerQueue();
    }

}
