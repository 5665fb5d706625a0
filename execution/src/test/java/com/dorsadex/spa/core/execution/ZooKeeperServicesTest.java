/*
 * Drives the ZooKeeper-backed coordination services and cache listeners from the Spring context
 * against the base class's server. It covers bot source configs and tasks in progress, bp instance
 * statuses, task duplication control and connector queues. Each test object has its own random id,
 * used as bot source, bp or queue id, so nodes written by different tests stay apart. The listener
 * tests add a callback that records strings in a blocking queue, start the cache, write through
 * the service, and poll with a 10-second limit.
 */
package com.dorsadex.spa.core.execution;

import com.dorsadex.spa.core.execution.common.ZooKeeperPathService;
import com.dorsadex.spa.core.execution.constraints.api.BotSource;
import com.dorsadex.spa.core.execution.constraints.api.BotSourceEventListener;
import com.dorsadex.spa.core.execution.constraints.api.BotSourceService;
import com.dorsadex.spa.core.execution.constraints.api.BpInstanceStatus;
import com.dorsadex.spa.core.execution.constraints.api.BpInstanceStatusListener;
import com.dorsadex.spa.core.execution.constraints.api.BpInstanceStatusService;
import com.dorsadex.spa.core.execution.constraints.api.DuplicationCheckTaskStatus;
import com.dorsadex.spa.core.execution.constraints.impl.BotSourceZKNodeCachedListener;
import com.dorsadex.spa.core.execution.constraints.impl.BpInstanceStatusZKNodeCachedListener;
import com.dorsadex.spa.core.execution.constraints.impl.ZooKeeperConnectorQueueService;
import com.dorsadex.spa.core.execution.constraints.impl.ZookeeperDuplicationTaskControlService;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.locks.InterProcessMutex;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.ACL;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

/**
 * The coordination services as ZooKeeperConfig creates them, against an in-process ZooKeeper.
 */
class ZooKeeperServicesTest extends ZooKeeperTestServer {

    @Autowired
    BotSourceService botSourceService;
    @Autowired
    BotSourceZKNodeCachedListener botSourceListener;
    @Autowired
    BpInstanceStatusService bpInstanceStatusService;
    @Autowired
    BpInstanceStatusZKNodeCachedListener bpInstanceStatusListener;
    @Autowired
    ZookeeperDuplicationTaskControlService duplicationService;
    @Autowired
    ZooKeeperConnectorQueueService connectorQueueService;
    @Autowired
    CuratorFramework curator;
    @Autowired
    ZooKeeperPathService pathService;

    private final String id = UUID.randomUUID().toString();

    @Test
    void botSourceConfigIsCreatedUpdatedAndRead() {
        // A bot source that was never created reads as an empty Optional.
        assertThat(botSourceService.readBotSourceConfig(id)).isEmpty();

        botSourceService.createOrUpdateBotSource(new BotSource(id, 2, false));
        // The second call overwrites the first, so the read returns the later values 5 and true.
        botSourceService.createOrUpdateBotSource(new BotSource(id, 5, true));

        assertThat(botSourceService.readBotSourceConfig(id)).contains(new BotSource(id, 5, true));
    }

