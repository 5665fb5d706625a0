/*
 * Starts the worker's input components under the execution-worker profile. The task input service
 * always starts, and the death pill count listener and shared counter start only when those
 * optional beans exist. Constructing the bean starts nothing; that work happens only in
 * launchBepComponents.
 */
package com.dorsadex.spa.core.execution.worker.configuration;

import com.dorsadex.spa.core.execution.worker.control.deathpill.DeathPillCountListener;
import com.dorsadex.spa.core.execution.worker.router.TaskInputService;

import org.apache.curator.framework.recipes.shared.SharedCount;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("execution-worker")
public class BepWorkerLauncher {
    private static final Logger logger = LoggerFactory.getLogger(BepWorkerLauncher.class);
    private TaskInputService taskInputService;
    private DeathPillCountListener deathPillCountListener;
    private SharedCount sharedCount;

    /**
     * With required = false, null is injected when no such bean exists, and launchBepComponents
     * checks for that null.
     */
    public BepWorkerLauncher(
            @Autowired TaskInputService taskInputService,
            @Autowired(required = false) DeathPillCountListener deathPillCountListener,
            @Autowired(required = false) SharedCount sharedCount) {
        this.taskInputService = taskInputService;
        this.deathPillCountListener = deathPillCountListener;
        this.sharedCount = sharedCount;
    }

    public void launchBepComponents() {
        logger.info("Start bep components");
        taskInputService.init();
        if (deathPillCountListener != null) {
            deathPillCountListener.init();
        }
        if (sharedCount != null) {
            logger.info("Start death pill counter");
            try {
                sharedCount.start();
            } catch (Exception e) {
                // Curator's start declares a checked Exception, so it is wrapped in a runtime
                // exception for the caller; by this point the task input service and listener are
                // already initialised.
                throw new BeanInitializationException("Death pill shared count can't be initialized", e);
            }
        }
    }
}
