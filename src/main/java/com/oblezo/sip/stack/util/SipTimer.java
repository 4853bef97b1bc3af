package com.oblezo.sip.stack.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 定时器队列，<p/>
 * 所有 timer job 在 同一个 scheduler 中执行；<p/>
 *
 */
public class SipTimer {
	
	/**
	 * Used when initialize() is called without an argument; explicit counts must be within
	 * 1..MAX_TIMER_THREADS.
	 */
	private static final int DEFAULT_TIMER_QUEUE_THREADS_NUMBER = 10;
	private static final int MAX_TIMER_THREADS = 1000;
	
	/**
	 * 一次定时任务 可以延期的 最长时间, ms;
	 * 默认 60s;<p/>
	 */
	static long maxDelayMs = 60000;
	
	// custom scheduler, if not null, will be used instead of default scheduler 
	static ScheduledExecutorService customScheduler;
	
	/*
	 * If custom scheduler is not given in setCustomScheduledExecutorService before 'initialize' method 
	 * is invoked, then this scheduler will be created and used. 
	 */
	static ScheduledExecutorService scheduler;
	
	protected final static Logger log = LoggerFactory.getLogger("SipTimer");

	/**
	 * Sets maximum delay in milliseconds before a timer job is executed.
	 */
	public static void setMaxDelayMs(long maxDelayMs) {
		if (maxDelayMs < 0)
			throw new IllegalArgumentException("max delay cannot be negative");
		// Only stored here; insert() does not check waits against this limit.
		SipTimer.maxDelayMs = maxDelayMs;
	}
	
	/**
	 * Sets the customScheduledExecutorService that would be used to instead of default scheduler.<p/>
	 * @param customScheduledExecutorService 自定义 scheduler;
	 */
	public static void setCustomScheduledExecutorService(ScheduledExecutorService customScheduledExecutorService) {
		// Takes effect only if set before initialize(); later calls do not replace an already
		// chosen scheduler.
		customScheduler = customScheduledExecutorService;
	}
	
	/**
	 * Initializes timer. Must be invoked. 
	 */
	public static void initialize() {
		initialize(DEFAULT_TIMER_QUEUE_THREADS_NUMBER);
	}
	
	/**
	 * Initializes timer.
	 * 
	 * @param queueThreadsNumber 线程池线程数量
	 */	
	public static void initialize(int queueThreadsNumber) {
		// Accepts 1 to 1000 threads inclusive; 0, negative or larger values throw.
		if (1 > queueThreadsNumber || queueThreadsNumber > MAX_TIMER_THREADS) {
			throw new IllegalArgumentException("Wrong value of argument: timer queue threads number=" + queueThreadsNumber);
		}
		// A custom scheduler makes the thread count unused; the caller owns that scheduler's
		// sizing.
		if(customScheduler == null) {
			scheduler = Executors.newScheduledThreadPool(queueThreadsNumber);
		} else {
			scheduler = customScheduler;
		}
	}
	
	/**
	 * SIP timer queue初始化标记;
	 */
	public static boolean isInitialized() {
		return scheduler != null;
	}
	
	public static void insert(MVTimerJob _Job, long _Wait) {	
		// Recorded before scheduling so the job knows its due time; e.g. now 1000 ms plus wait 250
		// gives 1250.
		_Job.absoluteTimeMs = System.currentTimeMillis() + _Wait;
		// Throws NullPointerException if initialize() has not run, because scheduler is still
		// null.
		_Job.scheduledFuture = scheduler.schedule(_Job, _Wait, TimeUnit.MILLISECONDS);
        if (log.isDebugEnabled()) {
			log.debug("Timer insert:" + _Job + ", wait:" + _Wait);
        }		
	}
	
	public static void remove(MVTimerJob _Job) {		
		if (_Job == null) {
			log.debug("timer job is null");
			return;
		}			
		// Zero marks the job as no longer pending, even when there is no future to cancel.
		_Job.absoluteTimeMs = 0;
		ScheduledFuture timerTask = _Job.scheduledFuture;
		if (timerTask == null) {
			log.debug("scheduledFuture is null");
			return;
		}
		// false lets a job already running finish; only pending runs are stopped.
		timerTask.cancel(false);	
    }
}
