/*
 * Spring condition that enables annotated beans only when the environment property reads as
 * Boolean true.
 */
package com.dorsadex.spa.core.execution.metrics.activation;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * Metrics services are created only when the setting 'bep.metrics.enabled' is true.
 */
public class MetricsServiceActivationCondition implements Condition {

    public static final String METRICS_ENABLED_PROPERTY = "bep.metrics.enabled";

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        // A missing property falls back to false, so metrics stay off unless explicitly enabled.
        return context.getEnvironment().getProperty(METRICS_ENABLED_PROPERTY, Boolean.class, false);
    }
}
