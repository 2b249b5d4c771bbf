/*
 * Creates the shared ParserService once, when the class initialises, by asking ServiceProvider,
 * which is given a ServiceLoader lookup on this class's loader as its supplier.
 */
package com.calnolio.summa.client.sections.importconfiguration;

import java.util.ServiceLoader;

import ln.base_lang.ServiceProvider;

class ParserServiceLocator
{
    private static ParserService createParserService()
    {
        return ServiceProvider.getService(ParserService.class,
                () -> ServiceLoader.load(ParserService.class, ParserServiceLocator.class.getClassLoader()));
    }

    static final ParserService parserService = createParserService();
}
