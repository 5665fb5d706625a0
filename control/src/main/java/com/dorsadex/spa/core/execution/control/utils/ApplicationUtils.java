package com.dorsadex.spa.core.execution.control.utils;

/**
 * App settings read before the Spring context exists: each is a system property or, failing that,
 * an environment variable of the same name.
 */
public final class ApplicationUtils {

    private static final String DEATH_PILL_ENABLED = "CONFIG_DEATH_PILL_ENABLED";
    private static final String WORKER_CLUSTER_NODE = "CONFIG_WORKER_CLUSTER_NODE";
    private static final String WORKER_GROUP_ID = "CONFIG_WORKER_GROUP_ID";
    private static final String DEATH_PILL_COUNT_ROOT_NODE = "/control-tower/death-pill/";

    private ApplicationUtils() {
    }

    public static boolean isDeathPillActivated() {
        return Boolean.parseBoolean(get(DEATH_PILL_ENABLED));
    }

    /**
     * @return true when the app runs on a node of the cluster that the control tower manages
     */
    public static boolean isCluster() {
        // Only presence counts: an empty value still means cluster.
        return get(WORKER_CLUSTER_NODE) != null;
    }

    /**
     * @return the ZooKeeper node of the death pill counter of this worker group
     */
    public static String getDeathPillCountPath() {
        // Example: group id g1 gives /control-tower/death-pill/g1.
        return DEATH_PILL_COUNT_ROOT_NODE + get(WORKER_GROUP_ID);
    }

    private static String get(String name) {
        // A system property wins over the environment variable; null when neither is set.
        return System.getProperty(name, System.getenv(name));
    }
}
