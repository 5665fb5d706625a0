/*
 * Exercises the ZooKeeper-backed external connector service and its two cache listeners, with
 * beans injected from the Spring context and the server supplied by the base class. Each test
 * object uses a random connector id so its nodes stay apart from other tests' nodes. The service
 * tests write registrations, state and config changes and then read them back. The listener tests
 * add a callback that pushes strings into a blocking queue, start the cache, make changes through
 * the service, and poll the queue with a 10-second limit, because cache events arrive on another
 * thread.
 */
package com.dorsadex.spa.core.execution;

import com.dorsadex.spa.core.execution.common.ZooKeeperPathService;
import com.dorsadex.spa.core.execution.connectors.api.ExternalConnectorConfig;
import com.dorsadex.spa.core.execution.connectors.api.ExternalConnectorPipeline;
import com.dorsadex.spa.core.execution.connectors.api.ExternalConnectorPipelineListener;
import com.dorsadex.spa.core.execution.connectors.api.ExternalConnectorPipelineStatus;
import com.dorsadex.spa.core.execution.connectors.impl.ExternalConnectorPipelinesZKNodeCachedListener;
import com.dorsadex.spa.core.execution.connectors.impl.ExternalConnectorsConfigZKNodeCachedListener;
import com.dorsadex.spa.core.execution.connectors.impl.ZookeeperExternalConnectorConfigService;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.awaitility.Awaitility.await;

/**
 * External connectors and their pipelines as ZooKeeperConfig's beans keep them, against an in-process ZooKeeper.
 */
class ExternalConnectorsTest extends ZooKeeperTestServer {

    @Autowired
    ZookeeperExternalConnectorConfigService service;
    @Autowired
    ExternalConnectorsConfigZKNodeCachedListener connectorsListener;
    @Autowired
    CuratorFramework curator;
    @Autowired
    ZooKeeperPathService pathService;

    /**
     * Random per test object, so connectors written to the shared server by other tests or earlier
     * runs cannot collide with this one.
     */
    private final String connectorId = "connector-" + UUID.randomUUID();

    /**
     * Builds an active pipeline with a fixed name, bp id and pipeline config. The bp instance
     * config is set separately from the constructor. Two calls with the same uuid must give
     * pipelines that compare equal, which the listener test relies on.
     */
    private static ExternalConnectorPipeline pipeline(String uuid) {
        ExternalConnectorPipeline pipeline = new ExternalConnectorPipeline("mail-reader", uuid,
                ExternalConnectorPipelineStatus.ACTIVE, "bp-1", "{\"folder\":\"in\"}");
        pipeline.setBpInstanceConfig("{\"x\":1}");
        return pipeline;
    }

    @Test
    void connectorWithPipelinesIsRegisteredChangedAndRead() {
        // A connector must exist before any pipeline can be registered under it, as the next test
        // shows.
        service.registerActiveConnector(connectorId, "com.acme:connector:1.0", "-Xmx1g");
        service.registerConnectorPipeline(connectorId, pipeline("p-1"));
        service.registerConnectorPipeline(connectorId, pipeline("p-2"));

        // These changes are made after registration, so the reads below must see the changed state
        // and config rather than the registered values.
        service.changePipelineState(connectorId, "p-1", ExternalConnectorPipelineStatus.STOPPED);
        service.changePipelineConfig(connectorId, "p-2", "{\"folder\":\"out\"}");

        // The connector config read back carries the artifact values it was registered with and
        // both pipelines.
        ExternalConnectorConfig config = service.readConnectorConfig(connectorId).orElseThrow();
        assertThat(config.getExternalConnectorArtifactGavp()).isEqualTo("com.acme:connector:1.0");
        assertThat(config.getExternalConnectorArtifactLaunchConfig()).isEqualTo("-Xmx1g");
        ExternalConnectorPipeline first = service.readPipelineConfig(connectorId, "p-1").orElseThrow();
        assertThat(first.getPipelineStatus()).isEqualTo(ExternalConnectorPipelineStatus.STOPPED);
        assertThat(first.getBpInstanceConfig()).isEqualTo("{\"x\":1}");
        assertThat(service.readPipelineConfig(connectorId, "p-2").orElseThrow().getPipelineConfig()).isEqualTo("{\"folder\":\"out\"}");
        assertThat(config.getExternalConnectorPipelines()).hasSize(2);
        // The full list may also hold connectors left by other tests, so only containment is
        // checked.
        assertThat(service.readAllConnectorsConfig()).contains(config);

        service.unregisterPipeline(connectorId, "p-1");
        // After p-1 is unregistered, only p-2 remains in the connector's pipeline list.
        assertThat(service.readConnectorPipelinesConfig(connectorId)).extracting(ExternalConnectorPipeline::getPipelineUuid)
                .containsExactly("p-2");
        service.unregisterConnector(connectorId);
        assertThat(service.readConnectorConfig(connectorId)).isEmpty();
    }

