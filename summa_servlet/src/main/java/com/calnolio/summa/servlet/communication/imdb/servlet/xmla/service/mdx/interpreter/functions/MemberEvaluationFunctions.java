/*
 * Works like MDXFunctions but for tuple-evaluated functions: a static map is filled once at class
 * load and is then queried by lowercase name.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.functions;

import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MethodNotFoundException;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry of the functions that evaluate directly to a measure value.
 */
public class MemberEvaluationFunctions {

    /**
     * This table is separate from the MDXFunctions table, so a name registered here is not found
     * through MDXFunctions.getMDXFunction, and the reverse also holds.
     */
    private final static Map<String,MemberEvaluationFunction> evaluationFunctions =
            new HashMap<String, MemberEvaluationFunction>();

    /**
     * Exact-key lookup: an unregistered name, or one that is not lowercase, throws
     * MethodNotFoundException.
     */
    public static MemberEvaluationFunction getMDXFunction(String name) throws MethodNotFoundException {
        MemberEvaluationFunction result = evaluationFunctions.get(name);
        if (result == null) {
            throw new MethodNotFoundException();
        }
        return result;
    }

    private static void register(MemberEvaluationFunction fkt) {
        evaluationFunctions.put(fkt.getLowerCaseName(), fkt);
    }

	static {
		register(new InstrFunction());
		register(new CalculationPassValueFunction());
	}

}
