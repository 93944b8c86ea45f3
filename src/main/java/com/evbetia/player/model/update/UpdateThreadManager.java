/*
 * Runs the player's background work on three thread pools plus any named single-thread schedulers,
 * all registered by name in one bidirectional map. init builds a two-thread fixed-delay scheduler,
 * an update pool and a worker pool. Both pools take an unbounded PriorityBlockingQueue, so queued
 * tasks wait in order of their compareTo value. Recurring schedules keep their ScheduledFuture in
 * a weak map keyed by the task, and cancel uses that map to stop them. shutdown stops and awaits
 * every registered executor and clears the fields; init calls it first, so a second init replaces
 * the pools instead of adding to them.
 */
package com.evbetia.player.model.update;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.util.Strings;
import com.evbetia.util.OsUtil;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class UpdateThreadManager extends Loggable implements IThreadManager {
	
	/**
	 * Name-to-executor registry holding the three pools from init and each executor from
	 * createSingleThreadExecutor; the inverse view lets detachExecutor find a name from an
	 * executor. Every access synchronizes on this map.
	 */
	BiMap<String, ExecutorService> createdExecutors = HashBiMap.create();
	private ScheduledThreadPoolExecutor scheduledExecutor;

	private ThreadPoolExecutor updateExecutor;

	private ThreadPoolExecutor workerExecutor;
	/**
	 * Maps each recurring task to its future; weak keys and weak values let entries vanish once a
	 * task or future is no longer referenced elsewhere. Access synchronizes on the map.
	 */
	WeakHashMap<Object, WeakReference<ScheduledFuture<?>>> scheduledTasks = new WeakHashMap<Object, WeakReference<ScheduledFuture<?>>>();
	
	public static interface PriorityRunnable extends Runnable, Comparable<PriorityRunnable> {
		int getPriority();
	}
	
	/**
	 * Base for ordered tasks: a PriorityBlockingQueue hands out the smallest priority value first,
	 * so a task with priority -100 runs before one with 0 when both are waiting.
	 */
	public static abstract class PriorityTask implements PriorityRunnable {
		private int priority;
		
		public PriorityTask(int priority) {
			super();
			this.priority = priority;
		}

		public int getPriority() {
			return priority;
		}
		
		@Override
		public int compareTo(PriorityRunnable another) {
			// Negative when this task's priority is smaller, which puts it nearer the queue head.
			return priority - another.getPriority();
		}
	}
	
	@Override
	public void scheduleRecurrentUpdate(int order, final PriorityRunnable updateTask, final int delay, final int initialDelay) {
		// Dropping any earlier schedule of the same task first keeps one recurring run per task,
		// so rescheduling with a new delay replaces the old schedule.
		cancel(updateTask);
		try {
			synchronized (this.scheduledTasks) {
				// Fixed delay means each run starts delay milliseconds after the previous one
				// ends; with initialDelay 0 and delay 1000 the task runs at once, then one second
				// after each finish.
				ScheduledFuture<?> future = this.scheduledExecutor.scheduleWithFixedDelay(updateTask, initialDelay, delay, TimeUnit.MILLISECONDS);
				scheduledTasks.put(updateTask, new WeakReference<ScheduledFuture<?>>(future));
			}
		}
		catch (Throwable t) {
			reportUnexpected("scheduleRecurrentUpdate", t);
		}
	}

	@Override
	public void runUpdate(int order, final PriorityRunnable updateTask) {
		try {
			// The task itself goes into the priority queue, so it is compared against the other
			// PriorityRunnable entries there; a failure such as rejection after shutdown is
			// reported, not thrown.
			this.updateExecutor.execute(updateTask);
		}
		catch (Throwable t) {
			reportUnexpected("runUpdate", t);
		}
	}

	@Override
	public void execute(final Runnable task) {
		// The default order -100 puts plain tasks ahead of waiting tasks with higher order values.
		execute(-100, task);
	}
	
	@Override
	public void execute(int order, final Runnable task) {
		if (isLogTrace())
			logTrace("queuing " + Strings.systemToString(task) + " " + task);
		// Wrapping gives the plain Runnable a priority so the worker pool's priority queue can
		// order it; the wrapper also logs, at trace level, when the task actually starts.
		PriorityTask orderedTask = new PriorityTask(order) {
			@Override
			public void run() {
				if (isLogTrace())
					logTrace("executing " + Strings.systemToString(task) + " " + task);
				task.run(); 
			}
		};
		
		try {
			this.workerExecutor.execute(orderedTask);
		}
		catch (Throwable t) {
			reportUnexpected("execute", t);
		}
	}

	@Override
	public void cancel(final Runnable updateTask) {
		// remove only finds a Runnable still waiting in a queue; a task that is already running is
		// not stopped here.
		if (this.updateExecutor.remove(updateTask)) {
			if (isLogTrace()) {
    			logTrace("cancel task: updateExecutor removed " + Strings.systemToString(updateTask) + " " + updateTask);
			}
		}
		if (this.scheduledExecutor.remove(updateTask)) {
			if (isLogTrace()) {
    			logTrace("cancel task: scheduledExecutor removed " + Strings.systemToString(updateTask) + " " + updateTask);
			}
		}
		if (this.workerExecutor.remove(updateTask)) {
			if (isLogTrace()) {
    			logTrace("cancel task: workerExecutor removed " + Strings.systemToString(updateTask) + " " + updateTask);
			}
		}
		
		synchronized (this.scheduledTasks) {
			WeakReference<ScheduledFuture<?>> futureRef = this.scheduledTasks.get(updateTask);
			if (futureRef != null) {
				ScheduledFuture<?> future = futureRef.get();
				if (future != null) {
					// cancel(true) interrupts a run in progress; purge then takes the cancelled
					// entry out of the scheduler's queue at once instead of leaving it there until
					// its due time.
					future.cancel(true);
					this.scheduledExecutor.purge();
					this.scheduledTasks.remove(updateTask);
					futureRef.clear();
					if (isLogTrace()) {
						logTrace("cancel task: scheduledExecutor purged " + Strings.systemToString(updateTask) + " " + updateTask);
					}
				}
			}
		}
	}

	@Override
	public void init(IAppContext appContext) {
		shutdown(appContext);
		
		appContext.getLogger().debug(this, "initializing update thread manager");

		// Thread priorities are 5 for scheduled threads, 2 for update threads and
		// Thread.MIN_PRIORITY + 3 = 4 for worker threads; threads are named name-0, name-1 and so
		// on.
		this.scheduledExecutor = new ScheduledThreadPoolExecutor(2, createThreadFactory("update-worker-scheduled", 5));

		BlockingQueue<Runnable> q = new PriorityBlockingQueue<Runnable>(2048);
        // Core and maximum size are both 2 with an unbounded queue, so the pool never grows past
        // two threads; 2048 is only the queue's initial capacity.
        this.updateExecutor = new ThreadPoolExecutor(2, 2, 10000L, TimeUnit.MILLISECONDS, q, createThreadFactory("update-worker", 2));

        BlockingQueue<Runnable> topQ = new PriorityBlockingQueue<Runnable>(2048);
        this.workerExecutor = new ThreadPoolExecutor(2, 2, 60000L, TimeUnit.MILLISECONDS, topQ, createThreadFactory("execute-worker", Thread.MIN_PRIORITY + 3));
        
        synchronized (createdExecutors) {
        	createdExecutors.put("WorkerExecutor", this.updateExecutor);
        	createdExecutors.put("PriorityExecutor", this.workerExecutor);
        	createdExecutors.put("ScheduledExecutor", this.scheduledExecutor);
        }
	}

	@Override
	public void shutdown(IAppContext appContext) {
		// A null update pool means init has not run or shutdown already ran, so only the final
		// debug line is logged.
		if (this.updateExecutor != null) {
			if (appContext.getLogger().isDebug(this) && !OsUtil.isWindows())
				appContext.getLogger().debug(this, "shutting down update thread manager");
			
			// All three own pools stop accepting work before any waiting starts, so new
			// submissions are rejected while the waits below run.
			this.scheduledExecutor.shutdown();
			
			this.updateExecutor.shutdown();

			this.workerExecutor.shutdown();
			
			synchronized (createdExecutors) {
				// Iterates over a copy because shutdownExecutor calls detachExecutor, which
				// removes entries from the map during the loop; Java monitors are reentrant, so
				// that nested synchronized block does not block.
				Set<ExecutorService> executors = new HashSet<ExecutorService>(createdExecutors.values());
				
				// shutdown() is sent to every other executor first and each is awaited afterwards
				// for up to 12 seconds, so they wind down in parallel rather than one after
				// another.
				for (ExecutorService executor : executors) {
					if (executor != this.updateExecutor && executor != this.workerExecutor && executor != this.scheduledExecutor) {
						executor.shutdown();
					}
				}

				for (ExecutorService executor : executors) {
					if (executor != this.updateExecutor && executor != this.workerExecutor && executor != this.scheduledExecutor) {
						shutdownExecutor(executor, 12);
					}
				}
			}
			
			// The own pools are awaited after the named ones; each wait lasts up to 12 seconds,
			// plus 5 more if forced.
			shutdownExecutor(this.scheduledExecutor, 12);

			shutdownExecutor(this.workerExecutor, 12);

			shutdownExecutor(this.updateExecutor, 12);
			
			this.updateExecutor = null;
			this.scheduledExecutor = null;
			this.workerExecutor = null;
			
			synchronized (createdExecutors) {
				createdExecutors.clear();
			}
		}
		appContext.getLogger().debug(this, "finished shutting down update thread manager");
	}
	
	public static ThreadFactory createThreadFactory(String name, int threadPriority) {
		// Guava builder; %d is replaced by a counter kept per factory, starting at 0.
		return (new ThreadFactoryBuilder()).setPriority(threadPriority).setNameFormat(name + "-%d").build();
	}
	
	@Override
	public ScheduledExecutorService createSingleThreadExecutor(String name, final int threadPriority) {
		ScheduledExecutorService result;
		
		synchronized (createdExecutors) {
			ExecutorService service = createdExecutors.get(name);
			// An executor under the same name that has been shut down is replaced, so a caller
			// asking again after shutdown gets a live one.
			if (service == null || service.isShutdown()) {
				ThreadFactory tf = createThreadFactory(name, threadPriority);
				result = Executors.newSingleThreadScheduledExecutor(tf);
				createdExecutors.put(name, result);
			}
			else {
				// Names are shared with init's pools: "ScheduledExecutor" returns the shared
				// scheduler, while "PriorityExecutor" is a ThreadPoolExecutor and throws here.
				if (!(service instanceof ScheduledExecutorService))
					throw new RuntimeException("service " + name + " exists but is not a scheduled service");
				result = (ScheduledExecutorService) service;
			}
		}
		
		return result;
	}
	
	@Override
	public void shutdownExecutor(ExecutorService service, final int timeout) {
		shutdownExecutor(detachExecutor(service), service, timeout);
	}

	@Override
	public String detachExecutor(ExecutorService service) {
		String name;
		synchronized (createdExecutors) {
			// Looks up the name by executor; the entry is removed in a separate block below.
			name = createdExecutors.inverse().get(service);
		}
		
		if (name == null) {
			// An unregistered executor is still shut down, under its toString name; the exception
			// only supplies a stack trace for the log.
			logError("no executor registered for " + service, new Exception("no such executor"));
			name = service.toString();
		}
		else
			synchronized (createdExecutors) {
				createdExecutors.inverse().remove(service);
			}
		return name;
	}

	/**
	 * Waits up to timeout seconds. If the wait throws, or a positive timeout runs out, it forces
	 * shutdownNow and waits up to 5 more seconds. A timeout of 0 only starts an orderly shutdown.
	 */
	protected void shutdownExecutor(final String name,
			ExecutorService executorService, final int timeout) {
		logDebug("shutting down " + name);
		// An executor that has already terminated skips straight to the final check.
		if (!executorService.isTerminated()) {
			executorService.shutdown();
			// awaitTermination with 0 returns at once, so with timeout 0 the executor is left to
			// finish its queue, and the check below logs it as not terminated if it is still
			// running.
			try {
				//wait for thread to end
				if (!executorService.awaitTermination(timeout, TimeUnit.SECONDS) && timeout > 0)
					throw new TimeoutException(name + " did not terminate");
			}
			catch(Exception ex) {
				logError(name + " executor terminate timeout, forcing executor shutdown", ex);
				// shutdownNow interrupts running tasks and drops the queued ones.
				executorService.shutdownNow();
				try {
					executorService.awaitTermination(5, TimeUnit.SECONDS);
				}
				catch(Exception ex2) {
					logError(name + " executor shutdown timeout!!!", ex2);			
				}
			}
		}
		// Reached after normal termination as well as after the forced path; only an executor that
		// is still running is logged.
		if (!executorService.isTerminated())
			logDebug(name + " was not terminated!");
	}

	private void reportUnexpected(String msg, Throwable ex) {
		// Passes a null first argument to the app-wide unexpected-error reporter.
		AppContext.getInstance().reportUnexpectedError(null, msg, ex);
	}

}
