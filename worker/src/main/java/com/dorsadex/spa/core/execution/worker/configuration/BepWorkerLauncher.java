/*
 * Starts the worker's message processing and then, if they were injected, the death pill listener
 * and the shared counter, in that fixed order. Construction only stores the collaborators; nothing
 * runs until launchBepComponents is called.
 */
package com.dorsadex.spa.core.execution.worker.configuration;

import com.dorsadex.spa.core.execution.control.deathpill.DeathPillCountListener;
import com.dorsadex.spa.core.execution.worker.router.BaseMessageProcessor;

import org.apache.curator.framework.recipes.shared.SharedCount;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Launches bep worker components
 */
@Component
@Profile("execution-worker")
public class BepWorkerLauncher {

    private static final Logger logger = LoggerFactory.getLogger(BepWorkerLauncher.class);

    private BaseMessageProcessor baseMessageProcessor;

    private DeathPillCountListener deathPillCountListener;

    private SharedCount sharedCount;

    /**
     * The listener and the counter are optional injections, so either field may be null;
     * launchBepComponents checks both before using them.
     */
    public BepWorkerLauncher(@Autowired BaseMessageProcessor baseMessageProcessor,
                             @Autowired(required = false) DeathPillCountListener deathPillCountListener,
                             @Autowired(required = false) SharedCount sharedCount) {
        this.baseMessageProcessor = baseMessageProcessor;
        this.deathPillCountListener = deathPillCountListener;
        this.sharedCount = sharedCount;
    }

    public void launchBepComponents() {
        logger.info("Start bep components");

        baseMessageProcessor.init();

        if (deathPillCountListener != null) {
            deathPillCountListener.init();
        }

        if (sharedCount != null) {
            logger.info("Start death pill counter");
            try {
                sharedCount.start();
            } catch (Exception e) {
                // A counter that fails to start aborts launching with a
                // BeanInitializationException. By then the message processor and the listener have
                // already been initialized.
                throw new BeanInitializationException("Death pill shared count can't be initialized", e);
            }
        }
    }
}
