/*
 * A static three-thread pool shared by all callers. start creates the pool once and later calls
 * keep it. execute needs start to have run first, because before that the executor is null.
 */
package com.syvovio.task;

import android.os.AsyncTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后台任务：在应用的后台线程池上运行的 AsyncTask。start() 在应用启动时建好线程池。
 */
public abstract class BackgroundTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
	public static ExecutorService executor;

	public static synchronized void start() {
		if (executor == null) {
			executor = Executors.newFixedThreadPool(3);
		}
	}

	public static void execute(Runnable runnable) {
		executor.execute(runnable);
	}
}
