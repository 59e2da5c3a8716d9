/*
 * Keeps every registered triplestore with a weight and a drawn weight supplied by subclasses, and
 * draws stores at random in proportion to their drawn weight. Disabling a store subtracts its
 * weights from the totals but keeps its entry; enabling adds them back. Each sample also reports
 * how far the drawn share departs from the weight share, so callers can correct for the biased
 * draw.
 */
package robusta.lod;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public abstract class TriplestoreSampler implements TriplestoreListener {

	private static Logger logger = Logger.getLogger(TriplestoreSampler.class);
	
	private ArrayList<WeightedTriplestore> triplestores = new ArrayList<WeightedTriplestore>();
	private long weightTotal = 0;
	private double drawnWeightTotal = 0;

	public class WeightedTriplestore {
		long weight = 0;
		double drawnWeight = 0;
		Triplestore triplestore = null;
		public WeightedTriplestore(Triplestore triplestore, long weight, double drawnWeight) {
			this.triplestore = triplestore;
			this.weight = weight;
			this.drawnWeight = drawnWeight;
		}
	}

	/**
	 * Subclasses give each store its weight and derive from it the drawn weight that sampling is
	 * proportional to.
	 */
	public abstract long getWeight(Triplestore triplestore);
	public abstract double getDrawnWeight(long weight);


	@Override
	public final void addTriplestore(Triplestore triplestore) {
		// A store that is inactive when added gets zero weights, so it adds nothing to the totals
		// until it is enabled.
		long weight = 0;
		double drawnWeight = 0;

		if(triplestore.isActive()) {
			weight = getWeight(triplestore);
			drawnWeight = getDrawnWeight(weight);
		}
		WeightedTriplestore wt = new WeightedTriplestore(triplestore, weight, drawnWeight);
		addTriplestore(wt);
		logger.info("add " + triplestore.getEndpoint() + " (weight = " + weight + " / drawn weight = " + drawnWeight + ")");
	}

	public final synchronized void addTriplestore(WeightedTriplestore wt) {
		triplestores.add(wt);
		weightTotal += wt.weight;
		drawnWeightTotal += wt.drawnWeight;
	}
	
	@Override
	public final void removeTriplestore(Triplestore triplestore) {
		removeTripleStoreSafe(triplestore);
	}
	
	public final synchronized void removeTripleStoreSafe(Triplestore triplestore) {
		int index = find(triplestore);
		if(index >= 0) {
			weightTotal -= triplestores.get(index).weight;
			drawnWeightTotal -= triplestores.get(index).drawnWeight;
			triplestores.remove(index);
		} else {
			logger.debug(triplestore + " not found, it can't be removed.");
		}
	}
	
	@Override
	public void enableTriplestore(Triplestore triplestore) {
		enableTriplestoreSafe(triplestore);
	}
	
	public synchronized void enableTriplestoreSafe(Triplestore triplestore) {
		int index = find(triplestore);
		if(index >= 0) {
			WeightedTriplestore wt = triplestores.get(index);
			if(wt.weight == 0) {
				// weights are computed lazily for triplestores added while inactive
				wt.weight = getWeight(triplestore);
				wt.drawnWeight = getDrawnWeight(wt.weight);
			}
			weightTotal += wt.weight;
			drawnWeightTotal += wt.drawnWeight;
		} else {
			logger.debug(triplestore + " not found, it can't be enabled.");
		}
	}

	@Override
	public void disableTriplestore(Triplestore triplestore) {
		disableTriplestoreSafe(triplestore);
	}
	
	public synchronized void disableTriplestoreSafe(Triplestore triplestore) {
		int index = find(triplestore);
		if(index >= 0) {
			weightTotal -= triplestores.get(index).weight;
			drawnWeightTotal -= triplestores.get(index).drawnWeight;
		} else {
			logger.debug(triplestore + " not found, it can't be disabled.");
		}
	}

	/**
	 * Scans from the end and returns the last index whose store equals the given one (same
	 * endpoint), or -1 if none does.
	 */
	private synchronized int find(Triplestore triplestore) {
		int index = triplestores.size()-1;
		while(index >= 0 && !triplestores.get(index).triplestore.equals(triplestore)) {
			index--;
		}
		return index;
	}

	public final synchronized TriplestoreSample sample() throws InterruptedException {
		if(drawnWeightTotal > 0) {
			// pick an active triplestore with a probability proportional to its drawn weight
			double index = drawnWeightTotal * Math.random();
			int k = 0;
			// Inactive stores are skipped without subtracting, since their drawn weights were
			// taken out of the total on disable. Example: drawn weights 1 and 1, total 2, draw
			// 1.4: the first store fails 1.4 < 1, leaving 0.4, and the second store is chosen.
			while(k < triplestores.size() && (index >= triplestores.get(k).drawnWeight || !triplestores.get(k).triplestore.isActive())) {
				if(triplestores.get(k).triplestore.isActive()) {
					index -= triplestores.get(k).drawnWeight;
				}
				k++;
			}
			// If no store is chosen, execution falls through to the warning and null is returned.
			if(k < triplestores.size()) {
				return new TriplestoreSample(
						triplestores.get(k).triplestore, 
						computeSampleIndex(index, triplestores.get(k).weight, triplestores.get(k).drawnWeight), 
						computeSampleWeight(triplestores.get(k).weight, triplestores.get(k).drawnWeight)
						);
			}
		}
		logger.warn("sampling error: there is no drawn weight.");
		return null;
	}
	
	/**
	 * Maps the leftover draw into the store's weight range: with weight 300 and drawn weight 1, a
	 * leftover of 0.4 gives index 120.
	 */
	private long computeSampleIndex(double index, long weight, double drawnWeight) {
		return (long)(index/drawnWeight * weight);
	}
	
	/**
	 * Ratio of the store's weight share to its drawn share: with weights 100 and 300 (total 400)
	 * and drawn weights 1 and 1, the second store gets (300/400)/(1/2) = 1.5.
	 */
	private double computeSampleWeight(long weight, double drawnWeight) {
		return ((double)weight/weightTotal)/(drawnWeight/drawnWeightTotal);
	}

}
