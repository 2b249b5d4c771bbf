/*
 * Represents any call in a parsed MDX expression as an immutable node, whose toString writes it
 * back as MDX text in the form its Syntax names.
 */
package com.calnolio.lisa.web.xmla.mdx.node;

import com.calnolio.lisa.web.xmla.mdx.Syntax;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A call of a function, method, property or operator, or a set ({}) or tuple (()) built from its
 * arguments. Operator and function names are held in lower case.
 */
public class CallNode extends ParseTreeNode {

	@NotNull
	private final String operatorName;
	@NotNull
	private final Syntax syntax;
	@NotNull
	private final List<ParseTreeNode> argList;

	public CallNode(@NotNull String operatorName, @NotNull Syntax syntax, @NotNull List<? extends ParseTreeNode> args) {
		this.operatorName = operatorName;
		this.syntax = syntax;
		// Copied into an unmodifiable list so the node doesn't change when the caller's list does.
		this.argList = Collections.unmodifiableList(new ArrayList<>(args));
	}

	@NotNull
	public String getOperatorName() {
		return operatorName;
	}

	@NotNull
	public Syntax getSyntax() {
		return syntax;
	}

	@NotNull
	public List<ParseTreeNode> getArgList() {
		return argList;
	}

	@Override
	public String toString() {
		// Infix reads the first two arguments, and Prefix, Property and Method read the first, so
		// they need at least that many. Only Infix and Prefix upper-case the name; Function and
		// Case both fall to name(args).
		switch (syntax) {
			case Infix:
				return argList.get(0) + " " + operatorName.toUpperCase() + " " + argList.get(1);
			case Prefix:
				return operatorName.toUpperCase() + " " + argList.get(0);
			case Property:
				return argList.get(0) + "." + operatorName;
			case Method:
				// The first argument is the object and the rest are the parameters, so arguments
				// [m, 2] with the name lag give m.lag(2).
				return argList.get(0) + "." + operatorName + "(" + join(argList.subList(1, argList.size())) + ")";
			case Braces:
				return "{" + join(argList) + "}";
			case Parentheses:
				return "(" + join(argList) + ")";
			default:
				return operatorName + "(" + join(argList) + ")";
		}
	}

	private static String join(List<ParseTreeNode> nodes) {
		StringBuilder sb = new StringBuilder();
		for (ParseTreeNode node : nodes) {
			// A separator precedes every node but the first; an empty list gives an empty string.
			sb.append(sb.length() == 0 ? "" : ", ").append(node);
		}
		return sb.toString();
	}
}
