/*
 * Runs ExampleClient in the same JVM and asserts on its exit code and captured standard output.
 * Each test builds a fresh app id from a random uuid, so each run uses its own names. The first
 * test starts a worker beside the client. The second runs with no worker to reach the timeout
 * path.
 */
package com.dorsadex.examples;

import com.dorsadex.spa.core.execution.worker.BepWorkerApplication;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The client example against the worker with the example executor, both in this JVM and on the local RabbitMQ.
 */
@ExtendWith(OutputCaptureExtension.class)
class ExampleClientTest {

    @Test
    void printsTheResultsOfTheTasksGivenOnTheCommandLine(CapturedOutput output) {
        String appId = "example-test-" + UUID.randomUUID();
        try (ConfigurableApplicationContext worker = new SpringApplicationBuilder(BepWorkerApplication.class)
                .run("--execution.task.queue.input=exec." + appId + ".task.example")) {

            // "nosuch:x" is expected to come back FAILED with a message, not to go missing. The
            // echo tasks are expected to come back upper-cased.
            int exitCode = ExampleClient.run("--execution.app.id=" + appId, "echo:hello", "echo:world", "nosuch:x");

            assertThat(exitCode).isZero();
            assertThat(output.getOut())
                    .containsPattern("RESULT \\S+ COMPLETED HELLO")
                    .containsPattern("RESULT \\S+ COMPLETED WORLD")
                    .containsPattern("RESULT \\S+ FAILED Can't find worker for task type nosuch")
                    .doesNotContain("MISSING");
        }
    }

    @Test
    void reportsTheTasksWhoseResultsAreMissingWhenTheTimeoutRunsOut(CapturedOutput output) {
        String appId = "example-test-" + UUID.randomUUID();

        // No worker runs here, so with a 1-second timeout the client is expected to exit with 1
        // and print the task as MISSING.
        int exitCode = ExampleClient.run("--execution.app.id=" + appId, "--example.timeout-seconds=1", "echo:nobody");

        assertThat(exitCode).isEqualTo(1);
        assertThat(output.getOut()).containsPattern("MISSING \\S+ echo:nobody");
    }
}
