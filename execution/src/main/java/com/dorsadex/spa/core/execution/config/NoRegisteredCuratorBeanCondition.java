/*
 * A Spring condition that lets a bean be registered only when no CuratorFramework bean is present
 * yet. When the resource loader is an ApplicationContext, it looks the client up by type in the
 * whole context. Otherwise it checks the bean factory for a bean definition by name. The result is
 * logged and then inverted.
 */
package com.dorsadex.spa.core.execution.config;

import org.apache.curator.framework.CuratorFramework;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class NoRegisteredCuratorBeanCondition implements Condition {
    private static final Logger logger = LoggerFactory.getLogger(NoRegisteredCuratorBeanCondition.class);

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        boolean curatorRegistered = false;
        // Only an ApplicationContext offers getBean here. Without one, the name "curatorFramework"
        // is checked, which is the name that ZooKeeperConfig's factory method gives its bean.
        if (context.getResourceLoader() instanceof ApplicationContext) {
            ApplicationContext ac = (ApplicationContext) context.getResourceLoader();
            curatorRegistered = isCuratorFrameworkBeanExisted(ac);
        } else {
            ConfigurableListableBeanFactory bf = context.getBeanFactory();
            // A null bean factory counts as no client registered, so the condition matches.
            if (bf != null) {
                curatorRegistered = bf.containsBeanDefinition("curatorFramework");
            }
        }
        logger.info("Curator framework bean registered : {}", curatorRegistered);
        return !curatorRegistered;
    }

    private boolean isCuratorFrameworkBeanExisted(ApplicationContext ac) {
        boolean isBeanExisted = true;
        // Any BeansException from this lookup, not only a missing bean, is read as no bean.
        try {
            ac.getBean(CuratorFramework.class);
        } catch (BeansException ignore) {
            isBeanExisted = false;
        }
        return isBeanExisted;
    }
}
