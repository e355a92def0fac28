/*
 * Defines two named Spring thread pools, one for AI generation work and one for AI polling, each
 * sized from its own properties with built-in defaults. Both beans go through one private builder
 * that clamps the settings, makes a full pool run overflow tasks on the submitting thread, and
 * waits for running work at shutdown. @EnableAsync turns on Spring's handling of @Async methods,
 * which can select a pool by these bean names.
 */
package com.selmevia.orion.editor.config;

import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Configuration
@EnableAsync
public class AsyncConfig {

    @Bean("aiTaskExecutor")
    public Executor aiTaskExecutor(@Value("${ai.executor.corePoolSize:8}") int corePoolSize,
                                   @Value("${ai.executor.maxPoolSize:16}") int maxPoolSize,
                                   @Value("${ai.executor.queueCapacity:1000}") int queueCapacity,
                                   @Value("${ai.executor.keepAliveSeconds:60}") int keepAliveSeconds,
                                   @Value("${ai.executor.awaitTerminationSeconds:60}") int awaitTerminationSeconds) {
        return buildExecutor(corePoolSize, maxPoolSize, queueCapacity, keepAliveSeconds, awaitTerminationSeconds,
                "AI-Async-");
    }

    @Bean("aiPollingExecutor")
    public Executor aiPollingExecutor(@Value("${ai.polling.executor.corePoolSize:12}") int corePoolSize,
                                      @Value("${ai.polling.executor.maxPoolSize:32}") int maxPoolSize,
                                      @Value("${ai.polling.executor.queueCapacity:500}") int queueCapacity,
                                      @Value("${ai.polling.executor.keepAliveSeconds:60}") int keepAliveSeconds,
                                      @Value("${ai.polling.executor.awaitTerminationSeconds:60}") int awaitTerminationSeconds) {
        return buildExecutor(corePoolSize, maxPoolSize, queueCapacity, keepAliveSeconds, awaitTerminationSeconds,
                "AI-Poll-");
    }

    private Executor buildExecutor(int corePoolSize,
                                   int maxPoolSize,
                                   int queueCapacity,
                                   int keepAliveSeconds,
                                   int awaitTerminationSeconds,
                                   String threadNamePrefix) {
        // Core size is at least 1, and max is raised to core when configured lower; for example
        // core 8 with max 4 becomes max 8, because the underlying ThreadPoolExecutor rejects a max
        // below core.
        int sanitizedCorePoolSize = Math.max(1, corePoolSize);
        int sanitizedMaxPoolSize = Math.max(sanitizedCorePoolSize, maxPoolSize);
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(sanitizedCorePoolSize);        // Number of threads to keep alive
        executor.setMaxPoolSize(sanitizedMaxPoolSize);          // Max number of threads for spikes
        // A negative capacity becomes 0, in which case Spring hands tasks straight to threads
        // instead of queuing them.
        executor.setQueueCapacity(Math.max(0, queueCapacity));  // Queue size before new threads are created
        executor.setKeepAliveSeconds(Math.max(0, keepAliveSeconds));  // Idle threads get cleaned up
        executor.setThreadNamePrefix(threadNamePrefix);         // For easier debugging
        // With all max threads busy and the queue full, the thread that submits the task runs it
        // itself, so the submitter slows down and the task is not dropped.
        executor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy()); // Fallback when full
        // At shutdown, queued and running tasks may finish for up to awaitTerminationSeconds
        // before the pool is stopped.
        executor.setWaitForTasksToCompleteOnShutdown(true);
        executor.setAwaitTerminationSeconds(Math.max(0, awaitTerminationSeconds));
        // initialize builds the underlying pool from the settings above, so every setter must come
        // before it.
        executor.initialize();
        return executor;
    }
}
