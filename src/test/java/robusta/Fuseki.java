package robusta;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.Properties;

import org.apache.jena.fuseki.main.FusekiServer;
import org.apache.jena.riot.RDFDataMgr;

/**
 * Test helper: an in-process SPARQL endpoint on localhost serving example/data.ttl (6 triples),
 * and settings files made from robusta.properties.
 */
public class Fuseki {

	public static final int TRIPLES = 6;

	private static FusekiServer server;

	/**
	 * @param service a service of the dataset: sparql, query or get
	 * @return its URL, the server being started on first use
	 */
	public static synchronized String endpoint(String service) {
		if(server == null) {
			server = FusekiServer.create().port(0).add("/ds", RDFDataMgr.loadDataset("example/data.ttl")).build().start();
		}
		return "http://localhost:" + server.getPort() + "/ds/" + service;
	}

	public static String endpoint() {
		return endpoint("sparql");
	}

	/**
	 * @return an endpoint on a closed localhost port
	 */
	public static String deadEndpoint() throws IOException {
		try(ServerSocket socket = new ServerSocket(0)) {
			return "http://localhost:" + socket.getLocalPort() + "/ds/sparql";
		}
	}

	/**
	 * @param settings pairs of key and value that replace those of robusta.properties
	 * @return the name of the settings file
	 */
	public static String settings(String... settings) throws IOException {
		Properties properties = new Properties();
		try(FileReader in = new FileReader("robusta.properties")) {
			properties.load(in);
		}
		for(int i = 0; i < settings.length; i += 2) {
			properties.setProperty(settings[i], settings[i + 1]);
		}
		File file = File.createTempFile("robusta", ".properties");
		file.deleteOnExit();
		try(FileWriter out = new FileWriter(file)) {
			properties.store(out, null);
		}
		return file.getPath();
	}

	public static RobustaConfiguration configuration(String... settings) throws IOException {
		return new RobustaConfiguration(settings(settings));
	}
}
