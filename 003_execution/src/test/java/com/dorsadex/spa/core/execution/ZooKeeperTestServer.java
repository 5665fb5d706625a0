package com.dorsadex.spa.core.execution;

import org.apache.curator.test.TestingServer;

/**
 * Starts an in-process ZooKeeper for a test class.
 */
final class ZooKeeperTestServer {

    private ZooKeeperTestServer() {
    }

    static TestingServer start() {
        try {
            return new TestingServer(true);
        } catch (Exception e) {
            throw new IllegalStateException("ZooKeeper test server did not start", e);
        }
    }
}
