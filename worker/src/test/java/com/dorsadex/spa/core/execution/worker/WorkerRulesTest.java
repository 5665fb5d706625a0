/*
 * Tests the worker rules that settings turns on. These are redelivery counts, expiry, processing
 * time limits, the payload limit, bot-source and duplication checks in ZooKeeper, BP instance
 * status and the hard memory limit. Each test sends tasks through RabbitMQ and reads results from
 * the reply queue. One context serves every test in the class, so tests that must leave nothing
 * behind end with assertNothingElseIsAnswered. Per-test state in ZooKeeper is kept apart by random
 * ids, not by resets.
 */
package com.dorsadex.spa.core.execution.worker;

import com.dorsadex.spa.core.execution.amqp.TaskMessageConverter;
import com.dorsadex.spa.core.execution.api.event.WorkerEvent;
import com.dorsadex.spa.core.execution.api.task.TaskInput;
import com.dorsadex.spa.core.execution.api.task.TaskResult;
import com.dorsadex.spa.core.execution.api.task.TaskStatus;
import com.dorsadex.spa.core.execution.constraints.api.BotSourceService;
import com.dorsadex.spa.core.execution.constraints.api.BpInstanceStatus;
import com.dorsadex.spa.core.execution.constraints.api.BpInstanceStatusService;
import com.dorsadex.spa.core.execution.constraints.api.DuplicationCheckTaskStatus;
import com.dorsadex.spa.core.execution.constraints.impl.ZookeeperDuplicationTaskControlService;
import com.dorsadex.spa.core.execution.control.ShutdownService;
import com.dorsadex.spa.core.execution.control.state.AppStateService;
import com.dorsadex.spa.core.execution.worker.router.BaseMessageProcessor;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.recipes.locks.InterProcessMutex;
import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.Message;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.bean.override.mockito.MockitoBean;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;

/**
 * The worker's rules, turned on by settings, against the local RabbitMQ and an in-process ZooKeeper.
 * ShutdownService is a mock: the test watches the calls that would close the app.
 */
@SpringBootTest(classes = BepWorkerApplication.class)
@DirtiesContext
class WorkerRulesTest extends WorkerTestSupport {

    private static final String TASK_QUEUE = createTaskQueue();
    /**
     * Opened while the class loads, before any context reads the connect string in settings.
     */
    private static final TestingServer ZOOKEEPER = startZooKeeper();

