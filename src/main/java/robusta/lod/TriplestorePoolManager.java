package robusta.lod;

import java.util.ArrayList;

import org.apache.log4j.Logger;

import robusta.RobustaConfiguration;

/**
 * This class provides the basic way to manage a pool of triplestores.
 * It allows to start and stop a monitoring thread, to register listeners ({@link TriplestoreListener}) and to add triplestores ({@link Triplestore}).
 * 
 */
public class TriplestorePoolManager {

	private static Logger logger = Logger.getLogger(TriplestorePoolManager.class);

	/**
	 * Triplestore set.
	 */
	private ArrayList<Triplestore> triplestores = new ArrayList<Triplestore>();
	
	/**
	 * Listener list.
	 */
	private ArrayList<TriplestoreListener> listeners = new ArrayList<TriplestoreListener>();
	
	/**
	 * Triplestore monitor.
	 */
	private TriplestoreMonitor monitor;
	
	/**
	 * Configuration file
	 */
	private RobustaConfiguration configuration;

    /**
     * Constructor.
     * @param configuration the configuration file
     */
    public TriplestorePoolManager(RobustaConfiguration configuration) {
        this.configuration = configuration;
    }

	/**
	 * Add a triplestore.
	 * @param triplestore the triplestore to add
	 */
	public void addTriplestore(Triplestore triplestore) {
		logger.info("try to add the endpoint " + triplestore);
		// Listeners learn of the store before the ping, then receive a disable event if the ping
		// fails.
		triplestores.add(triplestore);
		for(TriplestoreListener tl : listeners) {
			tl.addTriplestore(triplestore);
		}
		logger.debug("add the endpoint " + triplestore + " to the LOD");

		// A failed ping puts the store into the longest backoff at once instead of the shortest.
		if(!triplestore.ping()) {
			triplestore.setUnactive();
			for(TriplestoreListener tl : listeners) {
				tl.disableTriplestore(triplestore);
			}
			logger.info("disable " + triplestore.getEndpoint());
			return;
		}
	}

	/**
	 * Add a triplestore listener.
	 * @param tl the triplestore listener
	 */
	public void addListener(TriplestoreListener tl) {
		listeners.add(tl);
		// Replays the stores already added so that a late listener sees the whole pool.
		for(Triplestore t : triplestores) {
			tl.addTriplestore(t);
		}
	}

	/**
	 * Print the total error, query and row numbers of all the triplestores.
	 */
	public void monitor() {
		long totalErrorNb = 0;
		long totalQueryNb = 0;
		long totalRowNb = 0;
		for(Triplestore t : triplestores) {
			totalErrorNb += t.getErrorNb();
			totalQueryNb += t.getQueryNb();
			totalRowNb += t.getRowNb();
		}
		System.out.println("error number:\t" + totalErrorNb);
		System.out.println("query number:\t" + totalQueryNb);
		System.out.println("row number:\t" + totalRowNb);
	}

	/**
	 * Return the error number.
	 * @return the error number
	 */
	public long getErrorNb() {
		// Totals are summed across every store, active or not.
		long totalErrorNb = 0;
		for(Triplestore t : triplestores) {
			totalErrorNb += t.getErrorNb();
		}
		return totalErrorNb;
	}

	/**
	 * Return the query number.
	 * @return the query number
	 */
	public long getQueryNb() {
		long totalQueryNb = 0;
		for(Triplestore t : triplestores) {
			totalQueryNb += t.getQueryNb();
		}
		return totalQueryNb;
	}

	/**
	 * Return the row number.
	 * @return the row number
	 */
	public long getRowNb() {
		long totalRowNb = 0;
		for(Triplestore t : triplestores) {
			totalRowNb += t.getRowNb();
		}
		return totalRowNb;
	}

	/**
	 * Stop the monitoring thread.
	 */
	public void stop() {
		// Requires start() to have been called first; monitor is null until then.
		monitor.stopRunning();
	}
	/**
	 * Start the monitoring thread.
	 */
	public void start() {
		// Each call creates and starts a new monitor thread and replaces the stored reference.
		monitor = new TriplestoreMonitor(this, configuration);
		monitor.start();
	}

	/**
	 * Remove all the triplestore listeners.
	 */
	public void clearListeners() {
		listeners.clear();
	}

	/**
	 * Check if the activity of all the triplestores has changed and notify the listeners if required.
	 */
	public void checkActivity() {
		// Called from the monitor thread on every cycle.
		for(Triplestore t : triplestores) {
			// isActive is read before chekActivity because the latter may ping and change the
			// state. Listeners are told only about changes.
			boolean previousActivity = t.isActive();
			boolean currentActivity = t.chekActivity();
			if(previousActivity != currentActivity) {
				if(currentActivity) {
					for(TriplestoreListener tl : listeners) {
						tl.enableTriplestore(t);
					}
					logger.info("enable " + t.getEndpoint());
				}
				else {
					for(TriplestoreListener tl : listeners) {
						tl.disableTriplestore(t);
					}
					logger.info("disable " + t.getEndpoint());
				}
				
			}
		}
	}
	
	/**
	 * Return the number of active triplestores.
	 * @return the number of active triplestores
	 */
	public int getActiveTriplestoreNb() {
		int nb = 0;
		for(Triplestore t : triplestores) {
			if(t.isActive()) {
				nb++;
			}
		}
		return nb;
	}
	
	/**
	 * Return the number of unactive triplestores.
	 * @return the number of unactive triplestores
	 */
	public int getUnactiveTriplestoreNb() {
		int nb = 0;
		for(Triplestore t : triplestores) {
			if(!t.isActive()) {
				nb++;
			}
		}
		return nb;
	}
	
	/**
	 * Return the number of triplestores.
	 * @return the number of triplestores
	 */
	public int getTriplestoreNb() {
		return triplestores.size();
	}
}
