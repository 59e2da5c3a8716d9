package robusta.consumer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

/**
 * Describes the consumer side of the producer/consumer pattern.
 */
public abstract class PatternConsumer extends Thread {

	private static Logger logger = Logger.getLogger(PatternConsumer.class);

	/**
	 * the queue 
	 */
	protected BlockingQueue<Pattern> queue;

	/**
	 * if the consumer is running
	 */
	private volatile boolean isRunning = true;

	/**
	 * if the consumer is stopped
	 */
	private volatile boolean isStopped = true;

	/**
	 * the number of consumed pattern
	 */
	private static final AtomicLong consumedPatternNumber = new AtomicLong();

	/**
	 * the constructor
	 * @param queue the queue
	 */
	public PatternConsumer(BlockingQueue<Pattern> queue) {
		this.queue 		= queue;
	}

	@Override
	public void run() {
		isRunning = true;
		isStopped = false;
		logger.debug("start " + getName());
		begin();
		Pattern pattern = null;
		// An interrupt only clears isRunning, so the loop still drains any patterns left in the
		// queue before ending.
		while(isRunning || !queue.isEmpty()) {
			try {
				pattern = queue.take();
				consume(pattern);
				// The counter is static, so it totals the patterns consumed by every consumer
				// instance.
				consumedPatternNumber.incrementAndGet();
			} catch (Exception e) {
				// Exceptions from consume are logged, so one failing pattern does not stop the
				// thread.
				if(e instanceof InterruptedException) {
					isRunning = false;
				} else {
					logger.warn(e, e);
				}
			}
		}
		end();
		logger.debug("stop " + getName());
		// Set only after end() has returned, so isStopped reports a fully finished consumer.
		isStopped = true;
	}

	/**
	 * tell if the consumer is stopped
	 * @return if the consumer is stopped
	 */
	public boolean isStopped() {
		return isStopped;
	}

	/**
	 * stop the consumer
	 */
	public void stopRunning() {
		isRunning = false;
		interrupt();
	}

	/**
	 * return the number of consumed pattern
	 * @return the number of consumed pattern
	 */
	public static long getConsumedPatternNumber() {
		return consumedPatternNumber.get();
	}

	/**
	 * starts to running
	 */
	public abstract void begin();
	
	/**
	 * consume the given pattern
	 * @param pattern the pattern to consume
	 */
	public abstract void consume(Pattern pattern) throws Exception;
	
	/**
	 * end the running
	 */
	public abstract void end();
}
