/*
 * Returns the single ParserService held by ParserServiceLocator, which turns a parser's Java class
 * name into a ParserBuilder and passes reflection failures on as checked exceptions.
 */
package com.calnolio.summa.client.sections.importconfiguration;

import java.lang.reflect.InvocationTargetException;

import ln.base_lang.SingletonExpectedService;

public interface ParserService extends SingletonExpectedService {
	static ParserService get() {
		return ParserServiceLocator.parserService;
	}

	ParserBuilder createParserBuilder(String javaClassName) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException;
}