    @Test
    void secondRegistrationAndPipelineWithoutConnectorAreRefused() {
        // The failure is expected as an IllegalStateException whose root cause carries the message
        // checked here.
        assertThatThrownBy(() -> service.registerConnectorPipeline(connectorId, pipeline("p-1")))
                .isInstanceOf(IllegalStateException.class)
                .hasRootCauseMessage("Connector with this UUID is absent, connector should be created before creating it's pipeline!");
        service.registerActiveConnector(connectorId, "com.acme:connector:1.0", null);
        // A second registration under the same id is refused even with a different artifact.
        assertThatThrownBy(() -> service.registerActiveConnector(connectorId, "com.acme:connector:2.0", null))
                .isInstanceOf(IllegalStateException.class)
                .hasRootCauseMessage("Connector with this UUID already created!");
        // The first registration stays in place, and its null launch config reads back as null.
        assertThat(service.readConnectorConfig(connectorId).orElseThrow().getExternalConnectorArtifactLaunchConfig()).isNull();
    }

    @Test
    void completedBpInstancesOfAPipelineAreCreatedUpdatedReadAndDeleted() {
        service.registerActiveConnector(connectorId, "com.acme:connector:1.0", null);
        service.registerConnectorPipeline(connectorId, pipeline("p-1"));
        // Before any create, the completed-instances node reads as an empty Optional.
        assertThat(service.getPipelineCompletedBpInstancesNode(connectorId, "p-1")).isEmpty();

        service.createPipelineCompletedBpInstancesNode(connectorId, "p-1", "bp-1");
        // A second create on a node that already exists is expected to keep the first value, so
        // "ignored" never appears. Only update replaces the stored value.
        service.createPipelineCompletedBpInstancesNode(connectorId, "p-1", "ignored");
        assertThat(service.getPipelineCompletedBpInstancesNode(connectorId, "p-1")).contains("bp-1");
        service.updatePipelineCompletedBpInstancesNode(connectorId, "p-1", "bp-1,bp-2");
        assertThat(service.getPipelineCompletedBpInstancesNode(connectorId, "p-1")).contains("bp-1,bp-2");

        service.deletePipelineCompletedBpInstancesNode(connectorId, "p-1");
        // After the delete, the node reads as empty again, the same as before it was created.
        assertThat(service.getPipelineCompletedBpInstancesNode(connectorId, "p-1")).isEmpty();
    }