    /**
     * DeathPillWorkerTest uses this factory too; each class closes its own server. Passing true
     * starts the server at once.
     */
    static TestingServer startZooKeeper() {
        try {
            return new TestingServer(true);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @DynamicPropertySource
    static void settings(DynamicPropertyRegistry registry) {
        registry.add("execution.task.queue.input", () -> TASK_QUEUE);
        registry.add("spring.cloud.zookeeper.connect-string", ZOOKEEPER::getConnectString);
        // Turns on the BP instance status check, which the paused, unknown and stopped instance
        // tests rely on.
        registry.add("execution.task.check-bp-status", () -> "true");
        registry.add("execution.task.monitor.interrupted.task", () -> "true");
        // The check runs every second with a one-second alarm threshold, so a three-second sleep
        // task raises the long-task alert in longTaskAlertAndExecutorEventsGoToTheTasksEventQueue.
        registry.add("execution.task.processing.time.check-interval.seconds", () -> "1");
        registry.add("execution.task.processing.alarm.threshold.seconds", () -> "1");
        // 3000 bytes, which the 5000-size result of test.big exceeds.
        registry.add("execution.task.queue.payload-size-hard-limit-bytes", () -> "3000");
        registry.add("execution.task.failed.result.send.retry.count", () -> "1");
        // A hard threshold of 0 percent is exceeded by any heap use, which
        // memoryOverTheHardLimitAsksToCloseTheApp relies on.
        registry.add("worker.execution.memory.heap.threshold.percent.hard", () -> "0");
        registry.add("worker.execution.memory.heap.threshold.exceedLimit.hard", () -> "1");
    }

    @AfterAll
    static void stopZooKeeper() throws Exception {
        ZOOKEEPER.close();
    }

    /**
     * Mocked so that rules which would stop the app only record the call, and the shared context
     * keeps running for the other tests.
     */
    @MockitoBean
    ShutdownService shutdownService;
    @Autowired
    BaseMessageProcessor baseMessageProcessor;
    @Autowired
    AppStateService appStateService;
    @Autowired
    BotSourceService botSourceService;
    @Autowired
    BpInstanceStatusService bpInstanceStatusService;
    @Autowired
    ZookeeperDuplicationTaskControlService duplicationService;

    /**
     * JUnit makes a new instance for each test, so each test gets its own BP instance uuid.
     */
    private final String bpUuid = "bp-" + UUID.randomUUID();

    /** Sends a plain task and returns its result: all that was sent before it has been processed then. */
    private void assertNothingElseIsAnswered() {
        // The 500 ms wait after the flush result catches any late answer to a task that should
        // have been skipped.
        send(TASK_QUEUE, task("test.echo", "flush"));
        assertThat(receiveResult().getData()).isEqualTo("echo:flush");
        assertThat(receiveMessage(500)).isNull();
    }

    @Test
    void redeliveredTaskIsRequeuedWithItsCountRaised() {
        // Built by hand because the redelivered flag comes from the broker, and send cannot set
        // it.
        Message message = TaskMessageConverter.convertTaskInputToMessage(task("test.echo", "again"));
        message.getMessageProperties().setReplyTo(replyQueue);
        message.getMessageProperties().setRedelivered(true);
        // the listener is busy while the redelivered task is re-queued, as it is when it re-queues the task itself
        send(TASK_QUEUE, task("test.sleep", 2));
        await().atMost(10, TimeUnit.SECONDS).until(appStateService::isAppBusy);

        // Passed straight to the processor, not through the queue, so the redelivered flag reaches
        // it.
        baseMessageProcessor.onMessage(message);

        assertThat(receiveResult().getData()).isEqualTo("slept");
        TaskResult<Object> result = receiveResult();
        assertThat(result.getData()).isEqualTo("echo:again");
        // The count goes from none to 1, and the marker shows that the task came back through a
        // re-queue.
        assertThat(result.getMetadata()).containsEntry("_taskRedeliveredCount", 1).containsEntry("_taskRedeliveredMarker", true);
    }

    @Test
    void taskAtTheRedeliveryLimitIsAnsweredFailedAndAnExpiredOneExpired() {
        TaskInput<Object> overRetried = task("test.echo", "x");
        // A count of 3 is answered as over the retry limit, as the error message below shows.
        overRetried.addMetadata("_taskRedeliveredCount", 3);
        TaskInput<Object> expired = task("test.echo", "x");
        // Expiry in epoch seconds: the current time divided by 1000, minus 1, so the task has
        // already expired when it arrives.
        expired.addMetadata("_taskExpirationTime", System.currentTimeMillis() / 1000 - 1);
        String botSource = "source-" + UUID.randomUUID();
        expired.addMetadata("_taskBotSourceId", botSource);
        // Registered so the test can see the expired task's bot-source entry removed.
        botSourceService.registerTaskInProgress(botSource, expired.getTaskUuid());

        send(TASK_QUEUE, overRetried);
        send(TASK_QUEUE, expired);

        // overRetried was sent first, so its answer is read first.
        TaskResult<Object> failed = receiveResult();
        assertThat(failed.getStatus()).isEqualTo(TaskStatus.FAILED);
        assertThat(failed.getError().getMessage()).isEqualTo("Exceeded task processing retry count, retried 3 times");
        TaskResult<Object> expiredResult = receiveResult();
        assertThat(expiredResult.getStatus()).isEqualTo(TaskStatus.EXPIRED);
        assertThat(expiredResult.getTaskUuid()).isEqualTo(expired.getTaskUuid());
        await().atMost(10, TimeUnit.SECONDS).until(() -> !botSourceService.isTaskInProgress(botSource, expired.getTaskUuid()));
    }

    @Test
    void slowTaskIsCancelledAtItsProcessingTimeLimit() {
        TaskInput<Object> slow = task("test.sleep", 20);
        // The limit is far below the 20 that test.sleep asks for; the failed result must come
        // within 10 seconds, so the task was cut short.
        slow.addMetadata("_taskProcessingTimeLimit", 1);
        long sent = System.currentTimeMillis();
        // Drops calls recorded in earlier tests of this shared context, so that never() only sees
        // this test.
        clearInvocations(shutdownService);

        send(TASK_QUEUE, slow);

        TaskResult<Object> result = receiveResult();
        assertThat(result.getStatus()).isEqualTo(TaskStatus.FAILED);
        assertThat(result.getError().getMessage()).contains("processing time limit");
        assertThat(System.currentTimeMillis() - sent).isLessThan(10_000);
        // A task that stops when it is cancelled does not ask to shut the worker down; test.spin
        // below does.
        verify(shutdownService, never()).requestShutdown();
    }

    @Test
    void taskThatOutlivesItsCancellationAsksToShutTheWorkerDown() {
        TaskInput<Object> deaf = task("test.spin", 3);
        deaf.addMetadata("_taskProcessingTimeLimit", 1);

        send(TASK_QUEUE, deaf);

        assertThat(receiveResult().getStatus()).isEqualTo(TaskStatus.FAILED);
        // test.spin keeps running past its cancellation, so a shutdown is requested, and the
        // request is acted on within 5 seconds.
        verify(shutdownService).requestShutdown();
        verify(shutdownService, timeout(5_000).atLeastOnce()).processShutdownIfRequested();
    }

    @Test
    void longTaskAlertAndExecutorEventsGoToTheTasksEventQueue() {
        // A queue of its own for this test, so no other events are read from it.
        String eventQueue = createEventQueue();
        TaskInput<Object> longTask = task("test.sleep", 3);
        longTask.addMetadata("eventQueueName", eventQueue);
        TaskInput<Object> evented = task("test.event", "step 1");
        evented.addMetadata("eventQueueName", eventQueue);

        send(TASK_QUEUE, longTask);
        send(TASK_QUEUE, evented);

        WorkerEvent<Object> alert = receiveEvent(eventQueue);
        // The alert names the slow task's uuid, and it arrives before the task's result.
        assertThat((String) alert.getData()).startsWith("Task '" + longTask.getTaskUuid() + "' processing time").endsWith("is too long!");
        assertThat(receiveResult().getData()).isEqualTo("slept");
        assertThat(receiveResult().getData()).isEqualTo("evented");
        WorkerEvent<Object> event = receiveEvent(eventQueue);
        assertThat(event.getData()).isEqualTo("progress of step 1");
        // The executor's event carries the metadata of its own task.
        assertThat(event.getTaskMetadata()).containsEntry("_taskUuid", evented.getTaskUuid());
    }

    @Test
    void resultOverTheHardPayloadLimitIsAnsweredFailedInsteadAndTheTaskEnds() {
        String botSource = "source-" + UUID.randomUUID();
        String controlId = registerDuplicationControl();
        TaskInput<Object> big = task("test.big", 5000);
        big.addMetadata("_taskBotSourceId", botSource);
        big.addMetadata("_taskBotSourceProcessingId", "processor-1");
        big.addMetadata("_bpInstanceUuid", bpUuid);
        big.addMetadata("taskDuplicationControlId", controlId);
        // Registered so the test can see the entry removed after the failed answer.
        botSourceService.registerTaskInProgress(botSource, big.getTaskUuid());

        send(TASK_QUEUE, big);

        TaskResult<Object> result = receiveResult();
        assertThat(result.getStatus()).isEqualTo(TaskStatus.FAILED);
        // The error names the configured 3000-byte limit.
        assertThat(result.getError().getMessage()).startsWith("Result of BP").contains("exceeds the hard limit of [3000] bytes");
        // Even though the large result is replaced by a failure, the task's end is recorded: its
        // bot-source entry is removed and its duplication status becomes COMPLETED.
        await().atMost(10, TimeUnit.SECONDS).until(() -> !botSourceService.isTaskInProgress(botSource, big.getTaskUuid()));
        await().atMost(10, TimeUnit.SECONDS).until(() ->
                duplicationService.getRegisteredTaskStatus(bpUuid, controlId).equals(Optional.of(DuplicationCheckTaskStatus.COMPLETED)));
    }

    @Test
    void duplicationControlLockIsLetGoWhenTheResultCannotBeSent() throws Exception {
        String controlId = registerDuplicationControl();
        TaskInput<Object> input = task("test.echo", "nowhere");
        input.addMetadata("_bpInstanceUuid", bpUuid);
        input.addMetadata("taskDuplicationControlId", controlId);
        Message message = TaskMessageConverter.convertTaskInputToMessage(input);
        // This reply queue does not exist, so sending the result cannot succeed.
        message.getMessageProperties().setReplyTo("exec.test.missing." + UUID.randomUUID());

        rabbitTemplate.send(TASK_QUEUE, message);

        // The status stays PROCESSING. Taking the lock within 20 seconds shows the worker released
        // it even though the result was never delivered.
        await().atMost(10, TimeUnit.SECONDS).until(() ->
                duplicationService.getRegisteredTaskStatus(bpUuid, controlId).equals(Optional.of(DuplicationCheckTaskStatus.PROCESSING)));
        InterProcessMutex lock = duplicationService.getLockForBotTask(bpUuid, controlId);
        assertThat(lock.acquire(20, TimeUnit.SECONDS)).isTrue();
        lock.release();
        // Also shows that the undeliverable result produced no other answer.
        assertNothingElseIsAnswered();
    }

    @Test
    void botSourceTaskRunsOnlyWhileItsNodeExistsWithAMatchingProcessingId() throws Exception {
        String botSource = "source-" + UUID.randomUUID();
        TaskInput<Object> withoutNode = task("test.echo", "no node");
        TaskInput<Object> otherProcessor = task("test.echo", "taken");
        TaskInput<Object> mine = task("test.echo", "mine");
        // Every task names the same bot source and processing id processor-1; they differ only in
        // their registration.
        for (TaskInput<Object> input : new TaskInput[] {withoutNode, otherProcessor, mine}) {
            input.addMetadata("_taskBotSourceId", botSource);
            input.addMetadata("_taskBotSourceProcessingId", "processor-1");
        }
        // withoutNode is never registered, otherProcessor is registered with processor-2, and mine
        // is registered with no processing id set.
        botSourceService.registerTaskInProgress(botSource, otherProcessor.getTaskUuid());
        botSourceService.setProcessingIdentifierForTaskInProgress(otherProcessor.getTaskUuid(), botSource, "processor-2");
        botSourceService.registerTaskInProgress(botSource, mine.getTaskUuid());

        send(TASK_QUEUE, withoutNode);
        send(TASK_QUEUE, otherProcessor);
        send(TASK_QUEUE, mine);

        TaskResult<Object> result = receiveResult();
        // Only mine is answered; the other two are skipped.
        assertThat(result.getTaskUuid()).isEqualTo(mine.getTaskUuid());
        // the task is unregistered from its bot source after its result is sent
        await().atMost(10, TimeUnit.SECONDS).until(() -> !botSourceService.isTaskInProgress(botSource, mine.getTaskUuid()));
        // A skipped task's registration stays: otherProcessor's node still exists.
        assertThat(botSourceService.isTaskInProgress(botSource, otherProcessor.getTaskUuid())).isTrue();
        assertNothingElseIsAnswered();
    }

    private String registerDuplicationControl() {
        // The BP instance is made active first, so the status check does not skip the task.
        bpInstanceStatusService.registerActiveBpInstance(bpUuid);
        // Forms the control id from chunk 1 and a random name, then registers it for this BP
        // instance.
        String controlId = duplicationService.formChunkedControlId(1, "control-" + UUID.randomUUID());
        duplicationService.registerTask(bpUuid, controlId);
        return controlId;
    }

    @Test
    void duplicationControlRunsATaskOnceAndSkipsItsDuplicate() {
        String controlId = registerDuplicationControl();
        TaskInput<Object> original = task("test.sleep", 2);
        TaskInput<Object> duplicate = task("test.sleep", 2);
        for (TaskInput<Object> input : new TaskInput[] {original, duplicate}) {
            input.addMetadata("_bpInstanceUuid", bpUuid);
            input.addMetadata("taskDuplicationControlId", controlId);
        }

        send(TASK_QUEUE, original);
        await().atMost(10, TimeUnit.SECONDS).until(() ->
                duplicationService.getRegisteredTaskStatus(bpUuid, controlId).equals(Optional.of(DuplicationCheckTaskStatus.PROCESSING)));
        assertThat(receiveResult().getTaskUuid()).isEqualTo(original.getTaskUuid());
        // Waits for COMPLETED, so that the duplicate below meets a finished control id.
        await().atMost(10, TimeUnit.SECONDS).until(() ->
                duplicationService.getRegisteredTaskStatus(bpUuid, controlId).equals(Optional.of(DuplicationCheckTaskStatus.COMPLETED)));

        send(TASK_QUEUE, duplicate);
        // The duplicate gets no answer.
        assertNothingElseIsAnswered();
    }

    @Test
    void tasksOfBpInstancesThatAreNotActiveAreSkipped() {
        bpInstanceStatusService.registerActiveBpInstance(bpUuid);
        // Registered and then paused; the second task's BP instance was never registered, so
        // neither task may run.
        bpInstanceStatusService.changeInstanceStatus(bpUuid, BpInstanceStatus.PAUSED);
        TaskInput<Object> paused = task("test.echo", "paused");
        paused.addMetadata("_bpInstanceUuid", bpUuid);
        TaskInput<Object> unknown = task("test.echo", "unknown");
        unknown.addMetadata("_bpInstanceUuid", "bp-" + UUID.randomUUID());

        send(TASK_QUEUE, paused);
        send(TASK_QUEUE, unknown);

        assertNothingElseIsAnswered();
    }

    @Test
    void runningTaskOfAStoppedBpInstanceIsInterruptedAndItsResultSkipped() {
        bpInstanceStatusService.registerActiveBpInstance(bpUuid);
        // The sleep of 30 would outlast the 15-second bound below unless the worker interrupts it.
        TaskInput<Object> running = task("test.sleep", 30);
        running.addMetadata("_bpInstanceUuid", bpUuid);
        send(TASK_QUEUE, running);
        await().atMost(10, TimeUnit.SECONDS).until(appStateService::isAppBusy);

        clearInvocations(shutdownService);
        // Clears calls recorded in earlier tests, so never() below only sees what the stop causes.
        bpInstanceStatusService.changeInstanceStatus(bpUuid, BpInstanceStatus.STOPPED);

        long stopped = System.currentTimeMillis();
        // The flush answer arrives within 15 seconds, with no result from the interrupted task and
        // no shutdown request.
        assertNothingElseIsAnswered();
        assertThat(System.currentTimeMillis() - stopped).isLessThan(15_000);
        verify(shutdownService, never()).requestShutdown();
    }

    @Test
    void memoryOverTheHardLimitAsksToCloseTheApp() {
        System.gc();

        // Waits up to 15 seconds for the hard memory rule, set to 0 percent in settings, to call
        // closeContextAndStopApp on the mock.
        verify(shutdownService, timeout(15_000).atLeastOnce()).closeContextAndStopApp();
    }
}
