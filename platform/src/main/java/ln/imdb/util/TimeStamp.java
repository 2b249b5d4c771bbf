package ln.imdb.util;

/**
 * A stopwatch started on creation; prints the time elapsed since then.
 */
public final class TimeStamp {

	private final long start = System.nanoTime();

	public long getElapsedMillis() {
		return (System.nanoTime() - start) / 1_000_000L;
	}

	@Override
	public String toString() {
		return getElapsedMillis() + " ms";
	}
}
