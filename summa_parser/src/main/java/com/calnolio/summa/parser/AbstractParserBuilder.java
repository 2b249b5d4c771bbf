/*
 * Base for parser builders that adds one licence query: isMultipleBensEnabled is true only when
 * the licence allows more than one accounting area, so a maximum of 1 gives false and 2 gives
 * true.
 */
package com.calnolio.summa.parser;

import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.summa.client.sections.importconfiguration.ParserBuilder;

import java.security.AccessController;
import java.security.PrivilegedAction;

public abstract class AbstractParserBuilder implements ParserBuilder {

	protected final boolean isMultipleBensEnabled() {
		return getAccessBridge().getLicense().getMaxAccountingAreas() > 1;
	}

	private static SarahAccessBridge getAccessBridge() {
		// doPrivileged runs the singleton lookup with this class's own permissions rather than
		// those of its callers.
		return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
	}

}
