/*
 * Tests AppStateService's status transitions, each of which reports whether it was applied, along
 * with its thread tracking and its sum of processing time.
 */
package com.dorsadex.spa.core.execution.control.state;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class AppStateServiceTest {

    private final AppStateService service = new AppStateService();

    @Test
    void deathPillIsTakenThenAppliedAndNothingFollows() {
        // Applying fails before the pill is taken: put comes first, then apply.
        assertThat(service.applyDeathPill()).isFalse();
        assertThat(service.putDeathPill()).isTrue();
        assertThat(service.isDeathPillReceived()).isTrue();
        // Once the pill is taken, the soft memory limit can no longer be applied.
        assertThat(service.applySoftMemoryThresholdExceed()).isFalse();
        assertThat(service.applyDeathPill()).isTrue();
        assertThat(service.isDeathPillApplied()).isTrue();
        // Once applied, a second pill is refused and the status stays READY_TO_DIE.
        assertThat(service.putDeathPill()).isFalse();
        assertThat(service.getAppState().getStatus()).isEqualTo(AppStatus.READY_TO_DIE);
    }

    @Test
    void limitStatusesAreReachedOnlyFromInProgressAndAreFinal() {
        assertThat(service.applySoftMemoryThresholdExceed()).isTrue();
        assertThat(service.isSoftMemoryThresholdExceed()).isTrue();
        // After the soft memory limit, neither a death pill nor the emergency stop can be applied.
        assertThat(service.putDeathPill()).isFalse();
        assertThat(service.applyTaskProcessingTimeLimitExceededEmergencyStop()).isFalse();

        AppStateService other = new AppStateService();
        assertThat(other.applyTaskProcessingTimeLimitExceededEmergencyStop()).isTrue();
        assertThat(other.getAppState().getStatus()).isEqualTo(AppStatus.EXECUTION_TIME_LIMIT_EMERGENCY_STOP);
    }

    @Test
    void appIsBusyWhileAThreadHoldsATaskAndCountsProcessingTime() {
        // Thread 1 is only active, while thread 2 holds a task. Releasing 1 leaves the app busy,
        // and releasing 2 frees it.
        service.markThreadAsActive(1L);
        service.registryTask(2L, "task-1");
        service.releaseThread(1L);
        assertThat(service.isAppBusy()).isTrue();
        service.releaseThread(2L);
        assertThat(service.isAppBusy()).isFalse();

        // Times add up: 40 + 2 = 42.
        service.addProcessingTime(40);
        service.addProcessingTime(2);
        assertThat(service.getAppState().getProcessingTime()).isEqualTo(42);
    }
}
