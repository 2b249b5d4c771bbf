package ln.imdb;

/**
 * The object (for example an app node) that owns a module database.
 */
public final class OwnerInformation {

	private final long objectID;

	public OwnerInformation(long objectID) {
		this.objectID = objectID;
	}

	public long getObjectID() {
		return objectID;
	}

	@Override
	public String toString() {
		return "owner " + objectID;
	}
}
