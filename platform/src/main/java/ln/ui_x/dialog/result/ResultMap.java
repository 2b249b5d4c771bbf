package ln.ui_x.dialog.result;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * A dialog result carrying named values.
 */
public class ResultMap<K> extends DialogResult {

	private final Map<K, Object> values = new LinkedHashMap<>();

	public ResultMap(boolean dialogCanceled) {
		super(dialogCanceled);
	}

	/** Stores the value under the key and returns this map, for chaining. */
	public ResultMap<K> set(K key, @Nullable Object value) {
		values.put(key, value);
		return this;
	}

	@Nullable
	@SuppressWarnings("unchecked")
	public <T> T get(K key) {
		return (T) values.get(key);
	}

	public boolean contains(K key) {
		return values.containsKey(key);
	}

	@Override
	public String toString() {
		return "ResultMap[" + (wasDialogCanceled() ? "canceled " : "") + values + "]";
	}
}
