package robusta.lod;

/**
 * This interface describes the objects notified of modifications in the pool of triplestores.
 * A TriplestoreListener is notified of triplestore creation and deletion but also of triplestore enabling and disabling. 
 * Note that the implementations of TriplestoreListener must be thread safe.
 * @see TriplestorePoolManager
 */
public interface TriplestoreListener {

	/**
	 * Handles the creation of a triplestore.
	 * @param triplestore the created triplestore
	 */
	public void addTriplestore(Triplestore triplestore);

	/**
	 * Handles the suppression of a triplestore.
	 * @param triplestore the removed triplestore
	 */
	public void removeTriplestore(Triplestore triplestore);

	/**
	 * Handles the event enabling a triplestore.
	 * @param triplestore the triplestore to enable
	 */
	public void enableTriplestore(Triplestore triplestore);

	/**
	 * Handles the event disabling a triplestore.
	 * @param triplestore the triplestore to disable
	 */
	public void disableTriplestore(Triplestore triplestore);
}
