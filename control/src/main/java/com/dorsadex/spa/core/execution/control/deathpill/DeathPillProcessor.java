/*
 * Lets this worker take and then apply one unit of a death-pill counter shared through Curator.
 * processOnTaskEnd and processOnListener are the entry points, and both are synchronized on the
 * instance so they never interleave. Taking a unit means decrementing the counter with a
 * compare-and-set and recording it in AppStateService. Applying follows only while the app is not
 * busy; otherwise a later task-end call does it. Each successful step notifies the client callback
 * and starts the heartbeat service.
 */
package com.dorsadex.spa.core.execution.control.deathpill;

import com.google.common.collect.ImmutableMap;
import com.dorsadex.spa.core.execution.control.HeartbeatService;
import com.dorsadex.spa.core.execution.control.configuration.DeathPillEnabled;
import com.dorsadex.spa.core.execution.control.state.AppStateService;
import com.dorsadex.spa.core.execution.control.state.AppStatus;

import org.apache.curator.framework.recipes.shared.SharedCount;
import org.apache.curator.framework.recipes.shared.VersionedValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Profile;
import org.springframework.retry.policy.SimpleRetryPolicy;
import org.springframework.retry.support.RetryTemplate;
import org.springframework.stereotype.Service;

@Service
@Profile("execution-worker")
@Conditional(DeathPillEnabled.class)
public class DeathPillProcessor {
    private static final Logger logger = LoggerFactory.getLogger(DeathPillProcessor.class);

    /**
     * Maximum number of attempts for the decrement, the first included; it is reached only when
     * other writers keep changing the counter between the read and the set.
     */
    private static final int MAX_GET_DEATH_PILL_COUNTER = 1000;
    private final RetryTemplate getDeathPillCounterRetryTemplate = new RetryTemplate();

    @Autowired
    private AppStateService workerStateService;

    @Autowired
    private HeartbeatService heartbeatService;

    @Autowired
    private SharedCount baseSharedCount;

    @Autowired
    private DeathPillActionClientCallback deathPillActionClientCallback;

    public DeathPillProcessor() {
        // Only IllegalStateException, which a lost compare-and-set throws, is retried. Any other
        // exception fails at once, and after the last attempt the exception is rethrown to the
        // caller.
        SimpleRetryPolicy retryPolicy = new SimpleRetryPolicy(MAX_GET_DEATH_PILL_COUNTER, ImmutableMap.of(
                IllegalStateException.class, true, Exception.class, false
        ));
        getDeathPillCounterRetryTemplate.setRetryPolicy(retryPolicy);
    }

    public synchronized void processOnTaskEnd() throws Exception {
        logger.debug("Process death pill on task end.");
        // A pill that is held but not yet applied gets applied once the app is idle; with none
        // held, this worker may take one from the counter now.
        if (workerStateService.isDeathPillApplied()) {
            return;
        }
        if (workerStateService.isDeathPillReceived()) {
            if (!workerStateService.isAppBusy()) {
                applyDeathPill();
            }
            return;
        }
        if (tryToGetDeathPill() && !workerStateService.isAppBusy()) {
            applyDeathPill();
        }
    }

    synchronized void processOnListener(int newCount) throws Exception {
        logger.debug("Process death pill on listener. New counter: '{}'.", newCount);
        if (newCount <= 0) {
            return;
        }
        // A busy worker does not take a pill here; it can still take one through processOnTaskEnd.
        if (workerStateService.isDeathPillReceived() || workerStateService.isDeathPillApplied() || workerStateService.isAppBusy()) {
            return;
        }
        if (!tryToGetDeathPill()) {
            logger.debug("Could not take death-pill.");
            return;
        }

        // Busy is checked again after the remote decrement; if work started in the meantime, the
        // pill stays received until processOnTaskEnd applies it.
        if (!workerStateService.isAppBusy()) {
            applyDeathPill();
        }
    }


    private boolean tryToGetDeathPill() throws Exception {
        // only a worker in progress can take the pill: the counter is left for the others
        if (workerStateService.getAppState().getStatus() != AppStatus.IN_PROGRESS) {
            return false;
        }
        boolean deathPillCounterDecreased = tryToDecreaseDeathPillCounter();
        if (deathPillCounterDecreased) {
            return putDeathPill();
        }
        return false;
    }

    /**
     * Tries to decrease the shared death-pill counter by one, retrying when the counter
     * was changed concurrently.
     *
     * @return true if the counter was positive and has been decreased.
     */
    private boolean tryToDecreaseDeathPillCounter() throws Exception {
        // Example: reading 2 and setting 1 returns 2, so the result is true. If another worker set
        // 1 first, the set fails, and the retry reads 1 and sets 0. A read of 0 returns 0, which
        // gives false.
        int valueBeforeUpdate = getDeathPillCounterRetryTemplate.execute(context -> {
            VersionedValue<Integer> count = baseSharedCount.getVersionedValue();
            Integer value = count.getValue();
            if (value > 0) {
                if (baseSharedCount.trySetCount(count, value - 1)) {
                    logger.debug("Death-pill updated to '{}'.", value - 1);
                    return value;
                } else {
                    throw new IllegalStateException("Death-pill counter was changed.");
                }
            }
            logger.debug("Rechecked death-pill counter Value is 0.");
            return value;
        });
        return valueBeforeUpdate > 0;
    }

    private boolean putDeathPill() {
        // The callback and the heartbeat run only when AppStateService accepts the pill.
        if (workerStateService.putDeathPill()) {
            deathPillActionClientCallback.onDeathPillRetrieved();
            heartbeatService.start();
            return true;
        }
        return false;
    }

    private void applyDeathPill() {
        if (workerStateService.applyDeathPill()) {
            deathPillActionClientCallback.onDeathPillApplied();
            heartbeatService.start();
            logger.info("Death pill is applied!");
        }
    }

}
