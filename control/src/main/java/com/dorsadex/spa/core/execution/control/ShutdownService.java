/*
 * Ends the worker process with exit code 100, either at once or after closing the Spring context.
 * A shutdown can also be requested first and carried out later, when processShutdownIfRequested is
 * called.
 */
package com.dorsadex.spa.core.execution.control;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.stereotype.Service;

@Service
public class ShutdownService {
    private static final Logger logger = LoggerFactory.getLogger(ShutdownService.class);

    private static final int EMERGENCY_EXIT_CODE = 100;

    @Autowired
    private ConfigurableApplicationContext context;

    /**
     * Set by requestShutdown and never cleared here; read by processShutdownIfRequested.
     */
    private boolean shutdownRequested;

    /**
     * This method will stop application on worker-side.
     */
    public void emergencyShutdown() {
        // Does not return normally; the JVM runs its shutdown hooks and halts with code 100.
        System.exit(EMERGENCY_EXIT_CODE);
    }

    /**
     * Closes the application context and then exits the process.
     */
    public void closeContextAndStopApp() {
        try {
            context.close();
            logger.warn("Worker context stop finished");
        } finally {
            emergencyShutdown(); // exits even if closing the context fails
        }
    }

    public void processShutdownIfRequested() {
        if (shutdownRequested) {
            closeContextAndStopApp();
        }
    }

    public void requestShutdown() {
        logger.warn("Worker shutdown was requested");
        shutdownRequested = true;
    }
}
