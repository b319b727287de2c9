package syritec.rdl;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * The entries of a branch in order, for a pairwise comparison of two objects'
 * children, leaving out those that say nothing about the type: the '!' internals
 * and the unnamed connections.
 */
public class UnifyFilter<A, N> implements Iterable<Map.Entry<A, N>> {
	private final Iterable<Map.Entry<A, N>> branch;
	
	public UnifyFilter(final Iterable<Map.Entry<A, N>> _branch) {
		branch = _branch;
	}
	
	public Iterator<Map.Entry<A, N>> iterator() {
		final Iterator<Map.Entry<A, N>> i = branch.iterator();
		return new Iterator<Map.Entry<A, N>>() {
			private Map.Entry<A, N> next = advance();
			
			private Map.Entry<A, N> advance() {
				while(i.hasNext()) {
					Map.Entry<A, N> entry = i.next();
					String key = entry.getKey().toString();
					if(!key.startsWith("!") && !key.startsWith("UNNAMED_")) {
						return entry;
					}
				}
				return null;
			}
			
			public boolean hasNext() {
				return next != null;
			}
			
			public Map.Entry<A, N> next() {
				if(next == null) {
					throw new NoSuchElementException();
				}
				Map.Entry<A, N> retVal = next;
				next = advance();
				return retVal;
			}
		};
	}
}
