package ln.source.api;

/** Work that can be asked to stop while it runs. */
public interface Interruptable {

	/** Asks the work to stop as soon as it can. */
	void interrupt();
}
