/*
 * Creates a ParserBuilder from a fully qualified class name by reflection, through the class's
 * no-argument constructor; module-info registers this class as the ParserService provider.
 */
package com.calnolio.summa.parser;

import com.calnolio.summa.client.sections.importconfiguration.ParserBuilder;
import com.calnolio.summa.client.sections.importconfiguration.ParserService;

import java.lang.reflect.InvocationTargetException;

public class SummaParserService implements ParserService {

    @Override
    public ParserBuilder createParserBuilder(String className) throws ClassNotFoundException, NoSuchMethodException,
            IllegalAccessException, InvocationTargetException, InstantiationException {
        // Lookup and constructor failures propagate as the declared checked exceptions; a class
        // that is not a ParserBuilder fails at the cast with a ClassCastException.
        return (ParserBuilder) Class.forName(className).getDeclaredConstructor().newInstance();
    }

}
