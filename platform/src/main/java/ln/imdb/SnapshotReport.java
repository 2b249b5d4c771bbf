package ln.imdb;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * The contents of a database snapshot, counted per persistent class.
 */
public final class SnapshotReport {

	private final Map<String, Integer> instanceCountPerClass;

	public SnapshotReport(@NotNull Map<String, Integer> instanceCountPerClass) {
		this.instanceCountPerClass = Collections.unmodifiableMap(new HashMap<>(instanceCountPerClass));
	}

	/**
	 * Number of instances by fully qualified class name.
	 */
	@NotNull
	public Map<String, Integer> getInstanceCountPerClass() {
		return instanceCountPerClass;
	}

	@Override
	public String toString() {
		return "SnapshotReport" + instanceCountPerClass;
	}
}
