/*
 * Makes begin and end final no-ops, so subclasses add no work before or after a query run.
 */
package robusta.lod;

public abstract class SimpleSparqlQuerier extends SparqlQuerier {

	public SimpleSparqlQuerier(String query, Triplestore triplestore) {
		super(query, triplestore);
	}

	public final void begin() {}

	public final void end() {}

}
