package syritec.rdl;

import syritec.error.Handler;
import syritec.error.Location;

/**
 * The back end of an external: found through the Config by the name
 * the external's "!root" parameter gives, and driven by Dynamic_External.
 */
public interface Plugin extends TransformResolveDynamic {
	/**
	 * Compares the arguments of two externals of this plugin.
	 */
	public boolean typeMatch(Parameter_Value[] left, Location leftLocation,
			Parameter_Value[] right, Location rightLocation);

	/**
	 * Unifies the arguments of two externals of this plugin; null when
	 * it cannot be determined yet.
	 */
	public Boolean unify(Parameter_Value[] left, Location leftLocation,
			Parameter_Value[] right, Location rightLocation, ResolveTable resolveTable);

	/**
	 * Called once the root and the arguments of the external exist.
	 */
	public void resolveExist(Dynamic_External external, Parameter_Value[] arguments,
			ResolveTable resolveTable, Location location);

	/**
	 * One entry per argument: true when the argument must be complete
	 * before resolveComplete is called.
	 */
	public boolean[] getCompleteMask();

	/**
	 * Called once the arguments the complete mask asks for are complete.
	 */
	public void resolveComplete(Dynamic_External external, Parameter_Value[] arguments,
			ResolveTable resolveTable, Handler handler, Location location);
}
