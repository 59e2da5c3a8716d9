/*
 * Background thread that records pool activity in a monitoring database and re-checks the
 * triplestores. run opens a connection, inserts one row holding the start time and keeps its
 * generated id. Then, every delay milliseconds, it writes the pool's summed error, query and row
 * counts into that row and asks the pool manager to re-check each store. stopRunning interrupts
 * the sleep, which ends the loop and closes the statements and connection.
 */
package robusta.lod;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import robusta.RobustaConfiguration;
import robusta.tools.Database;

/**
 * This class allows to monitor the triplestore pool.
 * 
 */
public class TriplestoreMonitor extends Thread {

	private static Logger logger = Logger.getLogger(TriplestoreMonitor.class);

	/**
	 * Milliseconds between checks; the constructor replaces this default with the configured
	 * value.
	 */
	public int delay = 300000;
	private int id;
	private TriplestorePoolManager tpm;
	private PreparedStatement insert, update;
	private Connection connection;
	private boolean isRunning = false;
	private RobustaConfiguration configuration;

	public TriplestoreMonitor(TriplestorePoolManager tpm, RobustaConfiguration configuration) {
		this.tpm = tpm;
		this.configuration = configuration;
		delay = configuration.getLODMonitorDelay();
	}

	private void open() {
		try {
			connection = Database.getConnection(configuration.getDBDriver(), configuration.getDBHost(), configuration.getDBUser(), configuration.getDBPassword(), configuration.getDBMonitoring());
			// null when the database is out of reach (Database has logged why): the monitor then
			// only checks the stores
			if(connection == null) {
				return;
			}

			insert = connection.prepareStatement(
					"INSERT INTO " + configuration.getDBMonitoring() + ".query_monitoring (start_time) VALUES (NOW())", PreparedStatement.RETURN_GENERATED_KEYS);

			update = connection.prepareStatement(
					"UPDATE " + configuration.getDBMonitoring() + ".query_monitoring SET last_update = CURRENT_TIMESTAMP(), " +
							"error_number = ?, " +
							"query_number = ?, " +
							"`row_number` = ? " +
							"WHERE id = ?"
					);
			connection.setAutoCommit(true);
		} catch (SQLException e) {
			logger.error(e, e);
		} 
	}

	private void insert() {
		if(insert == null) {
			return;
		}
		try {
			// The update count returned here is overwritten by the generated key read next, which
			// becomes the row id used by every later update.
			id = insert.executeUpdate();

			ResultSet rs = insert.getGeneratedKeys();
			rs.next();
			id = rs.getInt(1);
		} catch (SQLException e) {
			logger.warn(e);
		}
	}

	@Override
	public void run() {
		isRunning = true;
		logger.debug("start LOD monitoring");
		logger.info("active triplestore number: " + tpm.getActiveTriplestoreNb() + " / " + tpm.getTriplestoreNb());
		open();
		insert();
		while(isRunning) {
			try {
				sleep(delay);
				update();
				logger.debug("check available triplestores");
				tpm.checkActivity();
			} catch (InterruptedException e) {
				// An interrupt from stopRunning lands here, ending the loop so that close still
				// runs.
				isRunning = false;
			}
		}
		close();
		logger.debug("stop LOD monitoring");
	}

	public void stopRunning() {
		isRunning = false;
		interrupt();
	}

	private void update() {
		if(update == null) {
			return;
		}
		try {
			// These totals are sums over all stores at this moment, not increments since the
			// previous update.
			update.setLong(1, tpm.getErrorNb());
			update.setLong(2, tpm.getQueryNb());
			update.setLong(3, tpm.getRowNb());
			update.setInt(4, id);
			update.execute();
		} catch (SQLException e) {
			logger.warn(e, e);
		}
	}

	public void close() {
		try {
			insert.close();
			update.close();
			connection.close();
		} catch (Exception e) {
			logger.error(e);
		}
	}
}
