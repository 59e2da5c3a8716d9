package robusta.lod;

import org.apache.jena.query.QuerySolution;
import org.apache.log4j.Logger;

import robusta.RobustaConfiguration;

/**
 * This class refers to a triplestore.
 * It provides a basic monitoring service.
 * 
 */
public class Triplestore {

	private static Logger logger = Logger.getLogger(Triplestore.class);

	/**
	 * the endpoint of the triplestore
	 */
	private final String endpoint;

	/**
	 * if the triplestore is active
	 */
	private boolean active = true;

	/**
	 * the error number since the registration of the triplestore
	 */
	private long errorNb = 0;

	/**
	 * the query number since the registration of the triplestore
	 */
	private long queryNb = 0;

	/**
	 * the number of consecutive errors
	 */
	private long consecutiveErrorNb = 0;

	/**
	 * the number of rows fetched during the computing phase 
	 */
	private long rowNb = 0;

	/**
	 * the last time when the activity has been checked
	 */
	private long lastTimeChecking = 0;

	/**
	 * delay since last check after which the triplestore is checked again
	 */
	private long delayChecking = Triplestore.min_delay_checking;

	/**
	 * the maximum number of error when the triplestore is still active
	 */
	private static int max_error_nb = 100;

	/**
	 * the maximum number of consecutive error when the triplestore is still active
	 */
	private static int max_consecutive_error_nb = 5;

	/**
	 * minimum delay before checking again if the triplestore broken down is active 
	 */
	private static int min_delay_checking = 10000;

	/**
	 * maximum delay before checking again if the triplestore broken down is active
	 */
	private static int max_delay_checking = 86400000;

	/**
	 * ping timeout
	 */
	private static long ping_timeout = 5000;



	/**
	 * Constructor.
	 * @param endpoint the endpoint of the triplestore
	 */
	public Triplestore(String endpoint) {
		this.endpoint = endpoint;
	}



	/**
	 * Configure the class thanks to properties in the configuration file.
	 * @param config the configuration file
	 */
	public static final void configure(RobustaConfiguration config){
		// These settings are static and shared by all instances. Call this before creating
		// triplestores, since each instance copies min_delay_checking into delayChecking when it
		// is built.
		max_error_nb = config.getMaxErrorNb();
		max_consecutive_error_nb = config.getMaxConsecutiveErrorNb();
		min_delay_checking = config.getMinDelayChecking();
		max_delay_checking = config.getMaxDelayChecking();
		ping_timeout = config.getPingTimeout();
	}

	/**
	 * Return the endpoint.
	 * @return the endpoint
	 */
	public String getEndpoint() {
		return endpoint;
	}

	/**
	 * Test if the triplestore is active.
	 * This method sends a SPARQL query to the endpoint to check its activity.
	 * This method does not take the variables <code>active</code>, <code>errorNb</code>, <code>queryNb</code>, and <code>consecutiveErrorNb</code> into account.
	 * @return if the triplestore is active
	 */
	public boolean ping() {
		// The store is assumed down until the probe returns a row whose ?s is a resource; fact()
		// is what sets it back to true.
		active = false;
		try {

			//ping the endpoint by executing a sparql task
			SparqlQuerier q = new SimpleSparqlQuerier("select ?s where {select ?s where {?s ?r ?o} LIMIT 1}", this) {
				public boolean fact(QuerySolution qs) {
					if(qs.get("s")==null ||qs.get("s").asResource()==null) {
						return false;
					} else {
						active = true;
						return true;
					}
				}
			};
			q.timeout = ping_timeout;
			q.execute();
		} catch (InterruptedException e) {
			logger.warn(e);
		}
		return active;
	}

	/**
	 * Check the activity of the triplestore.
	 * If it is not considered active anymore, it is pinged again once the checking delay has elapsed.
	 * @return if the triplestore is active
	 */
	public synchronized boolean chekActivity() {
		// Fast path while the error counters stay within the configured limits and the store is
		// still flagged active.
		if(consecutiveErrorNb < max_consecutive_error_nb && errorNb - queryNb < max_error_nb && active) {
			return true;
		}
		active = false;
		// Past the total error limit the store is not pinged again here and stays inactive.
		if(errorNb - queryNb > max_error_nb) {
			return false;
		}
		
		long currentTime = System.currentTimeMillis();
		logger.debug(endpoint + ": consecutive errors (" + consecutiveErrorNb + ") / errors (" +  errorNb + ") / delay (" + delayChecking + ")");
		// Pings at most once per delayChecking window; between pings it reports inactive.
		if (lastTimeChecking + delayChecking < currentTime) {
			lastTimeChecking = currentTime;
			if(ping()) {
				delayChecking = min_delay_checking;
				consecutiveErrorNb = 0;
				active = true;
				return true;
			} else {
				// Exponential backoff capped at max_delay_checking, plus jitter below
				// min_delay_checking. For example, 10000 ms doubles to 20000 and then gains 0 to
				// 9999 ms, so the delay can exceed the cap by up to min_delay_checking.
				delayChecking = Math.min(delayChecking * 2, max_delay_checking) + (int)(Math.random() * min_delay_checking);
				active =  false;
				return false;
			}
		} 

		
		return false;
	}
	
	/**
	 * Test if the triplestore is active.
	 * @return if the triplestore is active
	 */
	public synchronized boolean isActive() {
		return active;
	}
	

	/**
	 * add an error
	 */
	public synchronized void addError() {
		errorNb++;
		consecutiveErrorNb++;
	}

	/**
	 * add a query and the number of rows fetched during the computing phase
	 * @param number the number of rows fetched during the computing phase
	 */
	public synchronized void addQuery(int number) {
		queryNb++;
		rowNb +=  number;
		// Any successful query resets the consecutive error streak.
		consecutiveErrorNb = 0;
	}

	/**
	 * Return the number of errors.
	 * @return the number of errors
	 */
	public long getErrorNb() {
		return errorNb;
	}

	/**
	 * Return the number of query.
	 * @return the number of query
	 */
	public long getQueryNb() {
		return queryNb;
	}

	/**
	 * Return the number of consecutive error.
	 * @return the number of consecutive error
	 */
	public long getConsecutiveErrorNb() {
		return consecutiveErrorNb;
	}

	/**
	 * Return the number rows fetched.
	 * @return the number rows fetched
	 */
	public long getRowNb() {
		return rowNb;
	}

	/**
	 * Return the endpoint.
	 * @return the endpoint 
	 */
	public String toString() {
		return endpoint;
	}
	
	/**
	 * Tell if this triplestore is equal to the given object.
	 * @param obj the given object
	 * @return if this triplestore is equal to the given object.
	 */
	public boolean equals(Object obj) {
		// Equality uses only the endpoint string.
		if(obj instanceof Triplestore) {
			return ((Triplestore)obj).endpoint.equals(endpoint);
		}
		else return false;
	}

	/**
	 * Puts the store straight into the longest backoff. The next ping comes after
	 * max_delay_checking plus up to min_delay_checking of jitter.
	 */
	public synchronized void setUnactive() {
		active = false;
		lastTimeChecking = System.currentTimeMillis();
		delayChecking = max_delay_checking + (int)(Math.random() * min_delay_checking);
	}


}
