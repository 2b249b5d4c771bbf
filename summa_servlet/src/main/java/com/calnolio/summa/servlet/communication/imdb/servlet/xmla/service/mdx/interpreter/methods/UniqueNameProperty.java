/*
 * Implements the MDX property looked up as "uniquename", applied to an argument that is already
 * evaluated. The argument's result type decides the cast: dimensions, levels, members and
 * hierarchies give their unique name as a MeasureStringValue. Any other type raises an
 * LNXMLAInfoException whose message quotes the region text of the parse tree node.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.methods;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.LNXMLAInfoException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.node.ParseTreeNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MeasureStringValue;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLADimension;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAHierarchy;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLALevel;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAMember;

class UniqueNameProperty implements MDXProperty {

	@Override
	public String getLowerCaseName() {
		return "uniquename";
	}
	
	@Override
	public MDXResultCapable getProperty(MDXResultCapable argument, ParseTreeNode node) throws LNXMLAException {
		try {
			// Unlike the identifier method, no interpreter call happens here; the caller supplies
			// the evaluated argument.
			switch (argument.getResultType()) {
				case XMLADimension:
					return new MeasureStringValue(((XMLADimension) argument).getUniqueName());
				case XMLALevel:
					return new MeasureStringValue(((XMLALevel) argument).getUniqueName());
				case XMLAMember:
					return new MeasureStringValue(((XMLAMember) argument).getUniqueName());
				case XMLAHierarchy:
					return new MeasureStringValue(((XMLAHierarchy) argument).getUniqueName());
				default:
					break;
			}
		} catch (LNXMLAException e) {
			// Exceptions from getUniqueName propagate unchanged.
			throw passThrough(e);
		}
		// Reached only for unhandled result types; node is read just to build the message, so it
		// must be non-null on this path.
		throw new LNXMLAInfoException("method 'uniqueName' cannot be applied to '" + node.getRegion().toString() + "'!",
				(byte) 4, "0xE0000007");
	}

	/**
	 * Identity helper that lets call sites use "throw passThrough(e)".
	 */
	private static LNXMLAException passThrough(LNXMLAException e) {
		return e;
	}

}
