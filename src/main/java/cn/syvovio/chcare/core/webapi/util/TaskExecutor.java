/*
 * Runs submitted Callables on one lazily created, fixed-size thread pool with a bounded fair
 * queue, wrapping each in a FutureTask so callers read results through its Future.
 */
package cn.syvovio.chcare.core.webapi.util;

import com.syvovio.common.Logger;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 用于执行接口请求或者其它任务的线程池类
 */
public class TaskExecutor {

	public static class InstanceHolder {
		private static TaskExecutor instance;

		/**
		 * Synchronized so concurrent first calls create only one TaskExecutor.
		 */
		public static synchronized TaskExecutor getInstance() {
			if (instance == null) {
				instance = new TaskExecutor();
			}
			return instance;
		}
	}

	private ExecutorService executor;

	private TaskExecutor() {
		if (executor == null) {
			// 线程池中核心池的大小
			int corePoolSize = Math.min(3, (int) (Runtime.getRuntime().availableProcessors() * 1.2 + 1.0));
			// 线程池的最大数量
			int maximumPoolSize = corePoolSize;
			// 当线程池中超过corePoolSize数量的空闲线程最大存活时间；可以allowCoreThreadTimeOut(true)
			// 使得核心线程有效时间
			long keepAliveTime = 10000;
			// 线程池所使用的缓冲队列大小
			int capacity = 20;
			// 等待队列，当任务很多并且超过maximumPoolSize的时候，就会保存在这里；一般用ArrayBlockingQueue和LinkedBlockingQueue
			BlockingQueue<Runnable> workQueue = new ArrayBlockingQueue<Runnable>(capacity, true);
			// Core size is min(3, (int)(cpus*1.2+1)): one CPU gives 2, two give 3, four give
			// min(3,5)=3. With max equal to core the keep-alive never applies; once all threads
			// are busy and 20 tasks wait, execute rejects.
			executor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.MILLISECONDS, workQueue);
		}
	}

	/**
	 * 在线程池中执行任务
	 * 
	 * @param task
	 * 
	 * @return 任务的Future，提交失败时为null
	 */
	public <T> Future<T> submit(Callable<T> task) {
		Future<T> ftask = null;
		try {
			ftask = new FutureTask<T>(task);
			// A rejection thrown here is caught, logged and turned into a null return, so callers
			// must check for null.
			executor.execute((FutureTask<T>) ftask);
		} catch (Exception e) {
			Logger.logError(this, e);
			ftask = null;
		}
		return ftask;
	}
}
