/*
 * A sampler draw: the chosen store, an index scaled to its weight, and a correction weight.
 */
package robusta.lod;

public class TriplestoreSample {

	public Triplestore triplestore = null;
	public long index = 0L;
	public double weight = 1.0;
	
	public TriplestoreSample(Triplestore triplestore, long index, double weight) {
		this.triplestore = triplestore;
		this.index = index;
		this.weight = weight;
	}
}
