package syritec.util;

/**
 * Two values held together.
 */
public class Pair<A, B> {
	public A a;
	public B b;

	public Pair(A _a, B _b) {
		a = _a;
		b = _b;
	}

	/**
	 * Walks two Iterables in step.  It goes on while either has elements; the
	 * side that has run out gives null.
	 */
	public static class Iterator<A, B> implements java.util.Iterator<Pair<A, B>> {
		private final java.util.Iterator<? extends A> first;
		private final java.util.Iterator<? extends B> second;

		public Iterator(Iterable<? extends A> _first, Iterable<? extends B> _second) {
			first = _first.iterator();
			second = _second.iterator();
		}

		@Override
		public boolean hasNext() {
			return first.hasNext() || second.hasNext();
		}

		@Override
		public Pair<A, B> next() {
			if (!hasNext())
				throw new java.util.NoSuchElementException();
			return new Pair<A, B>(first.hasNext() ? first.next() : null,
					second.hasNext() ? second.next() : null);
		}
	}
}
