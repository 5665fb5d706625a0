/*
 * Tests the worker's death-pill handling end to end against RabbitMQ and an in-process ZooKeeper,
 * with a new context for each test. settings puts the switches in system properties and Spring
 * properties before each context starts. setUp opens the ZooKeeper death-pill counter and runs one
 * echo task, so the worker has finished a task and checked memory before the test acts. Each test
 * then raises the counter or sets SwitchableMemoryTracker's limit flag. It waits for
 * AppStateService to show the outcome, reads the state that two heartbeats report on the worker
 * control queue, and checks that new tasks are no longer taken.
 */
package com.dorsadex.spa.core.execution.worker;

import com.dorsadex.spa.core.execution.amqp.MessageUtils;
import com.dorsadex.spa.core.execution.amqp.utils.QueueUtils;
import com.dorsadex.spa.core.execution.control.HeartbeatService;
import com.dorsadex.spa.core.execution.control.event.ControlEventConstants;
import com.dorsadex.spa.core.execution.control.event.ControlEventType;
import com.dorsadex.spa.core.execution.control.event.worker.WorkerEvent;
import com.dorsadex.spa.core.execution.control.state.AppStateService;
import com.dorsadex.spa.core.execution.control.state.AppStatus;
import com.dorsadex.spa.core.execution.control.utils.ApplicationUtils;
import com.dorsadex.spa.core.execution.worker.executors.SwitchableMemoryTracker;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.shared.SharedCount;
import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.Queue;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

/**
 * The worker with the death pill on (CONFIG_DEATH_PILL_ENABLED), a new one for each test:
 * its ZooKeeper counter, its heartbeats to the worker control queue, and the soft memory limit.
 */
@SpringBootTest(classes = BepWorkerApplication.class)
@DirtiesContext(classMode = DirtiesContext.ClassMode.AFTER_EACH_TEST_METHOD)
class DeathPillWorkerTest extends WorkerTestSupport {

    private static final String TASK_QUEUE = createTaskQueue();
    /**
     * Uses WorkerRulesTest's factory but gets a server of its own, which clearSettings closes.
     */
    private static final TestingServer ZOOKEEPER = WorkerRulesTest.startZooKeeper();

    @DynamicPropertySource
    static void settings(DynamicPropertyRegistry registry) {
        // read before the context exists, as the app reads them from its environment
        System.setProperty("CONFIG_DEATH_PILL_ENABLED", "true");
        System.setProperty("CONFIG_WORKER_GROUP_ID", "group-" + UUID.randomUUID());
        registry.add("execution.task.queue.input", () -> TASK_QUEUE);
        registry.add("spring.cloud.zookeeper.connect-string", ZOOKEEPER::getConnectString);
        // A 300 ms heartbeat delay keeps the waits on the control queue well inside
        // receiveControlEvent's 10-second timeout.
        registry.add("worker.heartbeat.delay.ms", () -> "300");
        // Keeps the additional heap tracking on; setUp relies on SwitchableMemoryTracker.checks
        // rising after a task.
        registry.add("worker.execution.memory.heap.additional.tracking.disabled", () -> "false");
    }

    /**
     * System properties outlive every context, so they are cleared once all tests have run; left
     * set, later test classes in the same JVM would start their workers with the death pill on.
     */
    @AfterAll
    static void clearSettings() throws Exception {
        System.clearProperty("CONFIG_DEATH_PILL_ENABLED");
        System.clearProperty("CONFIG_WORKER_GROUP_ID");
        ZOOKEEPER.close();
    }

    @Autowired
    AppStateService appStateService;
    @Autowired
    CuratorFramework curator;
    @Autowired
    HeartbeatService heartbeatService;

    private SharedCount deathPills;

    @BeforeEach
    void setUp() throws Exception {
        // Declares the control queue in case it does not exist yet, then purges it so heartbeats
        // left from an earlier context are not read as this test's.
        amqpAdmin.declareQueue(new Queue(ControlEventConstants.WORKER_CONTROL_EVENT_QUEUE_NAME));
        amqpAdmin.purgeQueue(ControlEventConstants.WORKER_CONTROL_EVENT_QUEUE_NAME, false);
        // The path comes from ApplicationUtils, so the test and the worker share one counter; 0 is
        // only the seed Curator writes if the node is missing.
        deathPills = new SharedCount(curator, ApplicationUtils.getDeathPillCountPath(), 0);
        deathPills.start();
        // The counter is static and survives the previous test's context, so it starts again from
        // 0.
        SwitchableMemoryTracker.checks.set(0);
        send(TASK_QUEUE, task("test.echo", "ready"));
        // The echo round trip shows that the worker is up and listening before the test touches
        // the pill.
        assertThat(receiveResult().getData()).isEqualTo("echo:ready");
        // the result goes out before the task's end is checked: memory, then the death pill
        await().atMost(10, TimeUnit.SECONDS).until(() -> SwitchableMemoryTracker.checks.get() > 0);
        // The pause gives the death-pill check, which follows the memory check, time to finish
        // too.
        TimeUnit.MILLISECONDS.sleep(200);
    }

