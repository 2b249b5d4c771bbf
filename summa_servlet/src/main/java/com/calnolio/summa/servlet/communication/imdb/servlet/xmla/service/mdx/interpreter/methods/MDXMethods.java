package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.methods;

import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MethodNotFoundException;

import java.util.HashMap;
import java.util.Map;

/**
 * This class provides access to all implemented Methods of the MDXInterpreter
 * 
 */
public class MDXMethods {

    /** stores MDXMethod Objects in a hashmap by name */
    private final static Map<String, MDXMethod> methodsByName = new HashMap<>();

    static {
        register(new PropertiesMethod());
        register(new Item());
        // Levels is also registered in MDXIdentifierMethods as a separate instance. A call with
        // arguments goes through execute, an identifier suffix through getResult.
        register(new Levels());
        register(new Lag());
        register(new LeadMethod());
    }

    /**
     * returns the MDXMethod by name
     * 
     * @param name
     *            the name of the method
     * @return the MDXMethod matching name
     * @throws MethodNotFoundException
     *             when no Method registered with this name
     */
    public static MDXMethod getMethod(String name) throws MethodNotFoundException {
        // Names must already be in lower case to match. An unknown name throws instead of
        // returning null.
        MDXMethod value = methodsByName.get(name);
        if(value == null) {
            throw new MethodNotFoundException();
        }
        return value;
    }

    /**
     * registers a new MDXMethod to be used
     * 
     * @param method
     *            the MDXMethod
     */
    private static void register(MDXMethod method) {
        methodsByName.put(method.getLowerCaseName(), method);

    }

}
