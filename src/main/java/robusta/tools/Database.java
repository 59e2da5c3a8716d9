package robusta.tools;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Objects;
import java.util.Properties;

import org.apache.log4j.Logger;

public class Database {
	private static Logger logger = Logger.getLogger(Database.class);
	
	private static Class drvClass;
	
	// loads the driver class from the files in the "driver/" folder
	private static void prepare(String driver) {
		final File folder = new File("driver/");
		// no files when the folder is missing, so the driver class is then not found
		final File[] listOfFiles = Objects.requireNonNullElse(folder.listFiles(), new File[0]);
		URL url[] = new URL[listOfFiles.length];
		
	    try {
	    	int k = 0;
	    	for (int i = 0; i < listOfFiles.length; i++) {
	    		if (listOfFiles[i].isFile()) {
	    			url[k++] = listOfFiles[i].toURI().toURL();
	    		}
	    	}
	    	
	    	// Only regular files become URLs, and copyOf trims the array to the k entries filled.
	    	URLClassLoader driverLoader = new URLClassLoader(Arrays.copyOf(url, k), ClassLoader.getSystemClassLoader());
			drvClass = driverLoader.loadClass(driver);
	    } catch (MalformedURLException | ClassNotFoundException e) {
	    	logger.error(e, e);
		}
	}
	
	/**
	 * Synchronized so concurrent first calls load the driver class only once.
	 */
	public synchronized static Connection getConnection(String driver, String server, String user, String pwd, String dbName) {
		Connection connection = null;
		
		try {
			// The driver class is loaded once and cached; later calls ignore the driver argument
			// and reuse the first class.
			if(drvClass == null) {
				prepare(driver);
			}
			// still null when the driver class was not found; prepare has logged it
			if(drvClass == null) {
				return connection;
			}
			
			Driver sqlDriver = (Driver) drvClass.newInstance();
			
			Properties props = new Properties();

			props.setProperty("user", user);
			props.setProperty("password", pwd);
			
			connection = sqlDriver.connect(server + "/" + dbName + "?autoReconnect=true&serverTimezone=UTC", props);
		} catch (SQLException | InstantiationException | IllegalAccessException e) {
			logger.error(e, e);
		}
		
		// Null when connecting failed; the error is only logged.
		return connection;
	}

}
