/*
 * Registry that maps a lowercase function name to a single shared boolean-function instance. It is
 * filled once, when the class is initialised, with five implementations keyed by their own
 * getLowerCaseName. Lookups are read-only after that.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.functions;

import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MethodNotFoundException;

import java.util.HashMap;
import java.util.Map;

public class MDXBoolFunctions {

	private final static Map<String,MDXBoolFunction> registry =
			new HashMap<String,MDXBoolFunction>();

	static {
		register(new IsAncestorFunction());
		register(new IsEmptyFunction());
		register(new IsGenerationFunction());
		register(new IsLeafFunction());
		register(new IsSiblingFunction());
	}

	private static void register(MDXBoolFunction function) {
		// HashMap.put replaces an existing entry, so if two functions report the same name, the
		// one registered later wins.
		registry.put(function.getLowerCaseName(), function);
	}

	public static MDXBoolFunction getMDXFunction(String name)
			throws MethodNotFoundException {

		// The lookup is an exact, case-sensitive match; no lowercasing happens here, so the caller
		// must normalise the name.
		MDXBoolFunction function = registry.get(name);
		if (function == null) {
			throw new MethodNotFoundException();
		}
		return function;
	}
}
