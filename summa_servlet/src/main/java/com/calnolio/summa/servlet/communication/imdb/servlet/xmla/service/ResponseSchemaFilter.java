/*
 * Filters and reshapes an XMLA rowset response in place, using an MDX-style condition tree and a
 * list of requested column names. The response's first child holds a schema element followed by
 * row elements. The schema's column definitions supply one converter per column, and each row's
 * cell text is parsed into comparable values that the condition tree is evaluated against. Rows
 * that fail the condition are detached. Cells and schema columns not in the requested list are
 * removed, and the rest are reordered to follow the requested list.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service;

import com.calnolio.lisa.olap.xmla.XMLAUtil;
import com.calnolio.lisa.olap.xmla.XSDElement;
import com.calnolio.lisa.web.xmla.LNXMLAMDXException;
import com.calnolio.lisa.web.xmla.mdx.Syntax;
import com.calnolio.lisa.web.xmla.mdx.node.CallNode;
import com.calnolio.lisa.web.xmla.mdx.node.IdentifierNode;
import com.calnolio.lisa.web.xmla.mdx.node.LiteralNode;
import com.calnolio.lisa.web.xmla.mdx.node.ParseTreeNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MethodNotFoundException;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.functions.MemberEvaluationFunctions;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ln.base_data.num.NumericData;
import ln.base_util.Util;
import ln.xml.LNContent;
import ln.xml.LNElement;

public class ResponseSchemaFilter {
	private final ParseTreeNode filterNode;
    private final List<String> requestedColumns;
    private final Map<String, Comparable<?>> parameterValues;
    private final Comparator<LNContent> columnOrder;
	
	ResponseSchemaFilter(ParseTreeNode filterNode, List<String> requestedColumns,
						 Map<String, Comparable<?>> parameterValues) {
		this.filterNode = filterNode;
        this.requestedColumns = requestedColumns;
        this.parameterValues = parameterValues;
        // Orders cells by the position of their lowercased name in requestedColumns, so entries
        // there must be lowercase to match; non-element children and unrequested names get index
        // -1 and sort before all requested ones.
        this.columnOrder = Comparator.comparingInt(r ->
                requestedColumns.indexOf(r instanceof LNElement ? ((LNElement) r).getName().toLowerCase() : ""));
	}
	
	public LNElement filter(LNElement response) throws LNXMLAMDXException {
	    // Expects response, then root, then schema plus rows; removing the schema from the copied
	    // list leaves it in the document.
	    LNElement root = (LNElement) response.getChildren().get(0);
	    List<LNElement> rows = new ArrayList<>(root.getChildren());
	    LNElement schema = rows.remove(0);
	    
	    // Converters are kept for every column, requested or not, because the condition may name
	    // an unrequested column and parseRowValues needs a converter for every cell still in the
	    // row when it is evaluated.
	    Map<String, XSDElement.XSDDataConverter> converters = collectConverters(schema);
	    // Must run after collectConverters, which detaches unrequested schema columns; otherwise
	    // they would sort to the front with index -1.
	    sortColumns(schema);
	    
	    for (LNElement row : rows) {
	    	assert row.getName().equals("row");
	    	// With no filter node every row is kept.
	    	if (filterNode != null && !evaluateCondition(filterNode, row, converters)) {
	    		row.detach();
	    		row.removeChild(root);
	    		continue;
	    	}
	    	// Iterates over a copy because detaching children while walking the live child list
	    	// would disturb the iteration.
	    	List<LNElement> children = new ArrayList<>(row.getChildren());
	    	for (int i = 0; i < children.size(); i++) {
	    		LNElement child = children.get(i);
	    		if (!requestedColumns.contains(child.getName().toLowerCase())) {
	    			child.detach();
	    			row.removeChild(child.getName(), child.getNamespace());
	    		}
	    	}

            // For requested columns "b","a", a row with cells a, b ends up as b, a.
            row.sortChildren(columnOrder);
	    }
	    
	    return response;
	}

	private void sortColumns(LNElement schema) {
        // Assumes the row type definition is the schema's last child and its column sequence is
        // that element's last child.
        LNElement xsd = (LNElement) schema.getChildren().get(schema.getChildren().size() - 1);
        assert xsd.getAttribute("name").equalsIgnoreCase("row");

        LNElement sequence = (LNElement) xsd.getChildren().get(xsd.getChildren().size() - 1);
        sequence.sortChildren(Comparator.comparingInt(c ->
                requestedColumns.indexOf(c instanceof LNElement ? ((LNElement) c).getAttribute("name").toLowerCase() : "")));
	}

	private Map<String, XSDElement.XSDDataConverter> collectConverters(LNElement schema) {
		Map<String, XSDElement.XSDDataConverter> converters = new HashMap<>();
		
		LNElement xsd = (LNElement) schema.getChildren().get(schema.getChildren().size() - 1);
		assert xsd.getAttribute("name").equalsIgnoreCase("row");
		LNElement sequence = (LNElement) xsd.getChildren().get(xsd.getChildren().size() - 1);
		List<LNElement> elements = new ArrayList<>(sequence.getChildren());
		
		for (LNElement column : elements) {
			String name = column.getAttribute("name");
			String type = column.getAttribute("type");
			XSDElement.XSDDataConverter converter = (XSDElement.XSDDataConverter) XSDElement.xsdConverterMap.get(type);
			converters.put(name.toLowerCase(), converter);
            // The converter was already stored above, so dropping the column here only affects the
            // schema output.
            if (!requestedColumns.contains(name.toLowerCase())) {
                column.detach();
            }
		}

		return converters;
	}
	
	private boolean evaluateCondition(ParseTreeNode node, LNElement row,
			Map<String, XSDElement.XSDDataConverter> converters) throws LNXMLAMDXException {
		Map<String, Comparable<?>> values;
		try {
			// The whole row is parsed again on every call, including each recursive call for and,
			// or, xor, not and parentheses.
			values = parseRowValues(row, converters);
		} catch (ParseException e) {
			throw new LNXMLAMDXException("xsd value could not be parsed'!", (byte) 3,
					"0xE0000007",
					node);
		}
		
		if (node instanceof CallNode) {
    		CallNode callNode = (CallNode) node;
    		// A parenthesised expression is evaluated as its single inner argument.
    		if (callNode.getSyntax() == Syntax.Parentheses) {
    			return evaluateCondition((ParseTreeNode) callNode.getArgList().get(0), row, converters);
    		}
    		
    		String operator = callNode.getOperatorName();
			if (callNode.getSyntax() == Syntax.Infix) {
				switch (operator) {
				case "<":
				case ">":
				case "<=":
				case ">=":
				case "<>":
				case "=":
					Comparable<?> value1 = getValue((ParseTreeNode) callNode.getArgList().get(0), values);
					Comparable<?> value2 = getValue((ParseTreeNode) callNode.getArgList().get(1), values);
					return compareValues(value1, value2, operator, node);
				// Here the right operand is only evaluated when the left is true; for "or" only
				// when the left is false; "xor" always evaluates both.
				case "and":
					if (!evaluateCondition((ParseTreeNode) callNode.getArgList().get(0), row, converters))
						return false;
					if (!evaluateCondition((ParseTreeNode) callNode.getArgList().get(1), row, converters))
						return false;
					return true;
				case "or":
					if (!evaluateCondition((ParseTreeNode) callNode.getArgList().get(0), row, converters))
						if (!evaluateCondition((ParseTreeNode) callNode.getArgList().get(1), row, converters))
							return false;
					return true;
				case "xor":
					return evaluateCondition((ParseTreeNode) callNode.getArgList().get(0), row, converters)
							^ evaluateCondition((ParseTreeNode) callNode.getArgList().get(1), row, converters);
				default:
					throw new LNXMLAMDXException("unknown logical expression '" + operator + "'!", (byte) 4,
							"0xE0000007",
							node);
				}
			}
			else if (callNode.getSyntax() == Syntax.Prefix) {
				if (operator.equals("not"))
					return !evaluateCondition((ParseTreeNode) callNode.getArgList().get(0), row, converters);
				else
					throw new LNXMLAMDXException("unknown logical function '" + operator + "'!", (byte) 4,
							"0xE0000007",
							node);
			}
			else if (callNode.getSyntax() == Syntax.Function) {
				throw new LNXMLAMDXException("unknown function!", (byte) 4,
						"0xE0000007", node);
			}
			else {
				throw new LNXMLAMDXException("unknown logical expression!", (byte) 4,
						"0xE0000007", node);
			}
    	}
		// Any node that is not a call, such as a bare identifier or literal, counts as true and
		// keeps the row.
		return true;
	}

	private Map<String, Comparable<?>> parseRowValues(LNElement row,
			Map<String, XSDElement.XSDDataConverter> converters)
			throws ParseException {
		Map<String, Comparable<?>> values = new HashMap<>();
		for (LNElement value : (List<LNElement>) (List) row.getChildren()) {
            String name = value.getName().toLowerCase();
			// Cell names are lowercased to match the converter keys; a ParseException here becomes
			// an LNXMLAMDXException in evaluateCondition.
			Comparable<?> parsedValue = converters.get(name).convert(value.getValue());
			values.put(name, parsedValue);
		}
		return values;
	}
	
	/**
	 * Resolves an operand: numeric literals become Double, other literals their string text,
	 * identifiers a row value or parameter value, and any call node is rejected with an exception
	 * whether or not it names a known function.
	 */
	public Comparable<?> getValue(ParseTreeNode node, Map<String, Comparable<?>> values)
			throws LNXMLAMDXException {
		if (node instanceof LiteralNode) {
            LiteralNode lNode = (LiteralNode) node;
            if (lNode.isNumeric())
                return ((NumericData) lNode.getValue()).doubleValue();
            else return lNode.getValueAsString();
		}
		else if (node instanceof CallNode) {
    		CallNode callNode = (CallNode) node;
			try {
				MemberEvaluationFunctions.getMDXFunction(callNode.getOperatorName());
				throw new LNXMLAMDXException("unknown function!", (byte) 4,
						"0xE0000007",
						node);
			}
			catch(MethodNotFoundException e) {
				throw new LNXMLAMDXException("not a valid value!", (byte) 4,
							"0xE0000007", node);
			}
    	}
		else {
			IdentifierNode iNode = (IdentifierNode) node;
			String ref = iNode.toString();
			// For "[Sales]" the brackets are removed, giving key "sales"; unbracketed names are
			// only lowercased.
			ref = ref.startsWith("[") ? XMLAUtil.unquote(ref).toLowerCase() : ref.toLowerCase();
			if (iNode.isParameterIdentifier()) {
				// "@Limit" becomes "limit"; a name with no entry yields null, which compareValues
				// then rejects.
				return parameterValues.get(ref.replace("@", "").toLowerCase());
			}
			else {
				return values.get(ref);
			}
		}
	}

	private boolean compareValues(Comparable<?> value1, Comparable<?> value2, String operator,
                                  ParseTreeNode node) throws LNXMLAMDXException {
		// Both operands must be numbers or both strings; e.g. a cell value 3.0 against literal 5
		// with ">" gives 3.0 > 5, false, while a number against a string or a null throws.
		if (value1 instanceof Number && value2 instanceof Number) {
			return compareNumbers(((Number) value1).doubleValue(), ((Number) value2).doubleValue(), operator);
		}
		else if (value1 instanceof String && value2 instanceof String) {
			return compareStrings((String) value1, (String) value2, operator);
		}
		else {
			throw new LNXMLAMDXException("cannot compare values for logical expression!", (byte) 4,
					"0xE0000007", node);
		}
	}

	private boolean compareNumbers(double n1, double n2, String operator) {
		switch (operator) {
		case "=": return n1 == n2;
		case "<>": return n1 != n2;
		case ">": return n1 > n2;
		case ">=": return n1 >= n2;
		case "<": return n1 < n2;
		case "<=": return n1 <= n2;
		default: throw new IllegalArgumentException("unknown operator: " + operator);
		}
	}

	/**
	 * Ordering uses String.compareTo, so it is lexicographic by character code and case-sensitive:
	 * "B" < "a" is true.
	 */
	private boolean compareStrings(String s1, String s2, String operator) {
		switch (operator) {
		case "=": return Util.equals(s1, s2);
		case "<>": return !Util.equals(s1, s2);
		case ">": return s1.compareTo(s2) > 0;
		case ">=": return s1.compareTo(s2) >= 0;
		case "<": return s1.compareTo(s2) < 0;
		case "<=": return s1.compareTo(s2) <= 0;
		default: throw new IllegalArgumentException("unknown operator: " + operator);
		}
	}
}
