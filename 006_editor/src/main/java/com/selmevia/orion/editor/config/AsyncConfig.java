package com.selmevia.orion.editor.config;

import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * Configures the async task pools for AI enrichment.
 */
@Configuration
@EnableAsync
public class AsyncConfig {

	/**
	 * Executor for AI tasks.
	 *
	 * Properties:
	 * - ai.executor.corePoolSize: minimum threads to maintain (default: 8)
	 * - ai.executor.maxPoolSize: maximum threads (default: 16)
	 * - ai.executor.queueCapacity: task queue capacity (default: 1000)
	 * - ai.executor.keepAliveSeconds: idle thread timeout before removal (default: 60)
	 * - ai.executor.awaitTerminationSeconds: graceful shutdown timeout (default: 60)
	 */
	@Bean(name = "aiTaskExecutor")
	public Executor aiTaskExecutor(
		@Value("${ai.executor.corePoolSize:8}") int corePoolSize,
		@Value("${ai.executor.maxPoolSize:16}") int maxPoolSize,
		@Value("${ai.executor.queueCapacity:1000}") int queueCapacity,
		@Value("${ai.executor.keepAliveSeconds:60}") int keepAliveSeconds,
		@Value("${ai.executor.awaitTerminationSeconds:60}") int awaitTerminationSeconds) {
		// Sizes come from ai.executor.* properties; out-of-range values are clamped in
		// buildExecutor rather than failing startup.
		return buildExecutor(
			corePoolSize,
			maxPoolSize,
			queueCapacity,
			keepAliveSeconds,
			awaitTerminationSeconds,
			"AI-Async-");
	}

	/**
	 * Executor for AI polling, kept separate from the task pool.
	 *
	 * Properties:
	 * - ai.polling.executor.corePoolSize: minimum threads (default: 12)
	 * - ai.polling.executor.maxPoolSize: maximum threads (default: 32)
	 * - ai.polling.executor.queueCapacity: task queue capacity (default: 500)
	 * - ai.polling.executor.keepAliveSeconds: idle thread timeout (default: 60)
	 * - ai.polling.executor.awaitTerminationSeconds: graceful shutdown timeout (default: 60)
	 */
	@Bean(name = "aiPollingExecutor")
	public Executor aiPollingExecutor(
		@Value("${ai.polling.executor.corePoolSize:12}") int corePoolSize,
		@Value("${ai.polling.executor.maxPoolSize:32}") int maxPoolSize,
		@Value("${ai.polling.executor.queueCapacity:500}") int queueCapacity,
		@Value("${ai.polling.executor.keepAliveSeconds:60}") int keepAliveSeconds,
		@Value("${ai.polling.executor.awaitTerminationSeconds:60}") int awaitTerminationSeconds) {
		// A separate pool means poll tasks never wait behind up to 1000 queued AI tasks, and the
		// two pools fill up and fall back to the caller independently.
		return buildExecutor(
			corePoolSize,
			maxPoolSize,
			queueCapacity,
			keepAliveSeconds,
			awaitTerminationSeconds,
			"AI-Poll-");
	}

	/**
	 * Executor for AI build tasks; rejects tasks once the queue is full.
	 */
	@Bean(name = "aiBuildExecutor")
	public Executor aiBuildExecutor(
		@Value("${ai.build.executor.corePoolSize:2}") int corePoolSize,
		@Value("${ai.build.executor.maxPoolSize:4}") int maxPoolSize,
		@Value("${ai.build.executor.queueCapacity:1000}") int queueCapacity) {
		// Unlike buildExecutor, a full queue here throws back to the submitter instead of running
		// the task on the caller's thread.
		ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
		executor.setCorePoolSize(Math.max(1, corePoolSize));
		// Max is raised to the clamped core. For example, core=6 and max=4 gives max=6, because a
		// thread pool refuses a max below its core.
		executor.setMaxPoolSize(Math.max(Math.max(1, corePoolSize), maxPoolSize));
		// At least 1, so tasks are buffered up to the queue limit rather than needing a free
		// thread at the moment they are submitted.
		executor.setQueueCapacity(Math.max(1, queueCapacity));
		executor.setThreadNamePrefix("AI-Build-");
		// The task is dropped and the caller gets an exception; whoever submits to this pool must
		// handle the rejection.
		executor.setRejectedExecutionHandler(new ThreadPoolExecutor.AbortPolicy());
		executor.setWaitForTasksToCompleteOnShutdown(true);
		// Fixed at 60 seconds; this pool has no property for the shutdown wait.
		executor.setAwaitTerminationSeconds(60);
		executor.initialize();
		return executor;
	}

	/**
	 * Builds a configured ThreadPoolTaskExecutor with shared settings.
	 *
	 * Configuration details:
	 * - Pool sizes are clamped so core is at least 1 and max is at least core.
	 * - CallerRunsPolicy: rejected tasks execute synchronously in caller thread,
	 *   preventing silent task loss and providing natural backpressure.
	 *
	 * @param corePoolSize minimum threads to maintain
	 * @param maxPoolSize maximum threads (only used if queue is full)
	 * @param queueCapacity task queue capacity
	 * @param keepAliveSeconds idle thread timeout
	 * @param awaitTerminationSeconds graceful shutdown timeout
	 * @param threadNamePrefix thread naming prefix for diagnostics
	 * @return configured executor ready for use
	 */
	private Executor buildExecutor(
		int corePoolSize,
		int maxPoolSize,
		int queueCapacity,
		int keepAliveSeconds,
		int awaitTerminationSeconds,
		String threadNamePrefix) {
		// Threads beyond core start only once the queue is full. With the task pool defaults, a
		// 9th thread appears only after 1000 tasks are queued.
		int sanitizedCorePoolSize = Math.max(1, corePoolSize);
		// Max must be at least core, or the underlying ThreadPoolExecutor throws on creation. For
		// example, core=20 and max=16 gives max=20.
		int sanitizedMaxPoolSize = Math.max(sanitizedCorePoolSize, maxPoolSize);
		ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
		executor.setCorePoolSize(sanitizedCorePoolSize);
		executor.setMaxPoolSize(sanitizedMaxPoolSize);
		// A value of 0 or less means no buffering: each task goes straight to a thread, and extra
		// threads start immediately up to max.
		executor.setQueueCapacity(Math.max(0, queueCapacity));
		// A thread pool rejects a negative keep-alive, so it is clamped. With 0, idle threads
		// above core exit at once.
		executor.setKeepAliveSeconds(Math.max(0, keepAliveSeconds));
		executor.setThreadNamePrefix(threadNamePrefix);
		// When the queue and max threads are both saturated, the submitting thread runs the task
		// itself, which slows producers instead of dropping work.
		executor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
		// On context close, queued and running tasks are allowed to finish for up to
		// awaitTerminationSeconds before the pool is stopped.
		executor.setWaitForTasksToCompleteOnShutdown(true);
		executor.setAwaitTerminationSeconds(Math.max(0, awaitTerminationSeconds));
		executor.initialize();
		return executor;
	}
}
