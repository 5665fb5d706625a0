/*
 * Gives Spring tests that use the ZooKeeperConfig beans one in-process ZooKeeper for the whole
 * JVM: the static server starts as soon as the class loads, and its address becomes the connect
 * string of the context.
 */
package com.dorsadex.spa.core.execution;

import com.dorsadex.spa.core.execution.config.ZooKeeperConfig;

import org.apache.curator.test.TestingServer;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

/**
 * The beans ZooKeeperConfig creates, against an in-process ZooKeeper that lives as long as the test JVM.
 */
@SpringJUnitConfig(ZooKeeperConfig.class)
abstract class ZooKeeperTestServer {

    /**
     * Static, so every subclass and every context in the same JVM shares this one server, and
     * nothing here closes it.
     */
    static final TestingServer ZOOKEEPER = start();

    private static TestingServer start() {
        try {
            return new TestingServer(true);
        } catch (Exception e) {
            throw new IllegalStateException("ZooKeeper test server did not start", e);
        }
    }

    @DynamicPropertySource
    static void settings(DynamicPropertyRegistry registry) {
        registry.add("spring.cloud.zookeeper.connect-string", ZOOKEEPER::getConnectString);
    }
}
