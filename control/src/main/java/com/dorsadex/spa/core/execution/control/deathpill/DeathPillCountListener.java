/*
 * Subscribes a worker to changes of a counter shared through Curator and passes every new value to
 * DeathPillProcessor on a dedicated single thread. The constructor only builds the executor, so
 * init() has to be called before any change is delivered. Once AppStateService reports a pill
 * received or applied, the next notification unsubscribes instead of processing. tearDown detaches
 * the listener and stops the thread when the bean is destroyed.
 */
package com.dorsadex.spa.core.execution.control.deathpill;

import com.dorsadex.spa.core.execution.control.configuration.DeathPillEnabled;
import com.dorsadex.spa.core.execution.control.state.AppStateService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PreDestroy;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.shared.SharedCount;
import org.apache.curator.framework.recipes.shared.SharedCountListener;
import org.apache.curator.framework.recipes.shared.SharedCountReader;
import org.apache.curator.framework.state.ConnectionState;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("execution-worker")
@Conditional(DeathPillEnabled.class)
public class DeathPillCountListener implements SharedCountListener {
    private static final Logger logger = LoggerFactory.getLogger(DeathPillCountListener.class);

    private final SharedCount baseSharedCount;
    private final AppStateService workerStateService;
    private final DeathPillProcessor deathPillProcessor;
    /**
     * Runs the change notifications one at a time on a thread of its own.
     */
    private final ExecutorService deathPillListenerExecutor;

    @Autowired
    public DeathPillCountListener(SharedCount baseSharedCount,
                                  DeathPillProcessor deathPillProcessor,
                                  AppStateService workerStateService) {
        this.baseSharedCount = baseSharedCount;
        this.deathPillProcessor = deathPillProcessor;
        this.workerStateService = workerStateService;
        // The naming pattern has no placeholder, so the thread carries exactly this name.
        this.deathPillListenerExecutor = Executors.newSingleThreadExecutor(new BasicThreadFactory.Builder()
                .namingPattern("Death Pill Listener")
                .build());
    }

    public void init() {
        baseSharedCount.addListener(this, deathPillListenerExecutor);
    }

    @PreDestroy
    public void tearDown() {
        baseSharedCount.removeListener(this);
        // The listener is removed first so Curator stops handing tasks to the executor before
        // shutdownNow interrupts any running one.
        deathPillListenerExecutor.shutdownNow();
    }


    @Override
    public void countHasChanged(SharedCountReader sharedCountReader, int newCount) throws Exception {
        // The change that arrives after a pill is held is dropped, and from then on the listener
        // is detached.
        if (workerStateService.isDeathPillReceived() || workerStateService.isDeathPillApplied()) {
            baseSharedCount.removeListener(this);
            logger.info("Death-pill listener is unsubscribed.");
            return;
        }
        deathPillProcessor.processOnListener(newCount);
    }

    @Override
    public void stateChanged(CuratorFramework curatorFramework, ConnectionState connectionState) {
        //do nothing
    }


}
