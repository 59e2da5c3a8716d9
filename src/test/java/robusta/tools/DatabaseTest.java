/*
 * Connects to the monitoring database with the configured settings and checks the connection is
 * valid, then expects null rather than an exception for a wrong password.
 */
package robusta.tools;

import static org.junit.Assert.*;

import java.sql.Connection;

import org.junit.Test;

import robusta.RobustaConfiguration;

public class DatabaseTest {

	@Test
	public void connectsWithTheDriverOfTheDriverFolder() throws Exception {
		RobustaConfiguration config = new RobustaConfiguration("robusta.properties");
		try(Connection c = Database.getConnection(config.getDBDriver(), config.getDBHost(), config.getDBUser(), config.getDBPassword(), config.getDBMonitoring())) {
			assertTrue(c.isValid(2));
		}
		assertNull(Database.getConnection(config.getDBDriver(), config.getDBHost(), config.getDBUser(), "wrong", config.getDBMonitoring()));
	}
}
