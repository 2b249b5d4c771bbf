package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.methods;

import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MethodNotFoundException;

import java.util.HashMap;
import java.util.Map;

/**
 * This class provides access to all implemented Identifier-Methods of the
 * MDXInterpreter
 * 
 */
public class MDXIdentifierMethods {

    /** stores identifier-method-objects to their names*/
    private final static Map<String, MDXIdentifierMethod> methodsByName = new HashMap<>();

    static {
        // registering all implemented methods in this map
        register(new AllMembers());
        register(new CurrentMemberIdentifierMethod());
        register(new DefaultMemberIdentifierMethod());
        register(new NextMemberMethod());
        register(new ParentMethod());
        register(new Members());
        register(new Children());
        register(new FirstChildMethod());
        register(new LastChildMethod());
        register(new FirstSiblingMethod());
        register(new LastSiblingMethod());
        register(new Siblings());
        register(new Name());
        register(new Count());
        register(new Dimension());
        register(new Hierarchy());
        register(new Level());
        register(new AncestorMethod());
        register(new Levels());
        register(new Ordinal());
        register(new UniqueNameIdentifierMethod());
        register(new LevelNumberIdentifierMethod());
    }

    /**
     * returns the MDXIdentifierMethod by name
     * 
     * @param name
     *            name of method
     * @return the MDXIdentifierMethod
     * @throws MethodNotFoundException
     *             when method is not found
     */
    public static MDXIdentifierMethod getMethod(String name) throws MethodNotFoundException {
        // Keys are the values of getLowerCaseName and the lookup is exact, so callers must pass
        // the name already in lower case.
        MDXIdentifierMethod value = methodsByName.get(name);
        if(value == null) {
            // An unknown name throws instead of returning null, so callers never receive null.
            throw new MethodNotFoundException();
        }
        return value;
    }

    /**
     * registers a new MDX method to be used
     * 
     * @param method
     *            MDXIdentifierMethod
     */
    private static void register(MDXIdentifierMethod method) {
        // A later registration under the same name replaces an earlier one, so the order in the
        // static block decides which one wins.
        methodsByName.put(method.getLowerCaseName(), method);
    }
}
