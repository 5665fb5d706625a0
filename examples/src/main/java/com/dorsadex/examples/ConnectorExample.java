/*
 * Starts a non-web Spring context from the ZooKeeper configuration, then has the config service
 * write while the cached listener reads. The service registers a connector and its pipeline, and
 * the main thread polls the listener's cache until the pipeline shows up. A state change is then
 * written, and the listener's client callback passes the resulting event back through a queue. The
 * callback is added before the listener starts, and the exit code tells whether an event arrived
 * in time.
 */
package com.dorsadex.examples;

import com.dorsadex.spa.core.execution.config.ZooKeeperConfig;
import com.dorsadex.spa.core.execution.connectors.api.ExternalConnectorPipeline;
import com.dorsadex.spa.core.execution.connectors.api.ExternalConnectorPipelineStatus;
import com.dorsadex.spa.core.execution.connectors.impl.ExternalConnectorsConfigZKNodeCachedListener;
import com.dorsadex.spa.core.execution.connectors.impl.ZookeeperExternalConnectorConfigService;

import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Plays a server of the platform against ZooKeeper ('spring.cloud.zookeeper.connect-string', localhost:2181 by default):
 * registers a connector with a pipeline, prints what the cached listener reads back, stops the pipeline and prints
 * the event the listener hears, then unregisters the connector.
 */
public class ConnectorExample {

    public static void main(String[] args) throws InterruptedException {
        System.exit(run(args));
    }

    public static int run(String... args) throws InterruptedException {
        // Try-with-resources closes the context on every way out, including an interrupt thrown by
        // the sleeps or the poll below.
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(ZooKeeperConfig.class)
                .properties("spring.config.name=connector", "spring.main.banner-mode=off",
                        "spring.cloud.zookeeper.connect-string=localhost:2181")
                .web(WebApplicationType.NONE).run(args)) {
            ZookeeperExternalConnectorConfigService service = context.getBean(ZookeeperExternalConnectorConfigService.class);
            ExternalConnectorsConfigZKNodeCachedListener listener = context.getBean(ExternalConnectorsConfigZKNodeCachedListener.class);
            // The queue is unbounded, so add in the callback never fails, and the main thread can
            // wait on it with a timeout.
            BlockingQueue<String> events = new LinkedBlockingQueue<>();
            listener.addClientListener((connectorId, pipeline, status) ->
                    events.add("connector " + connectorId + " pipeline " + pipeline.getPipelineUuid() + " is now " + status));
            listener.start();

            // The random suffix keeps each run's connector apart from others in the same
            // ZooKeeper.
            String connectorId = "example-" + UUID.randomUUID();
            service.registerActiveConnector(connectorId, "com.dorsadex.spa:example-connector:1.0", null);
            service.registerConnectorPipeline(connectorId, new ExternalConnectorPipeline("mail-reader", "pipeline-1",
                    ExternalConnectorPipelineStatus.ACTIVE, "bp-1", "{\"folder\":\"inbox\"}"));
            // There is no timeout here: if the cache never shows the pipeline, this loop spins
            // every 50 ms forever.
            while (listener.getPipeline(connectorId, "pipeline-1").isEmpty()) {
                TimeUnit.MILLISECONDS.sleep(50);
            }
            System.out.println("READ " + listener.getValue(connectorId));

            service.changePipelineState(connectorId, "pipeline-1", ExternalConnectorPipelineStatus.STOPPED);
            // Returns null if no event comes within 10 seconds.
            String event = events.poll(10, TimeUnit.SECONDS);
            System.out.println("EVENT " + event);

            service.unregisterConnector(connectorId);
            System.out.println("UNREGISTERED " + connectorId);
            // Unregistering has already happened either way; only a missing event gives exit code
            // 1.
            return event != null ? 0 : 1;
        }
    }
}