    @Test
    void taskInProgressTakesOneProcessingIdAndALock() throws Exception {
        botSourceService.registerTaskInProgress(id, "task-1");
        botSourceService.registerTaskInProgress(id, "task-2");

        assertThat(botSourceService.getTaskInProgressUuids(id)).containsExactlyInAnyOrder("task-1", "task-2");
        assertThat(botSourceService.getProcessingIdentifierForTaskInProgress(id, "task-1")).isEmpty();
        // Only the first caller can set the processing identifier. worker-a gets true, worker-b
        // gets false, and the stored value stays worker-a.
        assertThat(botSourceService.setProcessingIdentifierForTaskInProgress("task-1", id, "worker-a")).isTrue();
        assertThat(botSourceService.setProcessingIdentifierForTaskInProgress("task-1", id, "worker-b")).isFalse();
        assertThat(botSourceService.getProcessingIdentifierForTaskInProgress(id, "task-1")).contains("worker-a");

        // The lock is keyed by the single string passed here, the id and task name joined with a
        // dash.
        InterProcessMutex lock = botSourceService.getLockForBotSourceTask(id + "-task-1");
        assertThat(botSourceService.isBotSourceTaskLocked(id + "-task-1")).isFalse();
        // isBotSourceTaskLocked follows this mutex: false before acquire, true while it is held,
        // and false again after release.
        assertThat(lock.acquire(5, TimeUnit.SECONDS)).isTrue();
        assertThat(botSourceService.isBotSourceTaskLocked(id + "-task-1")).isTrue();
        lock.release();
        assertThat(botSourceService.isBotSourceTaskLocked(id + "-task-1")).isFalse();

        botSourceService.unregisterTaskInProgress(id, "task-1");
        // A second unregister of the same task is expected not to throw, and task-2 stays in
        // progress.
        botSourceService.unregisterTaskInProgress(id, "task-1");
        assertThat(botSourceService.isTaskInProgress(id, "task-1")).isFalse();
        assertThat(botSourceService.isTaskInProgress(id, "task-2")).isTrue();
    }

    @Test
    void botSourceListenerHearsConfigChangesAndCompletedTasks() throws Exception {
        BlockingQueue<String> heard = new LinkedBlockingQueue<>();
        botSourceListener.addClientListener(new BotSourceEventListener() {
            @Override
            public void onBotSourceConfigurationChange(String botSourceId) {
                heard.add("config " + botSourceId);
            }

            @Override
            public void onBotSourceTaskCompletion(String botSourceId, String taskUuid) {
                heard.add("done " + botSourceId + " " + taskUuid);
            }
        });
        botSourceListener.start();
        // The task is registered before the config change, so its later deletion is heard as a
        // task completion.
        botSourceService.registerTaskInProgress(id, "task-1");

        botSourceService.createOrUpdateBotSource(new BotSource(id, 3, true));
        assertThat(heard.poll(10, TimeUnit.SECONDS)).isEqualTo("config " + id);
        botSourceService.unregisterTaskInProgress(id, "task-1");
        String completion;
        // Further config events may arrive before the completion, so they are skipped. If a poll
        // times out, it leaves null and the loop stops.
        do {
            completion = heard.poll(10, TimeUnit.SECONDS);
        } while (completion != null && completion.startsWith("config"));

        assertThat(completion).isEqualTo("done " + id + " task-1");
        // the cache fetches the changed data in the background, maybe after the task node's deletion is heard
        await().atMost(10, TimeUnit.SECONDS)
                .untilAsserted(() -> assertThat(botSourceListener.getValue(id)).contains(new BotSource(id, 3, true)));
        // An unknown bot source reads as empty from the cache as well.
        assertThat(botSourceListener.getValue("missing-" + id)).isEmpty();
    }

    @Test
    void bpInstanceStatusIsRegisteredChangedAndHeard() throws Exception {
        BlockingQueue<String> heard = new LinkedBlockingQueue<>();
        bpInstanceStatusListener.addClientListener(new BpInstanceStatusListener() {
            @Override
            public void onActiveBpInstance(String bpUuid) {
                heard.add("added " + bpUuid);
            }

            @Override
            public void onBpInstanceStatusChanged(String bpUuid, BpInstanceStatus status) {
                heard.add(bpUuid + " " + status);
            }
        });
        bpInstanceStatusListener.start();
        // A bp id that was never registered reports NOT_EXIST.
        assertThat(bpInstanceStatusService.getBpInstanceStatus(id)).isEqualTo(BpInstanceStatus.NOT_EXIST);

        bpInstanceStatusService.registerActiveBpInstance(id);
        // Registering the instance is heard through onActiveBpInstance with its id.
        assertThat(heard.poll(10, TimeUnit.SECONDS)).isEqualTo("added " + id);
        assertThat(bpInstanceStatusService.isBpInstanceActive(id)).isTrue();
        assertThat(bpInstanceStatusService.getRegisteredBpIds()).contains(id);

        bpInstanceStatusService.changeInstanceStatus(id, BpInstanceStatus.PAUSED);
        assertThat(heard.poll(10, TimeUnit.SECONDS)).isEqualTo(id + " PAUSED");
        // Once paused, the instance is no longer active. The service, the cached value and the
        // full cache map all show PAUSED.
        assertThat(bpInstanceStatusService.isBpInstanceActive(id)).isFalse();
        assertThat(bpInstanceStatusListener.getValue(id)).isEqualTo(BpInstanceStatus.PAUSED);
        assertThat(bpInstanceStatusListener.getFullCacheRepresentation()).containsEntry(id, BpInstanceStatus.PAUSED);

        bpInstanceStatusService.unregisterBpInstance(id);
        assertThat(bpInstanceStatusService.getBpInstanceStatus(id)).isEqualTo(BpInstanceStatus.NOT_EXIST);
        // A status change on an unregistered instance does not bring it back, so it still reads
        // NOT_EXIST.
        bpInstanceStatusService.changeInstanceStatus(id, BpInstanceStatus.ACTIVE);
        assertThat(bpInstanceStatusService.getBpInstanceStatus(id)).isEqualTo(BpInstanceStatus.NOT_EXIST);
    }

