package com.calnolio.summa.database.model.delayedExecution.validation;

import com.calnolio.sarah.shared.delayedExecution.SchedulableRequestMethodParameter;

/**
 * Validator for the parameters of a delayed request.
 */
public interface DelayedExecutionConfigurationValidator<T extends SchedulableRequestMethodParameter> {

    /**
     * Validates a request parameter.
     * <p>
     * Checks if a delayed request is still valid, e.g. if all the objects referenced in this request still exist. Throws an
     * IllegalUserActionException with a message explaining the problem if the request is not valid anymore, or does nothing if the request is
     * valid.
     *
     * @param param The parameter of the request to be validated.
     */
    public void validate(T param);

}
