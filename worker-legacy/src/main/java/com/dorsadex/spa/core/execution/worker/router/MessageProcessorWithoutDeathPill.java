/*
 * Message processor bean used when the DeathPillDisabled condition holds; it adds nothing to the
 * inherited BaseMessageProcessor behaviour.
 */
package com.dorsadex.spa.core.execution.worker.router;

import com.dorsadex.spa.core.execution.worker.configuration.DeathPillDisabled;

import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile({"execution-worker"})
@Conditional(DeathPillDisabled.class)
public class MessageProcessorWithoutDeathPill extends BaseMessageProcessor {
}
