/*
 * Checks that a consumer thread calls begin, passes every queued pattern to consume even when one
 * throws, calls end, and drains the queue before stopping when interrupted. It then checks that
 * stopRunning ends a consumer blocked on an empty queue.
 */
package robusta.consumer;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;

public class PatternConsumerTest {

	@Test
	public void consumesEveryPatternAndDrainsOnInterrupt() throws Exception {
		LinkedBlockingQueue<Pattern> queue = new LinkedBlockingQueue<Pattern>();
		Pattern failing = new Pattern() {};
		List<String> calls = new ArrayList<String>();
		PatternConsumer consumer = new PatternConsumer(queue) {
			public void begin() { calls.add("begin"); }
			public void consume(Pattern pattern) throws Exception {
				calls.add("consume");
				if(pattern == failing) {
					throw new Exception("failing pattern");
				}
			}
			public void end() { calls.add("end"); }
		};
		// The consumed counter is static and shared with other tests, so only the difference is
		// checked.
		long consumedBefore = PatternConsumer.getConsumedPatternNumber();
		queue.put(new Pattern() {});
		queue.put(failing);
		for(int i = 0; i < 20; i++) {
			queue.put(new Pattern() {});
		}
		consumer.start();
		consumer.interrupt();
		consumer.join(2000);
		assertTrue(consumer.isStopped());
		// Twenty-two patterns are queued, but the one whose consume throws is expected not to be
		// counted, giving 21.
		assertEquals(21, PatternConsumer.getConsumedPatternNumber() - consumedBefore);
		// 24 calls are expected: begin, 22 consume calls and end.
		assertEquals(24, calls.size());
		assertEquals("begin", calls.get(0));
		assertEquals("end", calls.get(23));
		assertTrue(queue.isEmpty());

		// stopRunning ends a consumer that waits on an empty queue
		PatternConsumer waiting = new PatternConsumer(queue) {
			public void begin() {}
			public void consume(Pattern pattern) {}
			public void end() { calls.add("end"); }
		};
		waiting.start();
		// Waits until the thread blocks on the empty queue, so stopRunning is tested against a
		// waiting consumer.
		while(waiting.getState() != Thread.State.WAITING) {
			Thread.sleep(10);
		}
		waiting.stopRunning();
		waiting.join(2000);
		assertTrue(waiting.isStopped());
		// The waiting consumer adds one more "end" to the shared list, making 25.
		assertEquals(25, calls.size());
	}
}
