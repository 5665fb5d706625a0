/*
 * Builds one ZooKeeper client, plus the services and node-cache listeners that work through it.
 * Every other bean here receives the same CuratorFramework and the same ZooKeeperPathService, so
 * they all share one connection and one source of paths. The client bean is skipped when the
 * condition finds a CuratorFramework already registered, and that one is injected instead. Because
 * the class is lazy, no bean here is created until something asks for it. The client and the three
 * listeners are closed when the context shuts down.
 */
package com.dorsadex.spa.core.execution.config;

import com.dorsadex.spa.core.execution.common.ZooKeeperPathService;
import com.dorsadex.spa.core.execution.connectors.impl.ExternalConnectorsConfigZKNodeCachedListener;
import com.dorsadex.spa.core.execution.connectors.impl.ZookeeperExternalConnectorConfigService;
import com.dorsadex.spa.core.execution.constraints.api.BotSourceService;
import com.dorsadex.spa.core.execution.constraints.api.BpInstanceStatusService;
import com.dorsadex.spa.core.execution.constraints.impl.BotSourceZKNodeCachedListener;
import com.dorsadex.spa.core.execution.constraints.impl.BpInstanceStatusZKNodeCachedListener;
import com.dorsadex.spa.core.execution.constraints.impl.ZooKeeperBotSourceService;
import com.dorsadex.spa.core.execution.constraints.impl.ZooKeeperBpInstanceStatusService;
import com.dorsadex.spa.core.execution.constraints.impl.ZooKeeperConnectorQueueService;
import com.dorsadex.spa.core.execution.constraints.impl.ZookeeperDuplicationTaskControlService;

import org.apache.commons.lang3.StringUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Primary;

@Lazy
@Configuration
public class ZooKeeperConfig {

    @Bean(destroyMethod = "close")
    @Primary
    @Conditional(NoRegisteredCuratorBeanCondition.class)
    public CuratorFramework curatorFramework(@Value("${spring.cloud.zookeeper.connect-string}") String zkConnectString,
                                             @Value("${spring.cloud.zookeeper.base-sleep-time-ms:50}") int baseSleepTimeMs,
                                             @Value("${spring.cloud.zookeeper.max-retries:10}") int maxRetries,
                                             @Value("${spring.cloud.zookeeper.max-sleep-ms:500}") int maxSleepMs,
                                             @Value("${spring.cloud.zookeeper.max-close-wait-ms:1000}") int maxCloseWaitMs,
                                             @Value("${spring.cloud.zookeeper.connect.timeout-ms:15000}") int connectionTimeoutMs,
                                             @Value("${spring.cloud.zookeeper.session.timeout-ms:40000}") int sessionTimeOutMs,
                                             @Value("${spring.cloud.zookeeper.wait-for-shutdown-ms:500}") int waitForShutdownMs) {
        // The connect string has no default. A missing or blank property therefore fails creation
        // of this bean, rather than yielding a client that has nowhere to connect.
        if (StringUtils.isBlank(zkConnectString)) {
            throw new IllegalStateException("Zookeeper connect string is not provided.");
        }

        CuratorFrameworkFactory.Builder zkBuilder = CuratorFrameworkFactory.builder();
        // Retry delays grow exponentially from baseSleepTimeMs and are capped at maxSleepMs. With
        // the defaults, that means up to 10 retries, starting around 50 ms and never waiting more
        // than 500 ms between attempts.
        zkBuilder.connectString(zkConnectString)
                .connectionTimeoutMs(connectionTimeoutMs)
                .sessionTimeoutMs(sessionTimeOutMs)
                .maxCloseWaitMs(maxCloseWaitMs)
                .waitForShutdownTimeoutMs(waitForShutdownMs)
                .retryPolicy(new ExponentialBackoffRetry(baseSleepTimeMs, maxRetries, maxSleepMs));
        CuratorFramework curator = zkBuilder.build();
        // The client is started before it is returned, so every service and listener below
        // receives a client that is already connecting.
        curator.start();
        return curator;
    }

    @Bean
    public ZooKeeperPathService zkPathService() {
        return new ZooKeeperPathService();
    }

    /**
     * Bot source and BP instance status are published under their API interface types. Callers
     * that depend on BotSourceService or BpInstanceStatusService therefore get these
     * ZooKeeper-based implementations.
     */
    @Bean
    public BotSourceService zooKeeperBotSourceService(CuratorFramework curator, ZooKeeperPathService zkPathService) {
        return new ZooKeeperBotSourceService(curator, zkPathService);
    }

    @Bean
    public BpInstanceStatusService zooKeeperBpInstanceStatusService(CuratorFramework curator, ZooKeeperPathService zkPathService) {
        return new ZooKeeperBpInstanceStatusService(curator, zkPathService);
    }

    @Bean
    public ZookeeperDuplicationTaskControlService zookeeperDuplicationTaskControlService(CuratorFramework curator, ZooKeeperPathService zkPathService) {
        return new ZookeeperDuplicationTaskControlService(curator, zkPathService);
    }

    @Bean
    public ZookeeperExternalConnectorConfigService zookeeperExternalConnectorConfigService(CuratorFramework curator, ZooKeeperPathService zkPathService) {
        return new ZookeeperExternalConnectorConfigService(curator, zkPathService);
    }

    //event
    @Bean(destroyMethod = "close")
    public BotSourceZKNodeCachedListener botSourceNodeEventProcessor(CuratorFramework curator, ZooKeeperPathService zkPathService) {
        // The listeners take the path service first and the client second, the reverse of the
        // service constructors. Each listener is closed on shutdown through its destroyMethod.
        return new BotSourceZKNodeCachedListener(zkPathService, curator);
    }

    @Bean(destroyMethod = "close")
    public BpInstanceStatusZKNodeCachedListener bpInstanceStatusEventProcessor(CuratorFramework curator, ZooKeeperPathService zkPathService) {
        return new BpInstanceStatusZKNodeCachedListener(zkPathService, curator);
    }

    @Bean(destroyMethod = "close")
    public ExternalConnectorsConfigZKNodeCachedListener externalConnectorsConfigZKNodeCachedListener(CuratorFramework curator, ZooKeeperPathService zkPathService) {
        return new ExternalConnectorsConfigZKNodeCachedListener(zkPathService, curator);
    }

    @Bean
    public ZooKeeperConnectorQueueService zooKeeperConnectorQueueService(CuratorFramework curator, ZooKeeperPathService zkPathService) {
        return new ZooKeeperConnectorQueueService(curator, zkPathService);
    }
}
