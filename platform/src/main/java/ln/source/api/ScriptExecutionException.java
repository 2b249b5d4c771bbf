package ln.source.api;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.Nullable;

/**
 * A script could not be run to its end. Unchecked, as it passes through the script's own code
 * (transformers, engines) from wherever a row fails.
 */
public class ScriptExecutionException extends RuntimeException
{
	@Nullable
	private final Data<?> messageData;
	@Nullable
	private final String detail;


	public ScriptExecutionException(Throwable cause)
	{
		super(cause);
		this.messageData = null;
		this.detail = null;
	}


	protected ScriptExecutionException(String message, @Nullable Throwable cause)
	{
		super(message, cause);
		this.messageData = null;
		this.detail = null;
	}


	public ScriptExecutionException(Data<?> message)
	{
		this(message, null);
	}


	/**
	 * @param detail what the message is about (e.g. the failing row), shown after it
	 */
	public ScriptExecutionException(Data<?> message, @Nullable String detail)
	{
		super(DisplayDataFormatContextManager.toDisplayString(message) + (detail == null ? "" : ": " + detail));
		this.messageData = message;
		this.detail = detail;
	}


	@Nullable
	public Data<?> getMessageData()
	{
		return messageData;
	}


	@Nullable
	public String getDetail()
	{
		return detail;
	}
}
