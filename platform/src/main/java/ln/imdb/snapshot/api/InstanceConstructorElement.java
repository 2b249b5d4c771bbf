package ln.imdb.snapshot.api;

/**
 * Passed to the constructor that rebuilds a persistent object from a snapshot instance.
 * The rebuilt object is not counted as newly created.
 */
public final class InstanceConstructorElement {

	private final long objectID;

	public InstanceConstructorElement(long objectID) {
		this.objectID = objectID;
	}

	public long getObjectID() {
		return objectID;
	}

	@Override
	public String toString() {
		return "InstanceConstructorElement[" + objectID + "]";
	}
}
