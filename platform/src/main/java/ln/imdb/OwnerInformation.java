package ln.imdb;

/**
 * The object (for example an app node) that owns a module database.
 */
public final class OwnerInformation {

	private final long objectID;
	private final String name;

	public OwnerInformation(long objectID) {
		this(objectID, "");
	}

	/** With the name of the owner as shown to users. */
	public OwnerInformation(long objectID, String name) {
		this.objectID = objectID;
		this.name = name == null ? "" : name;
	}

	/** The owner's name; empty where unknown. */
	public String getName() {
		return name;
	}

	public long getObjectID() {
		return objectID;
	}

	@Override
	public String toString() {
		return "owner " + objectID;
	}
}
