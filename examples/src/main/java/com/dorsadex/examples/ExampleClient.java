/*
 * Starts a non-web Spring context from the "client" configuration and the execution-client
 * profile. It opens result, event and task channels on one channel id, sends one task per
 * non-option argument, and then waits for the results. Results reach the main thread through a
 * blocking queue filled by the result channel's callback. A map of pending task uuids decides when
 * the wait ends. The exit code is 0 once every sent task has a result, and 1 when the deadline
 * passes first.
 */
package com.dorsadex.examples;

import com.dorsadex.spa.core.execution.api.client.EventChannel;
import com.dorsadex.spa.core.execution.api.client.QueueChannel;
import com.dorsadex.spa.core.execution.api.client.ResultChannelConfiguration;
import com.dorsadex.spa.core.execution.api.client.TaskChannel;
import com.dorsadex.spa.core.execution.api.client.TaskChannelConfiguration;
import com.dorsadex.spa.core.execution.api.client.TaskExecutionService;
import com.dorsadex.spa.core.execution.api.task.TaskInput;
import com.dorsadex.spa.core.execution.api.task.TaskResult;
import com.dorsadex.spa.jnative.worker.core.converter.JavaTaskResultConverter;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Plays the platform's server: sends one task per argument TYPE:DATA to the worker's task queue
 * and prints each result and worker event, until all results are in or the timeout runs out.
 */
@SpringBootApplication(scanBasePackages = {"com.dorsadex.spa.core.execution.amqp", "com.dorsadex.spa.core.execution.client",
        "com.dorsadex.spa.core.execution.metrics"})
public class ExampleClient {

    public static void main(String[] args) {
        // The value returned by run becomes the process exit status.
        System.exit(run(args));
    }

    public static int run(String... args) {
        // try-with-resources closes the context once sendTasks returns, whether it returns 0 or 1.
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(ExampleClient.class)
                .properties("spring.config.name=client").profiles("execution-client")
                .web(WebApplicationType.NONE).run(args)) {
            return sendTasks(context, context.getBean(ApplicationArguments.class));
        }
    }

    private static int sendTasks(ConfigurableApplicationContext context, ApplicationArguments arguments) {
        TaskExecutionService service = context.getBean(TaskExecutionService.class);
        // Both settings are read from the environment with defaults: channel id "example" and a
        // 30-second timeout.
        String channelId = context.getEnvironment().getProperty("example.channel-id", "example");
        long timeoutSeconds = context.getEnvironment().getProperty("example.timeout-seconds", Long.class, 30L);
        // Filled by the result channel's callback and drained by poll in the wait loop below.
        BlockingQueue<TaskResult<Object>> results = new LinkedBlockingQueue<>();
        // Maps each task uuid to the argument it came from. It serves both as the set of results
        // still awaited and as the text printed for missing ones.
        Map<String, String> pending = new ConcurrentHashMap<>();

        // results come in the worker's format: 'java.jackson' through the core's converter, the default one without it
        QueueChannel resultChannel = service.openResultChannel(new ResultChannelConfiguration<>(channelId,
                new JavaTaskResultConverter(), result -> results.add((TaskResult) result)));
        EventChannel<Object> eventChannel = service.openEventChannel(channelId);
        // Events are only printed, tagged with the task uuid taken from their metadata. They do
        // not affect the exit code.
        eventChannel.addEventListener(event -> System.out.println(
                "EVENT " + event.getTaskMetadata().get("_taskUuid") + " " + event.getData()));
        // The result and event channels are open before the task channel is built on them, so both
        // already exist before any task is sent.
        TaskChannel<String> taskChannel = service.openTaskChannel(new TaskChannelConfiguration(channelId,
                "com.dorsadex.spa:bep-examples:1.0", channelId, TaskChannelConfiguration.WorkerManagementType.STATIC,
                resultChannel, eventChannel));

        for (String argument : arguments.getNonOptionArgs()) {
            // A limit of 2 keeps any further colons in the data, so "echo:a:b" gives type "echo"
            // and data "a:b". An argument without a colon gets empty data.
            String[] typeAndData = argument.split(":", 2);
            TaskInput<String> task = new TaskInput<>(UUID.randomUUID().toString(), typeAndData[0], "Example task",
                    typeAndData.length > 1 ? typeAndData[1] : "");
            // The task's own uuid doubles as its correlation id.
            task.addMetadata("_taskCorrelationId", task.getTaskUuid());
            // A task is counted as pending even when sendTask does not confirm it. An unconfirmed
            // send therefore ends as MISSING unless a result still arrives.
            pending.put(task.getTaskUuid(), argument);
            boolean sent = taskChannel.sendTask(task);
            System.out.println("SENT " + task.getTaskUuid() + " " + argument + (sent ? "" : " (not confirmed)"));
        }

        // One deadline covers all tasks, and each poll waits only for what is left of it. With 30
        // s allowed and 12 s already spent, the next poll waits at most 18 s.
        long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(timeoutSeconds);
        while (!pending.isEmpty()) {
            TaskResult<Object> result = poll(results, deadline - System.currentTimeMillis());
            // null means the deadline passed or the thread was interrupted. Every task still
            // pending is printed, and the exit code is 1.
            if (result == null) {
                pending.forEach((uuid, argument) -> System.out.println("MISSING " + uuid + " " + argument));
                return 1;
            }
            // A result whose uuid is not pending, such as a second result for the same task, is
            // ignored and the loop keeps waiting.
            if (pending.remove(result.getTaskUuid()) != null) {
                System.out.println("RESULT " + result.getTaskUuid() + " " + result.getStatus() + " "
                        + (result.getError() != null ? result.getError().getMessage() : result.getData()));
            }
        }
        return 0;
    }

    private static TaskResult<Object> poll(BlockingQueue<TaskResult<Object>> results, long timeoutMs) {
        try {
            // A remaining time below zero is clamped to 0, so poll returns at once with whatever
            // is already queued, or null.
            return results.poll(Math.max(timeoutMs, 0), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag and reports no result, which the caller handles like a
            // timeout.
            Thread.currentThread().interrupt();
            return null;
        }
    }
}
