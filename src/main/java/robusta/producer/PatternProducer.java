/*
 * Runs a sampling loop on its own thread: each round takes a sample from the sampler, passes any
 * non-null sample to the subclass's draw, and pads the round to at least one second. Subclasses
 * hand results to consume, which feeds the shared blocking queue. stopRunning or an
 * InterruptedException ends the loop, then end runs and isStopped becomes true.
 */
package robusta.producer;

import java.util.concurrent.BlockingQueue;

import org.apache.log4j.Logger;

import robusta.consumer.Pattern;
import robusta.lod.Triplestore;
import robusta.lod.TriplestoreSample;
import robusta.lod.TriplestoreSampler;

public abstract class PatternProducer extends Thread {
	private static Logger logger = Logger.getLogger(PatternProducer.class);
	
	private volatile boolean isRunning = true;
	protected void begin() {}
	protected void end() {}
	
	@Override
	public void run() {
		isRunning = true;
		isStopped = false;
		
		logger.debug("start " + this.getName());
		begin();
		
		// Checked once per round, so stopRunning takes effect only after the current round.
		while(isRunning) {
			try {
				execute();
			} catch(InterruptedException e) {
				isRunning = false;
			}
		}
		
		end();
		logger.debug("stop " + this.getName());
		
		isStopped = true;
	}
	
	/**
	 * True before run starts and after end returns, so callers can poll it to await shutdown.
	 */
	private volatile boolean isStopped = true;
	
	public class WeightedTriplestore {
		long weight = 0;
		Triplestore triplestore = null;

		public WeightedTriplestore(Triplestore triplestore, long weight) {
			super();
			this.triplestore = triplestore;
			this.weight = weight;
		}
	}
	
	private TriplestoreSampler sampler;
	private BlockingQueue<Pattern> queue;
	public PatternProducer(BlockingQueue<Pattern> queue, TriplestoreSampler sampler) {
		this.queue = queue;
		this.sampler = sampler;
	}
	
	private final void execute() throws InterruptedException {
		long before = System.currentTimeMillis();
			TriplestoreSample sample = sampler.sample();
			
			if(sample != null) {
				draw(sample);
			}
		long after = System.currentTimeMillis();
		
		// each round takes at least one second
		if(after - before < 1000) {
			// A 300 ms round sleeps 700 ms; rounds of 1000 ms or more never sleep.
			sleep(1000 - (after - before));
		}
		
	}
	
	public final void consume(Pattern pattern) throws InterruptedException {
		// Blocks while the queue is full, which slows draw down to the consumer's pace.
		queue.put(pattern);
	}
	
	public boolean isStopped() {
		return isStopped;
	}
	
	abstract public void draw(TriplestoreSample sample) throws InterruptedException;

	public void stopRunning() {
		isRunning = false;
	}
}
