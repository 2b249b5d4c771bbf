/*
 * Reports a request or response that breaks its declared fields, as a ResourceException whose
 * message is wrapped in UITextBlock.GLOBAL. The factories build the "mandatory data missing"
 * message from a field's name.
 */
package calnolio.plaf.jre.service.res.messaging;

import calnolio.api.rest.exceptions.ResourceException;

import ln.base_data.i18n.UITextBlock;

/**
 * A request or response doesn't keep to the fields it declares.
 */
public class ContractViolationException extends ResourceException {

	private static final long serialVersionUID = 1L;

	public ContractViolationException(String message) {
		super(UITextBlock.GLOBAL(message));
	}

	/**
	 * Only the field's name goes into the message, so both overloads give the same text.
	 */
	public static ContractViolationException mandatoryDataMissing(Field field) {
		return mandatoryDataMissing(field.getName());
	}

	public static ContractViolationException mandatoryDataMissing(String name) {
		return new ContractViolationException("mandatory data missing: " + name);
	}
}
