package ln.imdb;

/**
 * A database access that changes the model: it runs in a write transaction.
 */
public abstract class WriteAccess extends DatabaseAccess {

	protected WriteAccess(String name) {
		super(name);
	}

	@Override
	public boolean isWriteAccess() {
		return true;
	}
}
