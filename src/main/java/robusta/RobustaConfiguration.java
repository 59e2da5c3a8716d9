/*
 * Loads a Java properties file once in the constructor and serves each setting through a getter.
 * The numeric getters parse the stored text on every call, while the string getters return the raw
 * value, or null when the key is absent.
 */
package robusta;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * The configuration file: a Java properties file (see robusta.properties).
 */
public class RobustaConfiguration {

	private final Properties properties = new Properties();

	/**
	 * Constructor.
	 * @param file the name of the configuration file
	 * @throws IOException if the file can't be read
	 */
	public RobustaConfiguration(String file) throws IOException {
		// The try-with-resources closes the file even when load throws.
		try(FileInputStream in = new FileInputStream(file)) {
			properties.load(in);
		}
	}

	private int getInt(String key) {
		// A missing key gives null, and Integer.parseInt(null) throws NumberFormatException, as
		// does a non-numeric value; callers get no default.
		return Integer.parseInt(properties.getProperty(key));
	}

	public int getMaxErrorNb() {
		return getInt("max_error_nb");
	}

	public int getMaxConsecutiveErrorNb() {
		return getInt("max_consecutive_error_nb");
	}

	public int getMinDelayChecking() {
		return getInt("min_delay_checking");
	}

	public int getMaxDelayChecking() {
		return getInt("max_delay_checking");
	}

	public long getPingTimeout() {
		// Parsed as a long, unlike the other numeric settings.
		return Long.parseLong(properties.getProperty("ping_timeout"));
	}

	public int getLODMonitorDelay() {
		return getInt("lod_monitor_delay");
	}

	public String getDBDriver() {
		return properties.getProperty("db_driver");
	}

	public String getDBHost() {
		return properties.getProperty("db_host");
	}

	public String getDBUser() {
		return properties.getProperty("db_user");
	}

	public String getDBPassword() {
		return properties.getProperty("db_password");
	}

	public String getDBMonitoring() {
		return properties.getProperty("db_monitoring");
	}
}
