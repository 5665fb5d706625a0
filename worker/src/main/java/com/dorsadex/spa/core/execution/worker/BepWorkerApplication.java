/*
 * Boots the worker as a Spring Boot app that scans every com.dorsadex.spa package, with scheduling
 * on, and starts the worker's components through the launcher bean only after the context reports
 * it is ready.
 */
package com.dorsadex.spa.core.execution.worker;

import com.dorsadex.spa.core.execution.worker.configuration.BepWorkerLauncher;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Starts the worker: the 'execution-worker' profile (application.properties) and, once the context is up,
 * the worker's components.
 */
@SpringBootApplication(scanBasePackages = "com.dorsadex.spa")
@EnableScheduling
public class BepWorkerApplication {

    public static void main(String[] args) {
        SpringApplication.run(BepWorkerApplication.class, args);
    }

    @EventListener(ApplicationReadyEvent.class)
    public void launchBepComponents(ApplicationReadyEvent event) {
        // With getBeanProvider and ifAvailable, a context with no BepWorkerLauncher bean still
        // starts and simply launches nothing.
        event.getApplicationContext().getBeanProvider(BepWorkerLauncher.class)
                .ifAvailable(BepWorkerLauncher::launchBepComponents);
    }
}