    @Test
    void duplicationControlTracksTaskStatusPerBp() throws Exception {
        // The number and the id are joined with a colon, so 1 and control-1 give 1:control-1.
        String first = duplicationService.formChunkedControlId(1, "control-1");
        String second = duplicationService.formChunkedControlId(2, "control-2");
        assertThat(first).isEqualTo("1:control-1");
        assertThat(duplicationService.getRegisteredTaskStatus(id, first)).isEmpty();

        duplicationService.registerTask(id, first);
        duplicationService.registerTask(id, second);
        duplicationService.changeTaskStatus(id, first, DuplicationCheckTaskStatus.PROCESSING);
        // Registering first again after it moved to PROCESSING is expected to keep PROCESSING, not
        // reset it to CREATED.
        duplicationService.registerTask(id, first);

        assertThat(duplicationService.getRegisteredTaskStatus(id, first)).contains(DuplicationCheckTaskStatus.PROCESSING);
        assertThat(duplicationService.getRegisteredTaskStatus(id, second)).contains(DuplicationCheckTaskStatus.CREATED);
        // The lock is taken per bp and control id. Releasing it right away leaves nothing held for
        // the unregister calls below.
        InterProcessMutex lock = duplicationService.getLockForBotTask(id, first);
        assertThat(lock.acquire(5, TimeUnit.SECONDS)).isTrue();
        lock.release();

        duplicationService.unregisterTask(id, first);
        assertThat(duplicationService.getRegisteredTaskStatus(id, first)).isEmpty();
        // Removes all tasks still registered for the bp, here only second.
        duplicationService.unregisterAllTasksForBp(id);
        assertThat(duplicationService.getRegisteredTaskStatus(id, second)).isEmpty();
    }

    @Test
    void connectorQueuesAreRegisteredListedAndUnregistered() throws Exception {
        connectorQueueService.registerConnectorQueue("queue-" + id, "trigger-0");
        // Registering the same queue again replaces its value, so trigger-1 is listed and
        // trigger-0 is not.
        connectorQueueService.registerConnectorQueue("queue-" + id, "trigger-1");
        // a queue node that cannot be read is left out of the list, and the others are still listed
        curator.create().withACL(List.of(new ACL(ZooDefs.Perms.DELETE, ZooDefs.Ids.ANYONE_ID_UNSAFE)))
                .forPath(pathService.getConnectorQueueNode("unreadable-" + id), "trigger-2".getBytes());

        assertThat(connectorQueueService.getConnectorQueues()).containsEntry("queue-" + id, "trigger-1")
                .doesNotContainKey("unreadable-" + id);
        // The node was given only DELETE permission, so it can still be removed here even though
        // it could not be read.
        curator.delete().forPath(pathService.getConnectorQueueNode("unreadable-" + id));
        connectorQueueService.unregisterConnectorQueue("queue-" + id);
        // After unregistering, the queue no longer appears in the listing.
        assertThat(connectorQueueService.getConnectorQueues()).doesNotContainKey("queue-" + id);
    }
}
