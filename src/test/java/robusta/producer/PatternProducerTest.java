/*
 * Runs two producers over a one-store sampler, stops one by interrupt and the other by
 * stopRunning. It checks that each draws about once a second, calls end before being marked
 * stopped, and puts one pattern on the shared queue for each draw.
 */
package robusta.producer;

import static org.junit.Assert.*;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;

import robusta.consumer.Pattern;
import robusta.lod.Triplestore;
import robusta.lod.TriplestoreSample;
import robusta.lod.TriplestoreSampler;

public class PatternProducerTest {

	static class Producer extends PatternProducer {
		int draws = 0;
		boolean ended = false;
		Producer(BlockingQueue<Pattern> queue, TriplestoreSampler sampler) {
			super(queue, sampler);
		}
		public void draw(TriplestoreSample sample) throws InterruptedException {
			draws++;
			consume(new Pattern() {});
		}
		protected void end() {
			// ended is true only if end runs before the producer reports itself stopped.
			ended = !isStopped();
		}
	}

	@Test
	public void drawsOnceASecondUntilStopped() throws Exception {
		TriplestoreSampler sampler = new TriplestoreSampler() {
			// The constant weight and unreachable URL are harmless because this draw never
			// queries.
			public long getWeight(Triplestore triplestore) { return 1; }
			public double getDrawnWeight(long weight) { return weight; }
		};
		sampler.addTriplestore(new Triplestore("http://localhost/sparql"));
		BlockingQueue<Pattern> queue = new LinkedBlockingQueue<Pattern>();
		Producer interrupted = new Producer(queue, sampler);
		Producer stopped = new Producer(queue, sampler);
		interrupted.start();
		stopped.start();
		// At one draw a second, 2.5 s allows two or three draws.
		Thread.sleep(2500);
		interrupted.interrupt();
		stopped.stopRunning();
		interrupted.join(500);
		stopped.join(1500);
		for(Producer p : new Producer[] {interrupted, stopped}) {
			assertTrue(p.draws >= 2 && p.draws <= 3);
			assertTrue(p.ended && p.isStopped());
		}
		// Each draw queues exactly one pattern.
		assertEquals(interrupted.draws + stopped.draws, queue.size());
	}
}
