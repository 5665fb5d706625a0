/*
 * Spring condition that lets a bean register, as HeartbeatService does, only when ApplicationUtils
 * reports the death pill as activated; it ignores the context and metadata.
 */
package com.dorsadex.spa.core.execution.control.configuration;

import com.dorsadex.spa.core.execution.control.utils.ApplicationUtils;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class DeathPillEnabled implements Condition {
    @Override
    public boolean matches(ConditionContext conditionContext, AnnotatedTypeMetadata annotatedTypeMetadata) {
        return ApplicationUtils.isDeathPillActivated();
    }
}
