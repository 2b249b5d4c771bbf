/*
 * Converts one legacy account XML element; implementations may throw checked reflection
 * exceptions, which AccountInitializerFactory wraps.
 */
package com.calnolio.summa.database.model.balancedeltalegacy.accountlegacy;

import java.lang.reflect.InvocationTargetException;

import ln.xml.LNElement;

interface AccountLegacyConverter {

	public void convert(LNElement element) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException;
}
