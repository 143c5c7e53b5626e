/*
 * Holds one process-wide fixed pool of five threads, created eagerly when the class loads. submit
 * queues each runnable onto it, and tasks beyond five wait. The returned Future is dropped, so a
 * task's exception is not passed back to the caller.
 */
package selbeRex.mobile.android.apis.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 线程池类
 * 
 * 
 */
public class ThreadPool {
	private static ThreadPool threadPool = new ThreadPool();
	private ExecutorService executor;

	private ThreadPool() {
		executor = Executors.newFixedThreadPool(5);
	}

	/** 提交数据跑线程runnable */
	public static void submit(Runnable runnable) {
		threadPool.executor.submit(runnable);
	}

}
