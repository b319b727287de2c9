/*
 * Checks Config.loadPlugin against a Properties table that maps plugin names to class names. A
 * known name yields an instance of that class, and repeated calls return the same object. An
 * unknown name yields null without logging. A missing class, or one outside the requested
 * category, yields null and logs one message naming the cause.
 */
package syritec.config;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

import syritec.error.Handler;
import syritec.error.Message;

public class ConfigTest {
	@Test
	public void loadPluginInstantiatesTheNamedClassOfTheCategory() {
		List<Message> logged = new ArrayList<Message>();
		// Collects the logged messages so the test can count and inspect them.
		Handler handler = new Handler() {
			public void log(Message message) { logged.add(message); }
			public void log(Collection<? extends Message> messages) { logged.addAll(messages); }
		};
		Properties plugins = new Properties();
		plugins.setProperty("list", "java.util.ArrayList");
		plugins.setProperty("absent", "no.such.Plugin");
		Config config = new Config(plugins);

		assertTrue(config.loadPlugin(Collection.class, "list", handler) instanceof ArrayList);
		assertSame(config.loadPlugin(Collection.class, "list", handler), config.loadPlugin(Collection.class, "list", handler));
		assertTrue(logged.isEmpty());
		assertNull(config.loadPlugin(Collection.class, "unknown", handler));
		assertTrue(logged.isEmpty());

		assertNull(config.loadPlugin(Collection.class, "absent", handler));
		assertNull(config.loadPlugin(Runnable.class, "list", handler));
		assertEquals(2, logged.size());
		assertTrue(logged.get(0).toString().contains("no.such.Plugin"));
		assertTrue(logged.get(1).toString().contains("Runnable"));
	}
}
