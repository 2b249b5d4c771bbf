package ln.ui_x.dialog.result;

import org.jetbrains.annotations.Nullable;

/**
 * A dialog result carrying one value.
 */
public class GenericResult<T> extends DialogResult {

	@Nullable
	private final T result;

	public GenericResult(boolean dialogCanceled, @Nullable T result) {
		super(dialogCanceled);
		this.result = result;
	}

	@Nullable
	public T getResult() {
		return result;
	}

	@Override
	public String toString() {
		return "GenericResult[" + (wasDialogCanceled() ? "canceled" : String.valueOf(result)) + "]";
	}
}
