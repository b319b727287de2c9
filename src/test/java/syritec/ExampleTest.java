/*
 * Compiles example/Elaborate.java against target/classes into a temporary folder with the system
 * Java compiler. It then runs it in a separate JVM with assertions enabled, and checks the exit
 * code and the output for the plugin, resolution and connection lines.
 */
package syritec;

import static org.junit.Assert.*;

import java.io.File;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the README's example as its command does: compiled against the
 * library's classes, then started on its own.
 */
public class ExampleTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void exampleElaboratesAndPrintsTheConnectedTerminals() throws Exception {
		String classes = new File("target/classes").getAbsolutePath();
		File out = folder.newFolder("example");
		// The compiler returns 0 on success, so target/classes must already hold the built
		// library.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
				"-cp", classes, "-d", out.getPath(), "example/Elaborate.java"));

		// Stderr is merged into stdout so each assertion message shows everything the run printed.
		Process run = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-ea",
				"-cp", classes + File.pathSeparator + out, "Elaborate").redirectErrorStream(true).start();
		String output = new String(run.getInputStream().readAllBytes());
		assertEquals(output, 0, run.waitFor());
		assertTrue(output, output.contains("plugin: top.left.t exists"));
		assertTrue(output, output.contains("resolved: true"));
		assertTrue(output, output.contains("connected by l: top.left.t\nconnected by l: top.right.t"));
	}
}
