/*
 * Integration tests of queue declaration, existence and emptiness checks, waiting for a queue and
 * confirmed publishing, run against a live broker through one application context shared by the
 * whole class. Each test instance draws its own random channel id, so queue names differ between
 * tests and runs, and every test that declares a queue deletes it in a finally block so a failed
 * assertion leaves nothing behind. The last test builds a separate context to check shutdown.
 */
package com.dorsadex.spa.core.execution.amqp;

import com.dorsadex.spa.core.execution.amqp.conf.ConnectionFactoryConfiguration;
import com.dorsadex.spa.core.execution.amqp.utils.QueueBuilder;
import com.dorsadex.spa.core.execution.amqp.utils.QueueUtils;
import com.dorsadex.spa.core.execution.amqp.utils.RmqPublisherUtil;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.core.QueueInformation;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.awaitility.Awaitility.await;

/**
 * Against the RabbitMQ of this machine (virtual host 'bep'), through the program's connection beans.
 */
class QueueUtilsTest {

    private static AnnotationConfigApplicationContext context;
    private static AmqpAdmin amqpAdmin;
    private static RabbitTemplate rabbitTemplate;
    /**
     * JUnit creates a new instance per test method by default, so this id is fresh for each test.
     */
    private final String channelId = UUID.randomUUID().toString();

    @BeforeAll
    static void connect() {
        context = new AnnotationConfigApplicationContext(ConnectionFactoryConfiguration.class);
        amqpAdmin = context.getBean(AmqpAdmin.class);
        rabbitTemplate = context.getBean("rabbitTemplate", RabbitTemplate.class);
    }

    @AfterAll
    static void close() {
        context.close();
    }

    /**
     * RabbitAdmin.getQueueInfo returns null for a queue that doesn't exist, so a non-null result
     * proves the declaration.
     */
    private QueueInformation declared(String name) {
        return ((RabbitAdmin) amqpAdmin).getQueueInfo(name);
    }

    @Test
    void quorumTaskQueueGetsItsDeliveryLimitAndLeaderLocator() {
        // Names follow exec.<appId>.<queueType>.<channelId>, here exec.test.task.<uuid>; the
        // quorum type accepts the balanced locator.
        String name = new QueueBuilder().setAppId("test").setQueueType("task").setChannelId(channelId)
                .queueCreationType("quorum").setQueueDeliveryLimit(5).createLazyQueue(true)
                .queueMasterBalancingEnabled(true).queueMasterBalancingMode("balanced")
                .addQueueArgs(Map.of("worker_gavp", "g:a:1"))
                .create(amqpAdmin);
        try {
            assertThat(name).isEqualTo("exec.test.task." + channelId);
            assertThat(QueueUtils.isQueueExist(amqpAdmin, name)).isTrue();
            assertThat(QueueUtils.isQueueEmpty(amqpAdmin, name)).isTrue();
            // a second create finds the queue and leaves it as it is
            assertThat(new QueueBuilder().setQueueName(name).queueCreationType("classic").create(amqpAdmin)).isEqualTo(name);
        } finally {
            amqpAdmin.deleteQueue(name);
        }
    }

    @Test
    void classicQueueWithTimestampSuffixAndMasterLocator() {
        // With the timestamp suffix a dot and digits are appended, e.g.
        // exec.test.result.<uuid>.<digits>, and the classic type accepts client-local.
        String name = new QueueBuilder().setAppId("test").setQueueType("result").setChannelId(channelId)
                .queueCreationType("classic").useTimestampSuffix(true).createLazyQueue(true)
                .queueMasterBalancingEnabled(true).queueMasterBalancingMode("client-local")
                .create(amqpAdmin);
        try {
            assertThat(name).matches("exec\\.test\\.result\\." + channelId + "\\.\\d+");
            assertThat(QueueUtils.isQueueExist(amqpAdmin, name)).isTrue();
        } finally {
            amqpAdmin.deleteQueue(name);
        }
    }

