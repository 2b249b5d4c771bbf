package ln.imdb;

import ln.base_data.Data;
import ln.base_data.exception.LNCheckedException;
import ln.base_data.text.TextBlock;
import ln.base_lang.ErrorCodeOwner;

import org.jetbrains.annotations.Nullable;

/**
 * A failure of the database itself (as opposed to a failure of the code run in an access). It may carry an
 * error object telling the kind of failure (e.g. {@link DatabaseErrorType#DATABSE_NOT_LOADED}).
 */
public class DatabaseException extends LNCheckedException implements ErrorCodeOwner {

	private static final long serialVersionUID = 1L;

	@Nullable
	private final Object errorObject;

	public DatabaseException(String message) {
		this(message, (Throwable) null);
	}

	public DatabaseException(String message, Throwable cause) {
		super(TextBlock.safeValueOf(message), cause);
		this.errorObject = null;
	}

	public DatabaseException(Data message, Throwable cause) {
		super(message, cause);
		this.errorObject = null;
	}

	public DatabaseException(Data message, @Nullable Object errorObject) {
		super(message);
		this.errorObject = errorObject;
	}

	/** What kind of failure this is; null where it isn't told. */
	@Nullable
	public Object getErrorObject() {
		return errorObject;
	}

	/** The name of the error object (its enum name), null where there is none. */
	@Nullable
	@Override
	public String getErrorCode() {
		if (errorObject == null) {
			return null;
		}
		return errorObject instanceof Enum ? ((Enum<?>) errorObject).name() : String.valueOf(errorObject);
	}
}
