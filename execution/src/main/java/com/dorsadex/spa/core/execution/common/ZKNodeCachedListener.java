/*
 * Keeps a Curator cache of one ZooKeeper path and sends every cache event to this object's own
 * CuratorCacheListener callbacks, which subclasses implement, on a dedicated single-thread
 * executor. start() starts the cache once and blocks until the initialized() callback releases the
 * semaphore. close() stops the cache and the executor. Subclasses keep client listeners of type T
 * in a copy-on-write list for notification, and expose cached values through getValue.
 */
package com.dorsadex.spa.core.execution.common;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.CuratorCache;
import org.apache.curator.framework.recipes.cache.CuratorCacheListener;

public abstract class ZKNodeCachedListener<T, K, V> implements CuratorCacheListener {

    protected final ZooKeeperPathService pathService;
    protected final CuratorCache zkCache;
    /**
     * Starts with zero permits, so start() waits until initialized() releases the first one.
     */
    private final Semaphore initCompletionSemaphore;
    /**
     * One thread, so callbacks run one at a time in arrival order and off Curator's own threads.
     */
    private final ExecutorService listenerExecutor;
    private volatile boolean running;
    protected final List<T> clientListeners = new CopyOnWriteArrayList<>();

    protected ZKNodeCachedListener(String path, ZooKeeperPathService pathService, CuratorFramework curator) {
        this.pathService = pathService;
        initCompletionSemaphore = new Semaphore(0);
        CuratorCache cache = CuratorCache.build(curator, path);
        // afterInitialized withholds the events of the initial load, so only changes made after
        // initialization reach the subclass callbacks; initialized() itself still arrives.
        CuratorCacheListener cacheListener = CuratorCacheListener
                .builder()
                .forAll(this)
                .afterInitialized()
                .build();
        ThreadFactory threadFactory = new BasicThreadFactory.Builder().namingPattern(String.format("[%s] ZK-Node-Listener", path)).build();
        listenerExecutor = Executors.newSingleThreadExecutor(threadFactory);
        cache.listenable().addListener(cacheListener, listenerExecutor);

        zkCache = cache;
    }

    public synchronized void start() {
        // The running flag turns repeat calls into no-ops; synchronized makes concurrent callers
        // wait until the first one has seen the initial load.
        if (!running) {
            running = true;
            zkCache.start();

            // blocks until the cache reports its initial load
            initCompletionSemaphore.acquireUninterruptibly();
        }
    }

    public void addClientListener(T connectorOperations) {
        clientListeners.add(connectorOperations);
    }

    @Override
    public void initialized() {
        CuratorCacheListener.super.initialized();
        initCompletionSemaphore.release();
    }

    public synchronized void close() {
        running = false;
        zkCache.close();
        listenerExecutor.shutdown();
    }

    public abstract V getValue(K key);

    /**
     * Subclasses that can expose their whole cache override this; the default always throws.
     */
    public Map<K, V> getFullCacheRepresentation() {
        throw new UnsupportedOperationException("There is no default implementation");
    }

}
