package syritec.util;

/**
 * Three values held together.
 */
public class Triple<A, B, C> {
	public A a;
	public B b;
	public C c;

	public Triple(A _a, B _b, C _c) {
		a = _a;
		b = _b;
		c = _c;
	}
}
