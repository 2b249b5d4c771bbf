package ln.imdb;

/**
 * A state of a module database; each committed write transaction makes a new revision.
 */
public final class Revision implements Comparable<Revision> {

	private final int revisionID;
	private final Revision baseRevision;

	public Revision(int revisionID, Revision baseRevision) {
		this.revisionID = revisionID;
		this.baseRevision = baseRevision;
	}

	public int getRevisionID() {
		return revisionID;
	}

	/** The revision this one was made from, or this one if it is the first. */
	public Revision getBaseRevision() {
		return baseRevision == null ? this : baseRevision;
	}

	@Override
	public int compareTo(Revision other) {
		return Integer.compare(revisionID, other.revisionID);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Revision && ((Revision) o).revisionID == revisionID;
	}

	@Override
	public int hashCode() {
		return Integer.hashCode(revisionID);
	}

	@Override
	public String toString() {
		return "Revision " + revisionID;
	}
}
