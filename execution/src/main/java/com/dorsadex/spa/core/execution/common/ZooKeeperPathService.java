/*
 * Builds and parses the ZooKeeper node paths used by execution code, with no ZooKeeper calls and
 * no mutable state. Most paths sit under /control-tower: bot sources with config and in-progress
 * task nodes, active instance nodes, connectors with artifact, launch-config and pipeline nodes,
 * and connector queues. Task duplication control nodes under /tasks and task lock nodes are not
 * under that root. Getters join root templates and suffix constants; predicates sort event paths
 * by prefix, substring, suffix or regex; parsers cut ids out of paths by index arithmetic, so they
 * expect paths in exactly the shapes the getters build.
 */
package com.dorsadex.spa.core.execution.common;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class ZooKeeperPathService {

    /**
     * Separates the chunk id from the control id inside a task control id, for example "c7:42".
     */
    public static final String CHUNK_DELIMITER = ":";

    private static final String CONSTRAINTS_ROOT_NODE = "/control-tower";

    private static final String BOT_SOURCES_ROOT_NODE = CONSTRAINTS_ROOT_NODE + "/bot-source";
    /**
     * The ${...} placeholders are filled with String.replace, a literal substitution, so ids are
     * inserted as is.
     */
    private static final String BOT_SOURCE_ROOT_NODE_TEMPLATE = BOT_SOURCES_ROOT_NODE + "/${source_id}";
    private static final String BOT_SOURCE_CONCURRENCY_LIMIT_NODE = "/config/concurrency-limit";
    private static final String BOT_SOURCE_PRIORITY_NODE = "/config/priority";
    private static final String BOT_SOURCE_TASK_STATE_NODE = "/state/tasks-in-progress";
    /**
     * Trailing slash lets getBotSourceTaskLockNode append the task uuid directly.
     */
    private static final String BOT_SOURCE_TASK_LOCK_ROOT_NODE = "/processing/task-locks/";

    /**
     * The trailing slash lets getBpInstanceExecutionNode concatenate and getBpInstanceUuid strip
     * by length; getRootBpInstanceStatusNodePath removes it.
     */
    private static final String INSTANCE_STATUS_ROOT_NODE = CONSTRAINTS_ROOT_NODE + "/execution/active-instances/";

    private static final String CONNECTORS_CONFIG_ROOT_NODE = CONSTRAINTS_ROOT_NODE + "/connectors";
    /**
     * [^/]+ is one path segment and matches() needs the whole string, so only the connector node
     * itself matches, never its children.
     */
    private static final Pattern CONNECTOR_CONFIG_ROOT_NODE_PATTERN = Pattern.compile(CONNECTORS_CONFIG_ROOT_NODE + "/[^/]+");
    private static final String CONNECTORS_CONFIG_ROOT_NODE_TEMPLATE = CONNECTORS_CONFIG_ROOT_NODE + "/${connector_id}";
    private static final String CONNECTOR_ARTIFACT_GAV_NODE = "/artifact";
    private static final String CONNECTOR_ARTIFACT_LAUNCH_CONFIG_NODE = "/launch-config";
    private static final String CONNECTOR_PIPELINES_CONFIG_ROOT_NODE = "/pipelines";
    // /control-tower/connectors/{connectorId}/pipelines/{pipelineUUID} is a pipeline config root node
    private static final Pattern CONNECTOR_PIPELINE_CONFIG_ROOT_NODE_PATTERN =
            Pattern.compile(CONNECTORS_CONFIG_ROOT_NODE + "/[^/]+" + CONNECTOR_PIPELINES_CONFIG_ROOT_NODE + "/[^/]+");
    private static final String CONNECTOR_PIPELINES_ROOT_NODE_TEMPLATE = CONNECTOR_PIPELINES_CONFIG_ROOT_NODE + "/${pipeline_uuid}";
    private static final String CONNECTOR_PIPELINE_PROCESSOR_ID_NODE = "/processor-id";
    private static final String CONNECTOR_PIPELINE_STATE_NODE = "/state";
    private static final String CONNECTOR_PIPELINE_COMPLETED_BP_INSTANCES_NODE = "/completed-instances";
    private static final String CONNECTOR_PIPELINE_BP_UUID_NODE = "/bp-uuid";
    private static final String CONNECTOR_PIPELINE_CONFIG_NODE = "/config";
    private static final String CONNECTOR_PIPELINE_BP_INSTANCE_CONFIG_NODE = "/bp-config";
    // /control-tower/connectors/{connectorId}/pipelines/{pipelineUUID}/{param} is a pipeline param node
    private static final Pattern CONNECTOR_PIPELINE_CONFIG_NODE_PATTERN =
            Pattern.compile(CONNECTORS_CONFIG_ROOT_NODE + "/[^/]+" + CONNECTOR_PIPELINES_CONFIG_ROOT_NODE + "(/[^/]+){2}");

    private static final String CONNECTORS_QUEUES_ROOT_NODE = CONSTRAINTS_ROOT_NODE + "/connector-queues";

    // Task duplication control
    private static final String TASK_DUPLICATION_CONTROL_ROOT_NODE = "/tasks";
    /**
     * Templates filled with String.format, unlike the ${...} templates above.
     */
    private static final String TASK_DUPLICATION_CONTROL_BP_NODE_TEMPLATE = "/tasks/%s";
    private static final String TASK_DUPLICATION_CONTROL_NODE_TEMPLATE = "/tasks/%s/%s/%s";
    private static final String TASK_DUPLICATION_CONTROL_NODE_LOCK_TEMPLATE = "/tasks/%s/%s/%s/lock";

    public String getTaskDuplicationControlRootNode() {
        return TASK_DUPLICATION_CONTROL_ROOT_NODE;
    }

    public String getTaskControlBpNode(final String bpInstanceUuid) {
        return String.format(TASK_DUPLICATION_CONTROL_BP_NODE_TEMPLATE, bpInstanceUuid);
    }

    /**
     * Splits "c7:42" into chunk "c7" and control id "42", giving "/tasks/bp1/c7/42" for bp
     * instance "bp1". An id without ":" throws ArrayIndexOutOfBoundsException; parts after the
     * second are dropped.
     */
    public String getTaskControlNode(final String bpInstanceUuid, String taskControlId) {
        final String[] chunkAndControlId = taskControlId.split(CHUNK_DELIMITER);
        return String.format(TASK_DUPLICATION_CONTROL_NODE_TEMPLATE, bpInstanceUuid, chunkAndControlId[0], chunkAndControlId[1]);
    }

    /**
     * Same split as getTaskControlNode, with "/lock" as a child of that task control node.
     */
    public String getTaskControlLockNode(final String bpInstanceUuid, String taskControlId) {
        final String[] chunkAndControlId = taskControlId.split(CHUNK_DELIMITER);
        return String.format(TASK_DUPLICATION_CONTROL_NODE_LOCK_TEMPLATE, bpInstanceUuid, chunkAndControlId[0], chunkAndControlId[1]);
    }

    public String getConnectorsConfigRootNode() {
        return CONNECTORS_CONFIG_ROOT_NODE;
    }

    public String getConnectorRootNode(String connectorId) {
        return CONNECTORS_CONFIG_ROOT_NODE_TEMPLATE.replace("${connector_id}", connectorId);
    }

    public String getConnectorArtifactGavNode(String connectorId) {
        return getConnectorRootNode(connectorId) + CONNECTOR_ARTIFACT_GAV_NODE;
    }

    public String getConnectorArtifactLaunchConfigNode(String connectorId) {
        return getConnectorRootNode(connectorId) + CONNECTOR_ARTIFACT_LAUNCH_CONFIG_NODE;
    }

    public String getConnectorPipelinesNode(String connectorId) {
        return getConnectorRootNode(connectorId) + CONNECTOR_PIPELINES_CONFIG_ROOT_NODE;
    }

    public String getConnectorPipelineNode(String connectorId, String pipelineUuid) {
        // Connector "c1" and pipeline "p1" give "/control-tower/connectors/c1/pipelines/p1"; the
        // per-pipeline getters below append their suffix to this.
        return String.format("%s%s", getConnectorRootNode(connectorId), CONNECTOR_PIPELINES_ROOT_NODE_TEMPLATE.replace("${pipeline_uuid}", pipelineUuid));
    }

    public String getConnectorPipelineProcessorIdNode(String connectorId, String pipelineUuid) {
        return getConnectorPipelineNode(connectorId, pipelineUuid) + CONNECTOR_PIPELINE_PROCESSOR_ID_NODE;
    }

    public String getConnectorPipelineStateNode(String connectorId, String pipelineUuid) {
        return getConnectorPipelineNode(connectorId, pipelineUuid) + CONNECTOR_PIPELINE_STATE_NODE;
    }

    public String getConnectorPipelineBpUuidNode(String connectorId, String pipelineUuid) {
        return getConnectorPipelineNode(connectorId, pipelineUuid) + CONNECTOR_PIPELINE_BP_UUID_NODE;
    }

    public String getConnectorPipelineConfigNode(String connectorId, String pipelineUuid) {
        return getConnectorPipelineNode(connectorId, pipelineUuid) + CONNECTOR_PIPELINE_CONFIG_NODE;
    }

    public String getConnectorPipelineBpInstanceConfigNode(String connectorId, String pipelineUuid) {
        return getConnectorPipelineNode(connectorId, pipelineUuid) + CONNECTOR_PIPELINE_BP_INSTANCE_CONFIG_NODE;
    }

    public String getConnectorPipelineCompletedBpInstancesNode(String connectorId, String pipelineUuid) {
        return getConnectorPipelineNode(connectorId, pipelineUuid) + CONNECTOR_PIPELINE_COMPLETED_BP_INSTANCES_NODE;
    }

    /**
     * A task node is one level below the bot source's tasks-in-progress node.
     */
    public String getTaskStateNode(String botSourceId, String taskTicketUuid) {
        return String.format("%s/%s", getBotSourceTasksNode(botSourceId), taskTicketUuid);
    }

    public String getBotSourceTasksNode(String botSourceId) {
        return getBotSourceRootNode(botSourceId) + BOT_SOURCE_TASK_STATE_NODE;
    }

    public String getBotSourceConcurrencyLimitNode(String botSourceId) {
        return getBotSourceRootNode(botSourceId) + BOT_SOURCE_CONCURRENCY_LIMIT_NODE;
    }

    public String getBotSourcePriorityNode(String botSourceId) {
        return getBotSourceRootNode(botSourceId) + BOT_SOURCE_PRIORITY_NODE;
    }

    public String getBotSourceRootNode(String botSourceId) {
        return BOT_SOURCE_ROOT_NODE_TEMPLATE.replace("${source_id}", botSourceId);
    }

    public String getConstraintsRootNode() {
        return CONSTRAINTS_ROOT_NODE;
    }

    public String getRootBotSourceConstraintsNodePath() {
        return BOT_SOURCES_ROOT_NODE;
    }

    public String getRootBpInstanceStatusNodePath() {
        // Drops the trailing slash, giving "/control-tower/execution/active-instances".
        return INSTANCE_STATUS_ROOT_NODE.substring(0, INSTANCE_STATUS_ROOT_NODE.length() - 1);
    }

    public boolean isNodeRelatedToBotSources(String nodePath) {
        // StringUtils.startsWith returns false for a null path instead of throwing.
        return StringUtils.startsWith(nodePath, getRootBotSourceConstraintsNodePath());
    }

    public boolean isTaskNode(String nodePath) {
        // Substring test, so any node at or below a tasks-in-progress node counts.
        return nodePath.contains(BOT_SOURCE_TASK_STATE_NODE);
    }

    public boolean isConfigNode(String nodePath) {
        // Only the concurrency-limit node counts as config here; the priority node does not.
        return nodePath.contains(BOT_SOURCE_CONCURRENCY_LIMIT_NODE);
    }

    public boolean isConnectorPipelineRootNode(String path) {
        // The contains check is a cheap filter before the regex, which requires exactly
        // connectors/{id}/pipelines/{uuid} and nothing deeper.
        return path.contains(CONNECTOR_PIPELINES_CONFIG_ROOT_NODE) && CONNECTOR_PIPELINE_CONFIG_ROOT_NODE_PATTERN.matcher(path).matches();
    }

    public boolean isConnectorRootNode(String path) {
        return CONNECTOR_CONFIG_ROOT_NODE_PATTERN.matcher(path).matches();
    }

    public String parseBotSourceId(String nodePath) {
        final String rootNode = BOT_SOURCES_ROOT_NODE + "/";
        int botSourceEndPosition = nodePath.indexOf('/', rootNode.length());
        // "/control-tower/bot-source/s1/config/priority" gives "s1": the id runs from just after
        // the root slash to the next slash. A path ending at the id has no further slash, indexOf
        // returns -1 and substring throws.
        return nodePath.substring(rootNode.length(), botSourceEndPosition);
    }

    public String getBpInstanceExecutionNode(String instanceUuid) {
        return INSTANCE_STATUS_ROOT_NODE + instanceUuid;
    }

    public String getBotSourceTaskLockNode(final String taskUuid) {
        return BOT_SOURCE_TASK_LOCK_ROOT_NODE + taskUuid;
    }

    public boolean isBpInstanceExecutionNode(String nodePath) {
        return nodePath.startsWith(INSTANCE_STATUS_ROOT_NODE);
    }

    public String getBpInstanceUuid(String instanceNodePath) {
        // Returns everything after the prefix, including any deeper segments.
        return instanceNodePath.substring(INSTANCE_STATUS_ROOT_NODE.length());
    }

    public String getEndingIdFromNodePath(String nodePath) {
        // Last segment after the final slash, or the whole string when there is no slash.
        return nodePath.substring(nodePath.lastIndexOf('/') + 1);
    }

    public boolean isExternalPipelineParamNode(String nodePath) {
        // {2} means the pipeline uuid plus exactly one parameter segment, so deeper nodes do not
        // match.
        return CONNECTOR_PIPELINE_CONFIG_NODE_PATTERN.matcher(nodePath).matches();
    }

    public boolean isExternalPipelineProcessorIdNode(String nodePath) {
        // These suffix checks accept any path with that ending, whether or not it lies under a
        // pipeline.
        return nodePath.endsWith(CONNECTOR_PIPELINE_PROCESSOR_ID_NODE);
    }

    public boolean isExternalPipelineStateNode(String nodePath) {
        return nodePath.endsWith(CONNECTOR_PIPELINE_STATE_NODE);
    }

    public boolean isExternalPipelineBpUuidNode(String nodePath) {
        return nodePath.endsWith(CONNECTOR_PIPELINE_BP_UUID_NODE);
    }

    public boolean isExternalPipelineConfigNode(String nodePath) {
        return nodePath.endsWith(CONNECTOR_PIPELINE_CONFIG_NODE);
    }

    public boolean isExternalPipelineBpInstanceConfigNode(String nodePath) {
        return nodePath.endsWith(CONNECTOR_PIPELINE_BP_INSTANCE_CONFIG_NODE);
    }

    public boolean isExternalPipelineCompletedBpInstancesNode(String nodePath) {
        return nodePath.endsWith(CONNECTOR_PIPELINE_COMPLETED_BP_INSTANCES_NODE);
    }

    public String getConnectorId(String connectorParamNodePath) {
        // "/control-tower/connectors/c1/pipelines/p1/state" gives "c1": from after
        // "/control-tower/connectors/" up to the first "/pipelines". A path without "/pipelines"
        // gives -1 here and substring throws.
        int endOfId = connectorParamNodePath.indexOf(CONNECTOR_PIPELINES_CONFIG_ROOT_NODE);
        int startOfId = connectorParamNodePath.indexOf(CONNECTORS_CONFIG_ROOT_NODE) + CONNECTORS_CONFIG_ROOT_NODE.length() + 1;

        return connectorParamNodePath.substring(startOfId, endOfId);
    }

    public String getPipelineId(String connectorParamNodePath) {
        // The id ends at the last slash, so the path needs a parameter segment after the uuid:
        // ".../pipelines/p1/state" gives "p1". For a pipeline root path the end falls before the
        // start and substring throws.
        int endOfId = connectorParamNodePath.lastIndexOf('/');
        int startOfId = connectorParamNodePath.indexOf(CONNECTOR_PIPELINES_CONFIG_ROOT_NODE) + CONNECTOR_PIPELINES_CONFIG_ROOT_NODE.length() + 1;

        return connectorParamNodePath.substring(startOfId, endOfId);
    }

    public String getConnectorsQueuesRootNode() {
        return CONNECTORS_QUEUES_ROOT_NODE;
    }

    public String getConnectorQueueNode(String connectorId) {
        // One queue node per connector, directly under the queues root.
        return CONNECTORS_QUEUES_ROOT_NODE + "/" + connectorId;
    }
}
