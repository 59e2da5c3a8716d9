/*
 * The library's example: it does a caller's part and no more.
 * From the project's root, once the build has filled target/lib and driver/:
 *   java -cp "target/classes:target/lib/*" example/Example.java robusta.properties http://localhost:3030/ds/sparql [more endpoints]
 */
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.jena.query.QuerySolution;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import robusta.RobustaConfiguration;
import robusta.consumer.Pattern;
import robusta.consumer.PatternConsumer;
import robusta.lod.SimpleSparqlQuerier;
import robusta.lod.TimerSparqlQuerier;
import robusta.lod.Triplestore;
import robusta.lod.TriplestorePoolManager;
import robusta.lod.TriplestoreSample;
import robusta.lod.TriplestoreSampler;
import robusta.producer.PatternProducer;

public class Example {

	/**
	 * a drawn triple and the weight of its sample
	 */
	static class TriplePattern extends Pattern {
		final String triple;
		final double weight;

		TriplePattern(String triple, double weight) {
			this.triple = triple;
			this.weight = weight;
		}
	}

	/**
	 * weighs a store by its number of triples and draws it by the square root of that number
	 */
	static class TripleCountSampler extends TriplestoreSampler {
		public long getWeight(Triplestore triplestore) {
			// A one-element array lets the anonymous querier's fact write the count; it stays 0
			// when the query fails or the thread is interrupted.
			long[] count = {0};
			try {
				new SimpleSparqlQuerier("SELECT (COUNT(*) AS ?n) WHERE { ?s ?p ?o }", triplestore) {
					public boolean fact(QuerySolution qs) {
						count[0] = qs.getLiteral("n").getLong();
						// The COUNT query yields a single row, so returning false stops after it.
						return false;
					}
				}.execute();
			} catch (InterruptedException e) {
				// Restores the interrupt flag so the caller's loop still sees it, and the method
				// returns a weight of 0.
				Thread.currentThread().interrupt();
			}
			return count[0];
		}

		public double getDrawnWeight(long weight) {
			// The square root flattens size gaps: stores of 100 and 400 triples get drawn weights
			// 10 and 20, so the smaller is drawn one time in three rather than one in five.
			return Math.sqrt(weight);
		}
	}

	/**
	 * fetches the triple at the index of the sample
	 */
	static class TripleProducer extends PatternProducer {
		TripleProducer(BlockingQueue<Pattern> queue, TriplestoreSampler sampler) {
			super(queue, sampler);
		}

		public void draw(TriplestoreSample sample) throws InterruptedException {
			String[] triple = {null};
			// OFFSET picks the triple at the sampled index, and LIMIT 1 returns only that triple;
			// the sampler test expects the index to lie between 0 and the store's weight minus
			// one.
			new TimerSparqlQuerier("SELECT ?s ?p ?o WHERE { ?s ?p ?o } OFFSET " + sample.index + " LIMIT 1", sample.triplestore) {
				public boolean fact(QuerySolution qs) {
					timer();
					triple[0] = qs.get("s") + " " + qs.get("p") + " " + qs.get("o");
					return true;
				}
			}.execute();
			// Stays null when the query fails or returns no row, and then nothing is queued.
			if(triple[0] != null) {
				consume(new TriplePattern(triple[0], sample.weight));
			}
		}
	}

	/**
	 * prints each pattern
	 */
	static class PrintingConsumer extends PatternConsumer {
		PrintingConsumer(BlockingQueue<Pattern> queue) {
			super(queue);
		}

		public void begin() {}

		public void consume(Pattern pattern) {
			// The cast holds because main puts only this producer's TriplePatterns on the queue.
			TriplePattern p = (TriplePattern) pattern;
			System.out.println("drawn (weight " + p.weight + "): " + p.triple);
		}

		public void end() {}
	}

	public static void main(String[] args) throws Exception {
		// The console logger shows the pool's messages; ExampleTest expects a line "disable
		// <endpoint>" for a dead store.
		BasicConfigurator.configure();
		Logger.getRootLogger().setLevel(Level.INFO);

		// args[0] is the settings file, and every later argument is an endpoint.
		RobustaConfiguration config = new RobustaConfiguration(args[0]);
		Triplestore.configure(config);
		TriplestorePoolManager pool = new TriplestorePoolManager(config);
		TriplestoreSampler sampler = new TripleCountSampler();
		// The sampler is registered before any store is added; the pool test shows a late listener
		// is told of additions but not of earlier disablings.
		pool.addListener(sampler);
		for(int i = 1; i < args.length; i++) {
			pool.addTriplestore(new Triplestore(args[i]));
		}
		pool.start();

		BlockingQueue<Pattern> queue = new LinkedBlockingQueue<Pattern>();
		PatternProducer producer = new TripleProducer(queue, sampler);
		PatternConsumer consumer = new PrintingConsumer(queue);
		producer.start();
		consumer.start();
		Thread.sleep(5000);

		producer.stopRunning();
		// The interrupt cuts short a draw that is blocked in a query or a wait.
		producer.interrupt();
		consumer.stopRunning();
		// Polls until both threads report stopped, so the pool is not stopped while a draw is
		// still querying.
		while(!producer.isStopped() || !consumer.isStopped()) {
			Thread.sleep(100);
		}
		pool.stop();
		pool.monitor();
		// The counter is static, so it totals every consumer in the JVM.
		System.out.println("consumed patterns: " + PatternConsumer.getConsumedPatternNumber());
	}
}