    @Test
    void connectorsListenerReadsTheCacheAndHearsPipelineStateChanges() throws Exception {
        BlockingQueue<String> heard = new LinkedBlockingQueue<>();
        // The callback gets the connector id, the pipeline and the new status, and records them as
        // one string.
        connectorsListener.addClientListener((connector, pipeline, status) ->
                heard.add(connector + " " + pipeline.getPipelineUuid() + " " + status));
        // The client listener is added and the cache started before any write, so the
        // registrations below reach a running cache.
        connectorsListener.start();
        service.registerActiveConnector(connectorId, "com.acme:connector:1.0", "-Xmx1g");
        service.registerConnectorPipeline(connectorId, pipeline("p-1"));

        // The cache fills in the background, so the test waits up to 10 s for the pipeline to
        // appear before reading from it.
        await().atMost(10, TimeUnit.SECONDS).until(() -> connectorsListener.getPipeline(connectorId, "p-1").isPresent());
        assertThat(connectorsListener.getValue(connectorId).getExternalConnectorPipelines()).containsExactly(pipeline("p-1"));
        assertThat(connectorsListener.getFullCacheRepresentation()).containsKey(connectorId);
        // An unknown connector reads as null here, not as an empty Optional.
        assertThat(connectorsListener.getValue("missing")).isNull();

        service.changePipelineState(connectorId, "p-1", ExternalConnectorPipelineStatus.COMPLETED);
        // poll returns null if nothing is heard within 10 s, which then fails the equality check.
        assertThat(heard.poll(10, TimeUnit.SECONDS)).isEqualTo(connectorId + " p-1 COMPLETED");
    }

    @Test
    void pipelinesListenerHearsCreatedStateConfigAndRemovedEvents() throws Exception {
        service.registerActiveConnector(connectorId, "com.acme:connector:1.0", null);
        // This per-connector listener is built by hand rather than injected, so the test starts it
        // and closes it in finally.
        ExternalConnectorPipelinesZKNodeCachedListener pipelinesListener =
                new ExternalConnectorPipelinesZKNodeCachedListener(pathService, curator, connectorId);
        BlockingQueue<String> heard = new LinkedBlockingQueue<>();
        pipelinesListener.addClientListener(new ExternalConnectorPipelineListener() {
            @Override
            public void pipelineCreated(ExternalConnectorPipeline pipeline) {
                heard.add("created " + pipeline.getPipelineUuid());
            }

            @Override
            public void pipelineStateChanged(String pipelineUuid, ExternalConnectorPipelineStatus status) {
                heard.add("state " + pipelineUuid + " " + status);
            }

            @Override
            public void pipelineConfigChanged(String pipelineUuid, String pipelineConfig) {
                heard.add("config " + pipelineUuid + " " + pipelineConfig);
            }

            @Override
            public void pipelineRemoved(String pipelineUuid) {
                heard.add("removed " + pipelineUuid);
            }
        });
        pipelinesListener.start();
        try {
            service.registerConnectorPipeline(connectorId, pipeline("p-1"));
            assertThat(heard.poll(10, TimeUnit.SECONDS)).isEqualTo("created p-1");
            service.changePipelineState(connectorId, "p-1", ExternalConnectorPipelineStatus.STOPPED);
            // each created node of the pipeline that finds the others already cached tells its creation again
            String next = heard.poll(10, TimeUnit.SECONDS);
            while ("created p-1".equals(next)) {
                next = heard.poll(10, TimeUnit.SECONDS);
            }
            assertThat(next).isEqualTo("state p-1 STOPPED");
            service.changePipelineConfig(connectorId, "p-1", "{}");
            assertThat(heard.poll(10, TimeUnit.SECONDS)).isEqualTo("config p-1 {}");
            // The cache is keyed by pipeline uuid and holds only p-1 for this connector.
            assertThat(pipelinesListener.getFullCacheRepresentation()).containsOnlyKeys("p-1");
            service.unregisterPipeline(connectorId, "p-1");
            assertThat(heard.poll(10, TimeUnit.SECONDS)).isEqualTo("removed p-1");
            // After the removal event, the cache no longer returns p-1 and gives null.
            assertThat(pipelinesListener.getValue("p-1")).isNull();
        } finally {
            pipelinesListener.close();
        }
    }
}
