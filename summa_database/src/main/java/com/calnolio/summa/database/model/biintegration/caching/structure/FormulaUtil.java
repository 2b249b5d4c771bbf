/*
 * Evaluates a parsed formula against named Data values and converts the result to a requested data
 * type. It also collects the identifier names a formula refers to. evaluateAs first turns every
 * Data value into a plain Java object through toJavaObjects. It then passes that map and the
 * formula tree to FormulaEvaluator and converts the raw result.
 */
package com.calnolio.summa.database.model.biintegration.caching.structure;

import com.calnolio.lisa.datawrapper.DataUtil;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.DataType;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.other.UserDefinedDataType;
import ln.base_data.text.Text;
import ln.expression.parser.AstNode;
import ln.expression.parser.DataFormulaEvaluator;
import ln.expression.parser.FormulaEvaluator;
import ln.expression.parser.FormulaEvaluatorException;
import ln.expression.parser.TokenType;

final class FormulaUtil {
	
	/**
	 * Holds static helpers only, so no instances are created.
	 */
	private FormulaUtil() { }
	
	
	/**
	 * The cast is unchecked and relies on DataUtil.convertValue returning a value of the type
	 * described by dataType; evaluation errors propagate as FormulaEvaluatorException.
	 */
	static <T extends Data> T evaluateAs(AstNode formula, Map<String, Data> variableMap, DataFormatContext formatContext, DataType<T> dataType) throws FormulaEvaluatorException {
		Map<String, Object> javaObjectMap = toJavaObjects(variableMap, formatContext);
		Object result = FormulaEvaluator.evaluate(formula, javaObjectMap);
		return (T) DataUtil.convertValue(UserDefinedDataType.valueOf(dataType), result);
	}
	
	
	// Collects all identifiers in the given formula
	static Set<Text> collectIdentifiers(AstNode formula) {
		Set<Text> result = new HashSet<>();
		Queue<AstNode> queue = new ArrayDeque<>();
		queue.add(formula);
		while (!queue.isEmpty()) {
			AstNode node = queue.remove();
			// The identifier is read before the type check, so every node in the tree, identifier
			// or not, must carry a token.
			String identifier = node.getToken().getIdentifier();
			if (node.getType() == TokenType.UNQUOTED_IDENTIFIER) {
				result.add(Text.valueOf(identifier));
			} else if (node.getType() == TokenType.IDENTIFIER) {
				// A quoted identifier such as 'Net Sales' is stored as Net Sales without the
				// quotes, while other identifiers are stored as written; because the result is a
				// set, repeated references count once.
				if (identifier.startsWith("'") && identifier.endsWith("'")) {
					result.add(Text.valueOf(identifier.subSequence(1, identifier.length() - 1)));
				} else {
					result.add(Text.valueOf(identifier));
				}
			}
			// Children are queued after the current node regardless of its type, so the whole tree
			// is walked breadth-first.
			queue.addAll(node.getChildren());
		}
		return result;
	}
	
	/**
	 * Keys are kept unchanged and only the values are converted, using the given format context.
	 */
	private static Map<String, Object> toJavaObjects(Map<String, Data> variableMap, DataFormatContext formatContext) {
		Map<String, Object> resultMap = new HashMap<>();
		for (Map.Entry<String, Data> entry : variableMap.entrySet()) {
			Object javaObject = DataFormulaEvaluator.convertDataToJavaObject(entry.getValue(), formatContext);
			resultMap.put(entry.getKey(), javaObject);
		}
		return resultMap;
	}
}
