package syritec.error;

/**
 * Something that can tell where it comes from.
 */
public interface Locatable {
	Location getLocation();
}
