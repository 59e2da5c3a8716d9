/*
 * Tests a single store: settings that change its activity check, the query count, row count and
 * error count kept by a querier, the times printed by the timing querier, ping time-outs, and the
 * ping and back-off applied after consecutive errors.
 */
package robusta.lod;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.apache.jena.query.QuerySolution;
import org.junit.After;
import org.junit.Test;

import robusta.Fuseki;
import robusta.RobustaConfiguration;

public class TriplestoreTest {

	@After
	public void restoreSettings() throws Exception {
		// configure is static, so each test puts the default settings back for the next one.
		Triplestore.configure(new RobustaConfiguration("robusta.properties"));
	}

	private static List<QuerySolution> select(String query, Triplestore t, int wanted) throws InterruptedException {
		List<QuerySolution> rows = new ArrayList<QuerySolution>();
		new SimpleSparqlQuerier(query, t) {
			public boolean fact(QuerySolution qs) {
				rows.add(qs);
				// Returning false once the wanted count is reached stops the querier early.
				return rows.size() < wanted;
			}
		}.execute();
		return rows;
	}

	@Test
	public void settingsChangeTheActivityCheck() throws Exception {
		Triplestore dead = new Triplestore(Fuseki.deadEndpoint());
		dead.addError();
		// One error stays under the default consecutive-error limit, so the check passes.
		assertTrue(dead.chekActivity());
		Triplestore.configure(Fuseki.configuration("max_consecutive_error_nb", "1"));
		assertFalse(dead.chekActivity());
	}

	@Test
	public void querierHandsRowsToFactAndCountsThem() throws Exception {
		Triplestore t = new Triplestore(Fuseki.endpoint());
		assertEquals(Fuseki.TRIPLES, select("SELECT * WHERE { ?s ?p ?o }", t, 100).size());
		assertEquals(2, select("SELECT * WHERE { ?s ?p ?o }", t, 2).size());
		assertEquals(2, t.getQueryNb());
		// Rows are 6 from the full query plus 2 from the stopped one; only rows passed to fact are
		// counted.
		assertEquals(Fuseki.TRIPLES + 2, t.getRowNb());

		// A syntax error counts as an error of t, while the dead endpoint's error goes to its own
		// store.
		assertEquals(0, select("SELECT nonsense", t, 100).size());
		assertEquals(0, select("SELECT * WHERE { ?s ?p ?o }", new Triplestore(Fuseki.deadEndpoint()), 100).size());
		assertEquals(1, t.getErrorNb());
		assertEquals(1, t.getConsecutiveErrorNb());
		// Failed queries do not add to the query count.
		assertEquals(2, t.getQueryNb());
	}

	@Test
	public void timerQuerierPrintsItsTimes() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			new TimerSparqlQuerier("SELECT * WHERE { ?s ?p ?o }", new Triplestore(Fuseki.endpoint())) {
				public boolean fact(QuerySolution qs) {
					timer();
					return true;
				}
			}.execute();
		} finally {
			System.setOut(out);
		}
		// The expected output is a "Total time" line followed by a "Result time" line.
		assertTrue(printed.toString(), printed.toString().matches("(?s)Total time: +[0-9.]+\\s+Result time: [0-9.]+\\s*"));
	}

	@Test(timeout = 10000)
	public void pingIsBoundedByTheTimeout() throws Exception {
		assertTrue(new Triplestore(Fuseki.endpoint()).ping());
		assertFalse(new Triplestore(Fuseki.deadEndpoint()).ping());
		Triplestore.configure(Fuseki.configuration("ping_timeout", "300"));
		// The open socket is never read or answered, so only the 300 ms time-out can end the ping,
		// well within 3 s.
		try(ServerSocket silent = new ServerSocket(0)) {
			long before = System.currentTimeMillis();
			assertFalse(new Triplestore("http://localhost:" + silent.getLocalPort() + "/ds/sparql").ping());
			assertTrue(System.currentTimeMillis() - before < 3000);
		}
	}

	@Test
	public void consecutiveErrorsMakeTheStorePingedThenBackOff() throws Exception {
		Triplestore live = new Triplestore(Fuseki.endpoint());
		Triplestore dead = new Triplestore(Fuseki.deadEndpoint());
		for(int i = 0; i < 5; i++) {
			live.addError();
			dead.addError();
		}
		// Five consecutive errors make the check ping the store; the failed ping adds a sixth
		// error.
		assertFalse(dead.chekActivity());
		assertEquals(6, dead.getErrorNb());
		assertFalse(dead.chekActivity());
		assertEquals("not pinged again within the delay", 6, dead.getErrorNb());

		// A successful ping counts as a query and resets the consecutive errors.
		assertTrue(live.chekActivity());
		assertEquals(1, live.getQueryNb());
		assertEquals(0, live.getConsecutiveErrorNb());
		live.setUnactive();
		// Once the store is set inactive, the check returns false without pinging, so the query
		// count stays the same.
		assertFalse(live.chekActivity());
		assertEquals(1, live.getQueryNb());
	}
}
