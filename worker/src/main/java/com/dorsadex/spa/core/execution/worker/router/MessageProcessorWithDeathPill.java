/*
 * Extends the base message processing only when the DeathPillEnabled condition matches: after each
 * message it runs the death-pill end-of-task hook. Any exception from the hook is wrapped in
 * UndeclaredThrowableException, because the overridden method declares no checked exceptions.
 */
package com.dorsadex.spa.core.execution.worker.router;

import com.dorsadex.spa.core.execution.control.configuration.DeathPillEnabled;
import com.dorsadex.spa.core.execution.control.deathpill.DeathPillProcessor;

import java.lang.reflect.UndeclaredThrowableException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile("execution-worker")
@Conditional(DeathPillEnabled.class)
public class MessageProcessorWithDeathPill extends BaseMessageProcessor {

    @Autowired
    private DeathPillProcessor deathPillProcessor;

    @Override
    protected void afterMessageProcess(Long threadId) {
        // The base behaviour runs first, so the hook runs only if it returns normally.
        super.afterMessageProcess(threadId);
        try {
            deathPillProcessor.processOnTaskEnd();
        } catch (Exception e) {
            throw new UndeclaredThrowableException(e);
        }
    }
}
