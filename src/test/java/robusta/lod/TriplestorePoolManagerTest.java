/*
 * Drives a pool of one live and one dead endpoint and records the events that listeners receive as
 * stores are added, disabled and re-enabled. It also checks the pool totals, and that a started
 * pool's monitor writes those totals to the monitoring database. Finally it checks that the
 * monitor still disables a failing store when that database cannot be reached.
 */
package robusta.lod;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import robusta.Fuseki;
import robusta.RobustaConfiguration;
import robusta.tools.Database;

public class TriplestorePoolManagerTest {

	/**
	 * a listener that writes down what it is told
	 */
	static class Recorder implements TriplestoreListener {
		final List<String> events = new ArrayList<String>();
		public void addTriplestore(Triplestore t) { events.add("add " + t); }
		public void removeTriplestore(Triplestore t) { events.add("remove " + t); }
		public void enableTriplestore(Triplestore t) { events.add("enable " + t); }
		public void disableTriplestore(Triplestore t) { events.add("disable " + t); }
	}

	@Test
	public void listenersFollowThePool() throws Exception {
		TriplestorePoolManager pool = new TriplestorePoolManager(new RobustaConfiguration("robusta.properties"));
		Recorder first = new Recorder();
		pool.addListener(first);
		Triplestore live = new Triplestore(Fuseki.endpoint());
		Triplestore dead = new Triplestore(Fuseki.deadEndpoint());
		pool.addTriplestore(live);
		pool.addTriplestore(dead);
		// Adding a store checks it at once: the dead one is disabled on addition, while the live
		// one stays enabled.
		assertEquals(Arrays.asList("add " + live, "add " + dead, "disable " + dead), first.events);
		Recorder late = new Recorder();
		pool.addListener(late);
		// A late listener is told of each store already present, but not of the earlier disabling.
		assertEquals(Arrays.asList("add " + live, "add " + dead), late.events);
		assertEquals(1, pool.getActiveTriplestoreNb());
		assertEquals(1, pool.getUnactiveTriplestoreNb());
		assertEquals(2, pool.getTriplestoreNb());

		pool.checkActivity();
		// With states unchanged, a check fires no event.
		assertEquals(3, first.events.size());

		// past the total error limit the store is disabled without a ping
		for(int i = 0; i < 102; i++) {
			live.addError();
		}
		pool.checkActivity();
		assertEquals("disable " + live, first.events.get(3));
		assertEquals(0, pool.getActiveTriplestoreNb());
		// Two successful queries are expected to be enough for the next check to enable the store
		// again.
		live.addQuery(0);
		live.addQuery(0);
		pool.checkActivity();
		assertEquals("enable " + live, first.events.get(4));
		assertEquals(5, first.events.size());

		// The extra error is the dead store's failed ping on addition.
		assertEquals(102 + 1, pool.getErrorNb());
		assertEquals(4, pool.getQueryNb());
		// The live store's two pings, on addition and on re-enabling, each count one query of one
		// row; the two addQuery(0) calls add queries but no rows.
		assertEquals(2, pool.getRowNb());

		pool.clearListeners();
		live.setUnactive();
		pool.checkActivity();
		// After clearListeners, disabling the store reaches no recorder.
		assertEquals(5, first.events.size());
	}

	@Test
	public void monitorWritesThePoolTotals() throws Exception {
		RobustaConfiguration config = Fuseki.configuration("lod_monitor_delay", "300");
		TriplestorePoolManager pool = new TriplestorePoolManager(config);
		pool.addTriplestore(new Triplestore(Fuseki.endpoint()));
		pool.addTriplestore(new Triplestore(Fuseki.deadEndpoint()));
		pool.start();
		Thread.sleep(1000);
		pool.stop();
		// Monitor threads are found by type and joined, to show that stop ends them.
		for(Thread t : Thread.getAllStackTraces().keySet()) {
			if(t instanceof TriplestoreMonitor) {
				t.join(2000);
				assertFalse(t.isAlive());
			}
		}

		try(Connection c = Database.getConnection(config.getDBDriver(), config.getDBHost(), config.getDBUser(), config.getDBPassword(), config.getDBMonitoring());
			ResultSet rs = c.createStatement().executeQuery("SELECT error_number, query_number, `row_number`, last_update FROM query_monitoring ORDER BY id DESC LIMIT 1")) {
			assertTrue(rs.next());
			// Expected values: one error from the dead store's ping, and one query with one row
			// from the live store's ping.
			assertEquals(1, rs.getLong(1));
			assertEquals(1, rs.getLong(2));
			assertEquals(1, rs.getLong(3));
			assertNotNull(rs.getTimestamp(4));
		}

		// with the database out of reach the monitor still checks the stores
		TriplestorePoolManager cut = new TriplestorePoolManager(Fuseki.configuration("lod_monitor_delay", "300", "db_password", "wrong"));
		Triplestore failing = new Triplestore(Fuseki.endpoint());
		cut.addTriplestore(failing);
		for(int i = 0; i < 102; i++) {
			failing.addError();
		}
		cut.start();
		Thread.sleep(1000);
		cut.stop();
		assertEquals(0, cut.getActiveTriplestoreNb());
	}
}
