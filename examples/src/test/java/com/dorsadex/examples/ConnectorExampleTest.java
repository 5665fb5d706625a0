/*
 * Runs the connector example against an in-process ZooKeeper test server and checks its exit code
 * and printed lines. The output must show the registered connector read back as active, a stop
 * event for its pipeline, and its unregistration.
 */
package com.dorsadex.examples;

import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

import static org.assertj.core.api.Assertions.assertThat;

@ExtendWith(OutputCaptureExtension.class)
class ConnectorExampleTest {

    @Test
    void registersReadsStopsAndUnregistersAConnector(CapturedOutput output) throws Exception {
        try (TestingServer zookeeper = new TestingServer(true)) {
            // The connect string points the example's ZooKeeper client at the test server, which
            // was started by the constructor argument true.
            int exitCode = ConnectorExample.run("--spring.cloud.zookeeper.connect-string=" + zookeeper.getConnectString());

            assertThat(exitCode).isZero();
            assertThat(output.getOut())
                    .containsPattern("READ .*externalConnectorArtifactGavp=com.dorsadex.spa:example-connector:1.0.*pipelineStatus=ACTIVE")
                    .containsPattern("EVENT connector example-\\S+ pipeline pipeline-1 is now STOPPED")
                    .contains("UNREGISTERED example-");
        }
    }
}
