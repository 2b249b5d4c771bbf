package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.methods;

import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MethodNotFoundException;

import java.util.HashMap;
import java.util.Map;

/**
 * This class provides access to all implemented Properties of the MDXInterpreter
 * 
 */
public class MDXProperties {

    /** stores mdx property objects in a hashmap with their names */
    private final static Map<String, MDXProperty> propertiesByName = new HashMap<String, MDXProperty>();

    static {
        // registering new property-methods here
        register(new UniqueNameProperty());
        // Level, AllMembers, Children and Count are also registered as identifier methods. These
        // are separate instances, and each map is looked up on its own.
        register(new Level());
        register(new AllMembers());
        register(new MemberCaptionProperty());
        register(new Children());
        register(new Count());
    }

    /**
     * returns the property object matching the name
     * @param name name of property
     * @return the matching MDXProperty object
     * @throws MethodNotFoundException when property not found
     */
    public static MDXProperty getMDXProperty(String name) throws MethodNotFoundException {
        MDXProperty mdxProp = propertiesByName.get(name);
        if(mdxProp == null) {
            throw new MethodNotFoundException();
        }
        return mdxProp;
    }

    /**
     * registers a new MDXProperty to be used
     * 
     * @param property
     *            the MDXProperty
     */
    private static void register(MDXProperty property) {
        // A registration under an existing name overwrites it, so the last one in the static block
        // wins.
        propertiesByName.put(property.getLowerCaseName(), property);
    }
}
