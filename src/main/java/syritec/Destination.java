package syritec;

import java.util.Map;

import syritec.config.Config;
import syritec.error.Handler;
import syritec.error.Location;
import syritec.io.ResourceGroup;
import syritec.util.Pair;

/**
 * A place the compiler writes its results to.
 */
public interface Destination {
	/**
	 * Prepares the destination.
	 * @param config     The configuration of the run.
	 * @param arguments  The arguments, each with the location it was given at.
	 * @param handler    Where problems are reported.
	 * @param debug      True for a debug run.
	 * @param inputGroup The resources the run reads.
	 * @return           True on success.
	 */
	boolean setup(Config config, Map<String, Pair<Location, Object>> arguments, Handler handler, boolean debug, ResourceGroup inputGroup);
}
