package syritec.config;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import syritec.error.DefaultMessage;
import syritec.error.Handler;
import syritec.error.UnresolvedMessageClass;

/**
 * The configuration of a run: which class each plugin name stands for.
 */
public class Config {
	private final Properties plugins;
	/** The plugin loaded for each name, handed to every later lookup. */
	private final Map<String, Object> loaded = new HashMap<String, Object>();

	/**
	 * @param _plugins Plugin names mapped to the names of their classes.
	 */
	public Config(Properties _plugins) {
		plugins = _plugins;
	}

	/**
	 * Loads and instantiates the plugin of a name, once per name.
	 * @param category The type the plugin must have.
	 * @param name     The name of the plugin.
	 * @param handler  Where failures to load it are reported.
	 * @return         The plugin, or null if there is none of that name or it
	 *                 cannot be loaded.
	 */
	public Object loadPlugin(Class<?> category, String name, Handler handler) {
		Object retVal = loaded.get(name);
		if (category.isInstance(retVal))
			return retVal;
		String className = plugins.getProperty(name);
		if (className == null)
			return null;
		try {
			retVal = Class.forName(className).getDeclaredConstructor().newInstance();
			if (category.isInstance(retVal)) {
				loaded.put(name, retVal);
				return retVal;
			}
			handler.log(new DefaultMessage(null, new UnresolvedMessageClass("PluginWrongCategory"), name, className, category));
		} catch (ReflectiveOperationException | LinkageError e) {
			handler.log(new DefaultMessage(null, new UnresolvedMessageClass("PluginLoadFail"), name, className, e));
		}
		return null;
	}
}
