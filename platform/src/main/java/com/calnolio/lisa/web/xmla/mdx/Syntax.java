package com.calnolio.lisa.web.xmla.mdx;

/**
 * How a call is written in MDX.
 */
public enum Syntax {
	/** name(args) */
	Function,
	/** object.name(args) */
	Method,
	/** object.name */
	Property,
	/** a op b */
	Infix,
	/** op a */
	Prefix,
	/** { a, b } */
	Braces,
	/** ( a, b ) */
	Parentheses,
	/** CASE WHEN ... END */
	Case
}
