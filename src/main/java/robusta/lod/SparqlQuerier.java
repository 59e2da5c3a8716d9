package robusta.lod;

import java.util.concurrent.TimeUnit;

import org.apache.jena.query.QueryExecution;
import org.apache.jena.query.QuerySolution;
import org.apache.jena.query.ResultSet;
import org.apache.jena.sparql.exec.http.QueryExecutionHTTP;
import org.apache.log4j.Logger;

/**
 * Runs a SELECT query against the endpoint of a triplestore and hands each row to {@link #fact(QuerySolution)}.
 * The triplestore records the query and its rows, or an error when the query fails.
 */
public abstract class SparqlQuerier {

	private static Logger logger = Logger.getLogger(SparqlQuerier.class);

	/**
	 * the query
	 */
	protected final String query;

	/**
	 * the queried triplestore
	 */
	protected final Triplestore triplestore;

	/**
	 * time-out of the HTTP execution in milliseconds; a negative value sets none
	 */
	long timeout = -1;

	public SparqlQuerier(String query, Triplestore triplestore) {
		this.query = query;
		this.triplestore = triplestore;
	}

	/**
	 * Execute the query: begin, hand each row to fact until it returns false, then end.
	 * A failing query is logged and counted as an error of the triplestore.
	 * @throws InterruptedException if the thread is interrupted during the query
	 */
	public void execute() throws InterruptedException {
		begin();
		int rows = 0;
		try(QueryExecution qe = QueryExecutionHTTP.service(triplestore.getEndpoint()).query(query).timeout(timeout, TimeUnit.MILLISECONDS).build()) {
			ResultSet rs = qe.execSelect();
			while(rs.hasNext()) {
				if(Thread.interrupted()) {
					throw new InterruptedException();
				}
				rows++;
				if(!fact(rs.next())) {
					break;
				}
			}
			triplestore.addQuery(rows);
		} catch (RuntimeException e) {
			// an interrupt during the HTTP exchange comes wrapped
			if(e.getCause() instanceof InterruptedException) {
				throw (InterruptedException) e.getCause();
			}
			logger.warn(triplestore + ": " + e);
			triplestore.addError();
		}
		end();
	}

	/**
	 * starts the querying
	 */
	public abstract void begin();

	/**
	 * handle a row of the result
	 * @param qs the row
	 * @return if the next rows are wanted
	 */
	public abstract boolean fact(QuerySolution qs);

	/**
	 * ends the querying
	 */
	public abstract void end();
}
