/*
 * Checks ZooKeeperPathService on a directly built instance, without any server. Paths produced by
 * its getters are fed back into its predicates and parsers. The expected strings fix the layout
 * under /control-tower for bot sources and active instances, and under /tasks for task control.
 */
package com.dorsadex.spa.core.execution;

import com.dorsadex.spa.core.execution.common.ZooKeeperPathService;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class ZooKeeperPathServiceTest {

    private final ZooKeeperPathService paths = new ZooKeeperPathService();

    @Test
    void botSourceAndBpInstancePathsAreParsed() {
        String taskNode = paths.getTaskStateNode("source-1", "task-1");

        assertThat(taskNode).isEqualTo("/control-tower/bot-source/source-1/state/tasks-in-progress/task-1");
        assertThat(paths.isTaskNode(taskNode)).isTrue();
        assertThat(paths.isConfigNode(paths.getBotSourceConcurrencyLimitNode("source-1"))).isTrue();
        assertThat(paths.parseBotSourceId(taskNode)).isEqualTo("source-1");
        assertThat(paths.getEndingIdFromNodePath(taskNode)).isEqualTo("task-1");
        assertThat(paths.getBpInstanceUuid(paths.getBpInstanceExecutionNode("bp-1"))).isEqualTo("bp-1");
        assertThat(paths.getRootBpInstanceStatusNodePath()).isEqualTo("/control-tower/execution/active-instances");
        // The chunked control id "3:control-1" is split at its colon into a path level and the id,
        // giving /tasks/bp-1/3/control-1.
        assertThat(paths.getTaskControlNode("bp-1", "3:control-1")).isEqualTo("/tasks/bp-1/3/control-1");
    }

    @Test
    void connectorPathsAreTold() {
        String stateNode = paths.getConnectorPipelineStateNode("c-1", "p-1");

        assertThat(paths.isConnectorRootNode(paths.getConnectorRootNode("c-1"))).isTrue();
        // The pipelines node under a connector does not count as a connector root.
        assertThat(paths.isConnectorRootNode(paths.getConnectorPipelinesNode("c-1"))).isFalse();
        assertThat(paths.isConnectorPipelineRootNode(paths.getConnectorPipelineNode("c-1", "p-1"))).isTrue();
        // A pipeline's state node counts as both a param node and a state node, and both the
        // connector id and the pipeline id can be parsed back from it.
        assertThat(paths.isExternalPipelineParamNode(stateNode)).isTrue();
        assertThat(paths.isExternalPipelineStateNode(stateNode)).isTrue();
        assertThat(paths.getConnectorId(stateNode)).isEqualTo("c-1");
        assertThat(paths.getPipelineId(stateNode)).isEqualTo("p-1");
        // The completed-instances node built for a pipeline is recognised by its own predicate.
        assertThat(paths.isExternalPipelineCompletedBpInstancesNode(paths.getConnectorPipelineCompletedBpInstancesNode("c-1", "p-1"))).isTrue();
    }
}
