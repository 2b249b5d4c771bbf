package ln.ui_node;

/**
 * Something that follows its data (listens to models, loads lazily) only while it is active: while shown.
 */
public interface Activatable {

	/** Starts following the data. */
	void activate();

	/** Stops following the data. */
	void deactivate();
}