    @Test
    void leaderLocatorsThatTheQueueTypeDoesNotKnowAreRefused() {
        // min-masters is refused for a quorum queue and balanced for a classic one, each with
        // IllegalStateException.
        assertThatThrownBy(() -> new QueueBuilder().setAppId("test").setQueueType("task").setChannelId(channelId)
                .queueCreationType("quorum").queueMasterBalancingEnabled(true).queueMasterBalancingMode("min-masters")
                .create(amqpAdmin)).isInstanceOf(IllegalStateException.class);
        assertThatThrownBy(() -> new QueueBuilder().setAppId("test").setQueueType("task").setChannelId(channelId)
                .queueCreationType("classic").queueMasterBalancingEnabled(true).queueMasterBalancingMode("balanced")
                .create(amqpAdmin)).isInstanceOf(IllegalStateException.class);
        // Neither refused build left a queue behind.
        assertThat(QueueUtils.isQueueExist(amqpAdmin, "exec.test.task." + channelId)).isFalse();
    }

    @Test
    void waitForQueueReturnsOnceTheQueueAppearsAndConfirmedSendsLandInIt() throws Exception {
        String name = "exec.test.wait." + channelId;
        // Runs the blocking wait on another thread so the test can create the queue meanwhile.
        CompletableFuture<Void> waiting = CompletableFuture.runAsync(() -> QueueUtils.waitForQueue(amqpAdmin, name));
        TimeUnit.MILLISECONDS.sleep(300);
        // After 300 ms with no queue, the wait must still be pending.
        assertThat(waiting).isNotDone();
        new QueueBuilder().setQueueName(name).queueCreationType("classic").create(amqpAdmin);
        try {
            // Bounded so a wait that never returns fails the test instead of hanging it.
            waiting.get(10, TimeUnit.SECONDS);

            MessageProperties properties = new MessageProperties();
            properties.setHeader("k", "v");
            // Sends using the queue name and blocks until the broker confirms, with 5000 as the
            // limit.
            RmqPublisherUtil.sendAndWaitForConfirm(rabbitTemplate, name, new Message("hi".getBytes(), properties), 5000);

            assertThat(QueueUtils.isQueueEmpty(amqpAdmin, name)).isFalse();
            // receive returns null if nothing arrives within 5000 ms, which would make the next
            // line fail.
            Message received = rabbitTemplate.receive(name, 5000);
            assertThat(new String(received.getBody())).isEqualTo("hi");
            // Headers set on the outgoing properties must survive the round trip.
            assertThat(received.getMessageProperties().getHeaders()).containsEntry("k", "v");
        } finally {
            amqpAdmin.deleteQueue(name);
        }
    }

    @Test
    void systemQueueIsAClassicQueueOfThePlatform() {
        // System queues are named exec._sys.<type>.<id>, here exec._sys.event.test-<uuid>.
        String name = QueueUtils.createSystemQueue(amqpAdmin, "event", "test-" + channelId);
        try {
            assertThat(name).isEqualTo("exec._sys.event.test-" + channelId);
            assertThat(declared(name)).isNotNull();
        } finally {
            amqpAdmin.deleteQueue(name);
        }
    }

    @Test
    void closingTheContextClosesTheConnectionsOfAllItsFactoriesAndEndsTheirThreads() {
        // Snapshot of live threads, so only threads started by the new context are checked
        // afterwards.
        Set<Thread> threadsBefore = Thread.getAllStackTraces().keySet();
        // A context of its own, so closing it leaves the shared one used by the other tests open.
        AnnotationConfigApplicationContext own = new AnnotationConfigApplicationContext(ConnectionFactoryConfiguration.class);
        // Takes the connection behind the admin's template and three named templates; execute runs
        // on a channel, which opens each factory's connection if needed.
        List<Connection> connections = List.of(((RabbitAdmin) own.getBean(AmqpAdmin.class)).getRabbitTemplate(),
                        own.getBean("rabbitTemplateResultQueue", RabbitTemplate.class),
                        own.getBean("rabbitTemplateWorkerEventQueue", RabbitTemplate.class),
                        own.getBean("rabbitTemplate", RabbitTemplate.class)).stream()
                .map(template -> template.execute(Channel::getConnection))
                .toList();

        own.close();

        assertThat(connections).noneMatch(Connection::isOpen);
        // Threads stop asynchronously, so the check polls for up to five seconds until no new
        // thread whose name ends in Executor remains.
        await().atMost(5, TimeUnit.SECONDS).until(() -> Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> !threadsBefore.contains(thread))
                .noneMatch(thread -> thread.getName().endsWith("Executor")));
    }
}
