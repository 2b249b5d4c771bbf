/*
 * Carries a message as Data for the requester next to the plain Java message, and each constructor
 * fills both from the same source. Subclasses name the kind of failure.
 */
package calnolio.api.rest.exceptions;

import ln.base_data.Data;
import ln.base_data.i18n.UITextBlock;

/**
 * A resource request failed; the message is shown to the requester.
 */
public class ResourceException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final Data messageData;

	public ResourceException(Data messageData) {
		super(String.valueOf(messageData));
		this.messageData = messageData;
	}

	public ResourceException(Throwable cause) {
		super(cause);
		// With only a cause, the cause's message is wrapped as a global text block; a cause with
		// no message gives the text "null" through String.valueOf.
		this.messageData = UITextBlock.GLOBAL(String.valueOf(cause.getMessage()));
	}

	public ResourceException(Data messageData, Throwable cause) {
		super(String.valueOf(messageData), cause);
		this.messageData = messageData;
	}

	public Data getMessageData() {
		return messageData;
	}
}
