/*
 * Mutable holder for the context of one task input. The processor id is fixed at construction.
 * User, tenant, input task and step execution ids, the instance configuration and a free-form
 * legacy data map are filled in later through setters. Every field other than the processor stays
 * null until its setter is called.
 */
package com.dorsadex.spa.jnative.worker.core.api;

import com.dorsadex.spa.jnative.worker.core.api.context.InstanceConfiguration;

import java.util.Map;

import javax.annotation.Nullable;

public class TaskInputContext {
    /**
     * The only field fixed at construction, set from the single constructor argument; every other
     * field starts null.
     */
    private final String processor;
    private String username;
    private String tenantId;
    private Long inputTaskId;
    private Long stepExecutionId;
    private InstanceConfiguration instanceConfiguration;
    private Map<String, Object> legacyData;

    public TaskInputContext(String processor) {
        this.processor = processor;
    }

    /**
     * Task processor id
     *
     * @return {@link String}
     */
    public String getProcessor() {
        return processor;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public Long getInputTaskId() {
        return inputTaskId;
    }

    public void setInputTaskId(Long inputTaskId) {
        this.inputTaskId = inputTaskId;
    }

    public Long getStepExecutionId() {
        return stepExecutionId;
    }

    public void setStepExecutionId(Long runId) {
        this.stepExecutionId = runId;
    }

    /**
     * Null until setInstanceConfiguration is called, so callers must check it before use.
     */
    @Nullable
    public InstanceConfiguration getInstanceConfiguration() {
        return instanceConfiguration;
    }

    public void setInstanceConfiguration(InstanceConfiguration instanceConfiguration) {
        this.instanceConfiguration = instanceConfiguration;
    }

    public Map<String, Object> getLegacyData() {
        return legacyData;
    }

    public void setLegacyData(Map<String, Object> legacyData) {
        this.legacyData = legacyData;
    }
}
