/*
 * Declares the AMQP beans: a default connection factory, an admin, two named templates and a
 * default template. The default factory, the admin and each named template get a
 * CachingConnectionFactory of their own, all built by createConnectionFactory from the same
 * properties and each with its own four executors; the default template shares the default
 * factory. Every factory and executor made is recorded so destroy can close and stop them when the
 * context shuts down.
 */
package com.dorsadex.spa.core.execution.amqp.conf;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ConnectionFactoryConfiguration implements DisposableBean {
    private static final Logger logger = LoggerFactory.getLogger(ConnectionFactoryConfiguration.class);

    /**
     * Empty by default; when set, the address list is used instead of host and port.
     */
    @Value("${spring.rabbitmq.addresses:}")
    private String addresses;

    @Value("${spring.rabbitmq.host:localhost}")
    private String host;

    @Value("${spring.rabbitmq.port:5672}")
    private int port;

    @Value("${spring.rabbitmq.username:guest}")
    private String username;

    @Value("${spring.rabbitmq.password:guest}")
    private String password;

    @Value("${spring.rabbitmq.virtual-host:bep}")
    private String vhost;

    @Value("${spring.rabbitmq.cache.channel.size:25}")
    private int channelCacheSize;

    @Value("${rabbitmq.threads.shared:1}")
    private int countSharedThreads;

    @Value("${rabbitmq.threads.connection-factory:1}")
    private int countConnectionFactoryThreads;

    /**
     * Requested from the broker as the channel maximum for each connection.
     */
    @Value("${spring.rabbitmq.max-channels:2047}")
    private int maxChannels;

    /**
     * Filled by createConnectionFactory; read only by destroy.
     */
    private final List<CachingConnectionFactory> connectionFactories = new ArrayList<>();
    private final List<ExecutorService> executors = new ArrayList<>();

    /**
     * Closes the connections of every factory made here (the admin's and the named templates' are no beans, so
     * nothing else closes them), then stops the threads of all of them.
     */
    @Override
    public void destroy() {
        connectionFactories.forEach(CachingConnectionFactory::destroy);
        // shutdown refuses new tasks but does not wait for or interrupt running ones.
        executors.forEach(ExecutorService::shutdown);
    }

    @Bean
    public ConnectionFactory getConnectionFactory() {
        ConnectionFactory connectionFactory = createConnectionFactory();
        // The identity hash tells the separate factories apart in the logs.
        logger.info("Creation of default connection factory {}", System.identityHashCode(connectionFactory));
        return connectionFactory;
    }

    @Bean
    public AmqpAdmin amqpAdmin() {
        ConnectionFactory connectionFactory = createConnectionFactory();
        logger.info("Creation of RabbitAmdin with separate connection factory {}", System.identityHashCode(connectionFactory));
        return new RabbitAdmin(connectionFactory);
    }

    @Bean(name = "rabbitTemplateResultQueue")
    public RabbitTemplate resultRabbitTemplate() {
        ConnectionFactory connectionFactory = createConnectionFactory();
        return new RabbitTemplate(connectionFactory);
    }

    @Bean(name = "rabbitTemplateWorkerEventQueue")
    public RabbitTemplate workerEventRabbitTemplate() {
        ConnectionFactory connectionFactory = createConnectionFactory();
        return new RabbitTemplate(connectionFactory);
    }

    @Bean
    public RabbitTemplate rabbitTemplate(final ConnectionFactory connectionFactory) {
        // The injected factory is the ConnectionFactory bean from getConnectionFactory, since the
        // admin's and the named templates' factories are not beans.
        return new RabbitTemplate(connectionFactory);
    }

    private ThreadFactory createThreadFactory(final String namingPattern) {
        // BasicThreadFactory formats the pattern with a thread counter; these patterns have no
        // placeholder, so all threads of one executor share one name.
        return new BasicThreadFactory.Builder()
                .namingPattern(namingPattern)
                .build();
    }

    private <T extends ExecutorService> T register(final T executor) {
        // Every executor goes through here so destroy can stop it.
        executors.add(executor);
        return executor;
    }

    private ConnectionFactory createConnectionFactory() {
        CachingConnectionFactory connectionFactory =
                new CachingConnectionFactory(host, port);

        // setAddresses overrides the host and port given to the constructor.
        if (!StringUtils.isEmpty(addresses)) {
            connectionFactory.setAddresses(addresses);
        }

        connectionFactory.setUsername(username);
        connectionFactory.setPassword(password);
        connectionFactory.setVirtualHost(vhost);
        connectionFactory.setChannelCacheSize(channelCacheSize);
        // Correlated confirms and returns let templates on this factory learn whether the broker
        // accepted or returned a published message.
        connectionFactory.setPublisherConfirmType(CachingConnectionFactory.ConfirmType.CORRELATED);
        connectionFactory.setPublisherReturns(true);
        connectionFactory.getRabbitConnectionFactory().setRequestedChannelMax(maxChannels);

        // Each executor is registered as it is built; a thread count below 1 makes
        // newFixedThreadPool throw IllegalArgumentException and bean creation fails.
        connectionFactory.getRabbitConnectionFactory().setSharedExecutor(register(Executors.newFixedThreadPool(
                countSharedThreads,
                createThreadFactory("Rabbit Shared Executor")
        )));

        connectionFactory.getRabbitConnectionFactory().setHeartbeatExecutor(register(Executors.newSingleThreadScheduledExecutor(
                createThreadFactory("Rabbit Heartbeat Executor")
        )));

        connectionFactory.getRabbitConnectionFactory().setShutdownExecutor(register(Executors.newSingleThreadExecutor(
                createThreadFactory("Rabbit Shutdown Executor")
        )));

        connectionFactory.setExecutor(register(Executors.newFixedThreadPool(
                countConnectionFactoryThreads,
                createThreadFactory("ConnectionFactory Executor")
        )));

        // Recorded only after full setup, so destroy never sees a half-built factory.
        connectionFactories.add(connectionFactory);
        return connectionFactory;
    }
}
