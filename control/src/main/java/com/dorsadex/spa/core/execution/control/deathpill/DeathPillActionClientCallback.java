package com.dorsadex.spa.core.execution.control.deathpill;

/**
 * What the app does when it takes a death pill and when it applies it.
 */
public interface DeathPillActionClientCallback {

    /**
     * Called only after the status has moved to GET_DEATH_PILL.
     */
    void onDeathPillRetrieved();

    /**
     * Called only after the status has moved to READY_TO_DIE.
     */
    void onDeathPillApplied();
}
