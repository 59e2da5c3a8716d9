/*
 * Times a query run: begin stores a start mark, the first timer call after begin stores a second
 * mark, and end prints the time elapsed since each mark in milliseconds.
 */
package robusta.lod;

public abstract class TimerSparqlQuerier extends SparqlQuerier {

	private long totalTime = 0;
	private long resultTime = 0;
	private boolean first = false;

	public TimerSparqlQuerier(String query, Triplestore triplestore) {
		super(query, triplestore);
	}

	public void begin() {
		totalTime = System.nanoTime();
		first = false;
	}

	public void end() {
		long finalTime = System.nanoTime();
		System.out.println("Total time:  " + convert(finalTime - totalTime));
		System.out.println("Result time: " + convert(finalTime - resultTime));
	}

	/**
	 * Nanoseconds to milliseconds, e.g. 2,500,000 becomes 2.5.
	 */
	private static double convert(long l) {
		return l/1000000.0;
	}

	public void timer() {
		if(!first) {
			first = true;
			resultTime = System.nanoTime();
		}
	}

}
