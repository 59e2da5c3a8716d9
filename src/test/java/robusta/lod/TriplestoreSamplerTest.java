/*
 * Feeds a pool's events to a sampler whose weights depend on the endpoint and draws many samples.
 * It checks the index range, the share of draws that each active store gets, the weight carried by
 * each sample, and that disabling and re-enabling a store changes which stores are drawn.
 */
package robusta.lod;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import robusta.Fuseki;
import robusta.RobustaConfiguration;

public class TriplestoreSamplerTest {

	/**
	 * weighs the store of the query service 100 and the others 400, drawn by their square roots
	 */
	static class Sampler extends TriplestoreSampler {
		public long getWeight(Triplestore triplestore) {
			return triplestore.getEndpoint().endsWith("query") ? 100 : 400;
		}
		public double getDrawnWeight(long weight) {
			return Math.sqrt(weight);
		}
	}

	private static Map<Triplestore, Integer> draw(TriplestoreSampler sampler, int times) throws InterruptedException {
		Map<Triplestore, Integer> counts = new HashMap<Triplestore, Integer>();
		for(int i = 0; i < times; i++) {
			TriplestoreSample s = sampler.sample();
			// Each sample index must lie in the range from 0 up to, but not including, the store's
			// weight.
			assertTrue(s.index >= 0 && s.index < sampler.getWeight(s.triplestore));
			counts.merge(s.triplestore, 1, Integer::sum);
		}
		return counts;
	}

	@Test
	public void drawsActiveStoresByTheirDrawnWeight() throws Exception {
		TriplestoreSampler sampler = new Sampler();
		// With no store known, sample returns null.
		assertNull(sampler.sample());

		TriplestorePoolManager pool = new TriplestorePoolManager(new RobustaConfiguration("robusta.properties"));
		pool.addListener(sampler);
		Triplestore small = new Triplestore(Fuseki.endpoint("query"));
		Triplestore large = new Triplestore(Fuseki.endpoint("sparql"));
		pool.addTriplestore(small);
		pool.addTriplestore(large);
		// The dead store is disabled on addition, so only two stores should appear in the counts.
		pool.addTriplestore(new Triplestore(Fuseki.deadEndpoint()));

		// drawn weights 10 and 20: a third of the draws go to the small store
		Map<Triplestore, Integer> counts = draw(sampler, 3000);
		assertEquals(2, counts.size());
		// A tolerance of 150 on 3000 draws allows for random spread around 1000.
		assertEquals(1000, counts.get(small), 150);
		TriplestoreSample s = sampler.sample();
		// The sample weight is expected to be 0.6 for the small store and twice that for the large
		// one.
		assertEquals(s.triplestore == small ? 0.6 : 1.2, s.weight, 1e-9);

		large.setUnactive();
		sampler.disableTriplestore(large);
		assertEquals(1, draw(sampler, 100).size());
		// A lone active store gives weight 1.0.
		assertEquals(1.0, sampler.sample().weight, 1e-9);

		large.ping();
		sampler.enableTriplestore(large);
		assertEquals(2, draw(sampler, 100).size());
	}
}
