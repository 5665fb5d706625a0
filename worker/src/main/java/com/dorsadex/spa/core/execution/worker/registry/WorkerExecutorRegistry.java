/*
 * Maps task types to executor bean names while the bean factory is post-processed, then fetches
 * the matching executor bean from the application context on each lookup. postProcessBeanFactory
 * reads the task type from the WorkerExecutor annotation metadata of each bean definition and
 * stores only the bean name, so no executor beans are created at that stage. getExecutorByTaskType
 * resolves that name through the context, which setApplicationContext must have supplied first.
 */
package com.dorsadex.spa.core.execution.worker.registry;

import com.dorsadex.spa.core.execution.worker.executor.annotation.WorkerExecutor;
import com.dorsadex.spa.core.execution.worker.executor.api.TaskExecutor;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("execution-worker")
public class WorkerExecutorRegistry implements BeanFactoryPostProcessor, ApplicationContextAware {

    private ApplicationContext context;
    /**
     * Keyed by task type. If two executors declare the same type, the bean scanned later
     * overwrites the earlier entry.
     */
    private Map<String, String> taskExecutors = new HashMap<>();

    public TaskExecutor getExecutorByTaskType(String taskType) {

        if (taskType == null) {
            throw new IllegalArgumentException("Task type is null");
        }

        String executorName = taskExecutors.get(taskType);
        if (executorName == null) {
            throw new IllegalArgumentException("Can't find executor for task type " + taskType);
        }

        // The named bean is cast to TaskExecutor, so a WorkerExecutor-annotated bean of any other
        // type fails here with a ClassCastException.
        return (TaskExecutor) context.getBean(executorName);
    }

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory configurableListableBeanFactory) {
        String[] beanNamesForAnnotation = configurableListableBeanFactory.getBeanNamesForAnnotation(WorkerExecutor.class);
        for (String beanName : beanNamesForAnnotation) {

            // Assumes every annotated bean has an AnnotatedBeanDefinition, since its annotation
            // metadata is needed to read the task type; any other kind of definition fails the
            // cast.
            AnnotatedBeanDefinition beanDefinition = (AnnotatedBeanDefinition) configurableListableBeanFactory.getBeanDefinition(beanName);

            String taskType = getTaskType(beanDefinition);

            taskExecutors.put(taskType, beanName);
        }
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.context = applicationContext;
    }

    private String getTaskType(AnnotatedBeanDefinition beanDefinition) {
        Set<String> annotationTypes = beanDefinition.getMetadata().getAnnotationTypes();
        // Matches annotation types by a substring of the simple name, so any annotation whose name
        // contains "WorkerExecutor" qualifies, and findAny picks one when several match. If none
        // matches, bean factory processing fails with IllegalStateException.
        String workerExecutorAnnotation = annotationTypes.stream()
                .filter(type -> type.contains(WorkerExecutor.class.getSimpleName()))
                .findAny()
                .orElseThrow(() -> new IllegalStateException("Could not find WorkerExecutor annotationType!"));

        Map<String, Object> annotationAttributes = beanDefinition.getMetadata().getAnnotationAttributes(workerExecutorAnnotation);

        // Yields null if the annotation has no task type attribute, and that null is then stored
        // as a map key.
        return (String) annotationAttributes.get(WorkerExecutor.TASK_TYPE);
    }
}
