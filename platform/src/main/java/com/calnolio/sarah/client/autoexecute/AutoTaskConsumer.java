package com.calnolio.sarah.client.autoexecute;

import com.calnolio.sarah.shared.autoexecute.AutoExecutableResult;

/**
 * Takes the result of an automatic execution, e.g. to store it.
 */
@FunctionalInterface
public interface AutoTaskConsumer {

	void accept(AutoExecutableResult result) throws Exception;
}
