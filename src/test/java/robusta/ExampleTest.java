/*
 * Runs the example in a separate JVM against a live in-process endpoint and a closed port. It
 * checks that the run exits with 0, prints a drawn triple, disables the dead store and consumes at
 * least one pattern.
 */
package robusta;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

public class ExampleTest {

	@Test
	public void exampleDrawsTriplesFromTheLiveStoreOnly() throws Exception {
		String dead = Fuseki.deadEndpoint();
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes" + File.pathSeparator + "target/lib/*",
				"example/Example.java", Fuseki.settings("lod_monitor_delay", "1000"), Fuseki.endpoint(), dead).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 0, p.waitFor());
		// Weight 1.0 is expected because only the live store stays active, and the sampler test
		// shows a lone store is drawn with weight 1.0.
		assertTrue(out, out.contains("drawn (weight 1.0): http://example.org/"));
		assertTrue(out, out.contains("disable " + dead));
		assertTrue(out, out.matches("(?s).*consumed patterns: [1-9].*"));
	}
}
