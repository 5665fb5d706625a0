/*
 * Immutable record of one logged event, tied to a step execution id and an input task id, that can
 * only be assembled through the nested builder. The builder takes the two ids when it is created,
 * and they cannot change after that. The other fields are set by chained with-calls, and then
 * build copies them into a new EventLog. Fields that are never set stay null, and the creation
 * time stays zero.
 */
package com.dorsadex.spa.jnative.worker.core.api;

import org.apache.commons.lang3.StringUtils;

public class EventLog {
    /**
     * Width limit passed to StringUtils.abbreviate: a longer description is cut so that the
     * result, ellipsis included, is at most this many characters.
     */
    private static final int DESCRIPTION_MAX_LENGTH = 1000;

    private final String name;
    private final String description;
    /**
     * Unlike description, this is kept exactly as given, with no length limit.
     */
    private final String fullDescription;
    private final String levelType;
    private final long creationTime;
    private final long inputTaskId;
    private final long stepExecutionId;

    /**
     * Private, so instances come only from EventLogBuilder.build, which copies the builder's
     * current values into each new object.
     */
    private EventLog(EventLogBuilder builder) {
        this.name = builder.name;
        this.description = builder.description;
        this.fullDescription = builder.fullDescription;
        this.levelType = builder.levelType;
        this.creationTime = builder.creationTime;
        this.inputTaskId = builder.inputTaskId;
        this.stepExecutionId = builder.stepExecutionId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getFullDescription() {
        return fullDescription;
    }

    public String getLevelType() {
        return levelType;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public long getInputTaskId() {
        return inputTaskId;
    }

    public long getStepExecutionId() {
        return stepExecutionId;
    }

    public static final class EventLogBuilder{
        private String name;
        private String description;
        private String fullDescription;
        private String levelType;
        private long creationTime;
        /**
         * Final: both ids are fixed by create and no later builder call can change them.
         */
        private final long inputTaskId;
        private final long stepExecutionId;

        private EventLogBuilder(long stepExecutionId, long inputTaskId){
            this.stepExecutionId = stepExecutionId;
            this.inputTaskId = inputTaskId;
        }

        public static EventLogBuilder create(long stepExecutionId, long inputTaskId){
            return new EventLogBuilder(stepExecutionId, inputTaskId);
        }

        public EventLogBuilder withName(String name) {
            this.name = name;
            return this;
        }

        // Description is trimmed to DESCRIPTION_MAX_LENGTH characters
        public EventLogBuilder withDescription(String description) {
            // A null stays null and a text of up to 1000 characters is kept unchanged. Example: a
            // 1500-character text keeps its first 997 characters followed by "...", giving exactly
            // 1000.
            this.description = StringUtils.abbreviate(description, DESCRIPTION_MAX_LENGTH);
            return this;
        }

        public EventLogBuilder withFullDescription(String fullDescription) {
            this.fullDescription = fullDescription;
            return this;
        }

        public EventLogBuilder withLevelType(String levelType) {
            this.levelType = levelType;
            return this;
        }

        public EventLogBuilder withCreationTime(long creationTime) {
            this.creationTime = creationTime;
            return this;
        }

        /**
         * The builder can be reused: calling build again after more with-calls gives a second
         * EventLog, and earlier instances keep their values.
         */
        public EventLog build(){
            return new EventLog(this);
        }
    }
}
