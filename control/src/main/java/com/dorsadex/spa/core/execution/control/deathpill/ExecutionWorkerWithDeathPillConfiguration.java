/*
 * Registers a Curator SharedCount bean only under the execution-worker profile and only when the
 * DeathPillEnabled condition matches. The bean is a shared integer kept at the path from
 * ApplicationUtils.getDeathPillCountPath, and Spring calls its close method when the context shuts
 * down.
 */
package com.dorsadex.spa.core.execution.control.deathpill;

import com.dorsadex.spa.core.execution.control.configuration.DeathPillEnabled;
import com.dorsadex.spa.core.execution.control.utils.ApplicationUtils;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.shared.SharedCount;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

@Configuration
@Profile("execution-worker")
@Conditional(DeathPillEnabled.class)
public class ExecutionWorkerWithDeathPillConfiguration {

    private static final Logger logger = LoggerFactory.getLogger(ExecutionWorkerWithDeathPillConfiguration.class);

    @Bean(destroyMethod = "close")
    public SharedCount deathPillCounter(CuratorFramework curatorFramework) { // NOSONAR
        String deathPillCountPath = ApplicationUtils.getDeathPillCountPath();
        logger.info("Init death pill counter '{}'", deathPillCountPath);
        // The 0 is the seed value Curator uses when the node does not exist yet; an existing count
        // at that path is kept.
        return new SharedCount(curatorFramework, deathPillCountPath, 0);
    }

}