    @AfterEach
    void tearDown() throws Exception {
        // The flag is static; left true, it would carry over into the next test's worker.
        SwitchableMemoryTracker.limitExceeded = false;
        deathPills.close();
    }

    private ControlEventType receiveControlEvent() {
        // Waits up to 10 seconds; a null message fails the assertion here rather than with a
        // NullPointerException.
        Message message = rabbitTemplate.receive(ControlEventConstants.WORKER_CONTROL_EVENT_QUEUE_NAME, 10_000);
        assertThat(message).as("heartbeat on the worker control queue").isNotNull();
        return MessageUtils.<WorkerEvent>deserialize(message.getBody()).getType();
    }

    private void assertHeartbeatsSay(ControlEventType expected) {
        ControlEventType type = receiveControlEvent();
        // Pill-taken events can come before the state the test expects, so they are skipped unless
        // they are the expected type; the next beat must then say the same. For example, TAKEN,
        // TAKEN, APPLIED, APPLIED passes, and TAKEN, APPLIED, TAKEN fails.
        while (type == ControlEventType.DEATH_PILL_TAKEN_BY_WORKER && expected != type) {
            type = receiveControlEvent();
        }
        assertThat(type).isEqualTo(expected);
        assertThat(receiveControlEvent()).isEqualTo(expected);
    }

    private void assertNotListening() throws InterruptedException {
        // Only a worker that still listens would answer; after two seconds the unanswered task
        // must still be in the queue, and it is purged so later reads do not see it.
        send(TASK_QUEUE, task("test.echo", "left"));
        TimeUnit.SECONDS.sleep(2);
        assertThat(receiveMessage(100)).isNull();
        assertThat(QueueUtils.isQueueEmpty(amqpAdmin, TASK_QUEUE)).isFalse();
        amqpAdmin.purgeQueue(TASK_QUEUE, false);
    }

    @Test
    void idleWorkerTakesThePillStopsListeningAndSendsHeartbeats() throws Exception {
        // a beat while the worker is in progress has no event to send: it fails, and the beats go on
        heartbeatService.start();
        TimeUnit.MILLISECONDS.sleep(500);
        // A count of 1 puts out one pill; the idle worker takes it, so the count goes back to 0,
        // as checked below.
        deathPills.setCount(1);

        await().atMost(10, TimeUnit.SECONDS).until(appStateService::isDeathPillApplied);
        assertHeartbeatsSay(ControlEventType.DEATH_PILL_APPLIED_BY_WORKER);
        await().atMost(5, TimeUnit.SECONDS).until(() -> deathPills.getCount() == 0);
        assertNotListening();
    }

    @Test
    void busyWorkerAppliesThePillWhenItsTaskEnds() throws Exception {
        // The sleep task keeps the worker busy, so the pill arrives while a task is running.
        send(TASK_QUEUE, task("test.sleep", 3));
        await().atMost(10, TimeUnit.SECONDS).until(appStateService::isAppBusy);

        deathPills.setCount(1);
        TimeUnit.MILLISECONDS.sleep(500);
        // Half a second after the pill, the worker still reports IN_PROGRESS: it does not apply
        // the pill in the middle of a task.
        assertThat(appStateService.getAppState().getStatus()).isEqualTo(AppStatus.IN_PROGRESS);

        assertThat(receiveResult().getData()).isEqualTo("slept");
        await().atMost(10, TimeUnit.SECONDS).until(appStateService::isDeathPillApplied);
        // The pill was taken when the task ended, so the count is back to 0.
        assertThat(deathPills.getCount()).isZero();
        assertHeartbeatsSay(ControlEventType.DEATH_PILL_APPLIED_BY_WORKER);
    }

    @Test
    void softMemoryLimitStopsListeningAndSendsHeartbeatsAndLeavesThePillsToOthers() throws Exception {
        // With the flag set, the memory check at the end of the next task finds the soft limit
        // exceeded.
        SwitchableMemoryTracker.limitExceeded = true;

        send(TASK_QUEUE, task("test.echo", "last"));

        assertThat(receiveResult().getData()).isEqualTo("echo:last");
        await().atMost(10, TimeUnit.SECONDS).until(appStateService::isSoftMemoryThresholdExceed);
        assertHeartbeatsSay(ControlEventType.SOFT_MEMORY_LIMIT_EXCEED_BY_WORKER);
        // This pill is put out after the worker stopped listening because of memory; the count
        // must stay 1, left for other workers.
        deathPills.setCount(1);
        assertNotListening();
        assertThat(deathPills.getCount()).isEqualTo(1);
    }
}
