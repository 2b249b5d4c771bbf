package ln.imdb.persistent;

/**
 * Passed to the constructor that rebuilds a persistent object while replaying the change log.
 * The rebuilt object is not counted as newly created.
 */
public final class LogConstructorElement {

	private final long objectID;

	public LogConstructorElement(long objectID) {
		this.objectID = objectID;
	}

	public long getObjectID() {
		return objectID;
	}

	@Override
	public String toString() {
		return "LogConstructorElement[" + objectID + "]";
	}
}
