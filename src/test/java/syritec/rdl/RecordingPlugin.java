/*
 * Implements Plugin for the tests. calls is static, so entries from every instance and every test
 * collect in one list, which nothing here clears, and tests count them with Collections.frequency.
 */
package syritec.rdl;

import java.util.List;
import java.util.Vector;

import syritec.error.Handler;
import syritec.error.Location;

/**
 * A plugin for the tests' externals: records each call it gets, and matches
 * two externals when they have as many arguments.
 */
public class RecordingPlugin implements Plugin {
	static final List<String> calls = new Vector<String>();

	private static String describe(String call, Dynamic_External external, Parameter_Value[] arguments) {
		// An entry is the call name, a space, the external's node name, then each argument's value
		// as text. For example, an external named language with no arguments gives "exist
		// language".
		StringBuilder retVal = new StringBuilder(call).append(' ').append(external.getDynamicNode().getName());
		for (Parameter_Value argument : arguments)
			retVal.append(' ').append(argument.getValue().getAsString());
		return retVal.toString();
	}

	public boolean typeMatch(Parameter_Value[] left, Location leftLocation, Parameter_Value[] right, Location rightLocation) {
		calls.add("typeMatch");
		return left.length == right.length;
	}

	public Boolean unify(Parameter_Value[] left, Location leftLocation, Parameter_Value[] right, Location rightLocation,
			ResolveTable resolveTable) {
		calls.add("unify");
		return left.length == right.length;
	}

	public void resolveExist(Dynamic_External external, Parameter_Value[] arguments, ResolveTable resolveTable, Location location) {
		calls.add(describe("exist", external, arguments));
	}

	public boolean[] getCompleteMask() {
		// The mask holds a single entry, true.
		return new boolean[] { true };
	}

	public void resolveComplete(Dynamic_External external, Parameter_Value[] arguments, ResolveTable resolveTable,
			Handler handler, Location location) {
		calls.add(describe("complete", external, arguments));
	}
}
