/*
 * Implements the count MDX method and property; every successful call returns a
 * MeasureNumberValue. The identifier form evaluates its argument through handleNode and counts by
 * result type. A set gives its size, a LevelCollection its number of levels, and the strings
 * "Dimensions" or "Hierarchies" the number of cube hierarchies. Any other type counts as 1. The
 * property form accepts only a member, counted as 1, or a set, counted by its size.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.methods;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.LNXMLAMDXException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.MDXResultType;
import com.calnolio.lisa.web.xmla.mdx.node.IdentifierNode;
import com.calnolio.lisa.web.xmla.mdx.node.ParseTreeNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.LevelCollection;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MeasureNumberValue;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MeasureStringValue;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.XMLASet;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;

/**
 * Implementation of the <i>count</i> method.
 * 
 * 
 */
public class Count implements MDXIdentifierMethod, MDXProperty {

	public String getLowerCaseName() {
		return "count";
	}

	public MeasureNumberValue getResult(MDXInterpreter si, IdentifierNode in, MDXCube cube) throws LNXMLAException {
		// The try/catch blocks below only rethrow, so the checks act as plain ifs, tried in this
		// order: set, level collection, string, then the fallback.
		MDXResultCapable result = si.handleNode(in, cube);
		try {
			if (result.getResultType() == MDXResultType.XMLASet) {
				XMLASet set = (XMLASet) result;
				return new MeasureNumberValue(set.size());
			}
		} catch (LNXMLAException lex) {
			throw lex;
		}

		try {
			if (result.getResultType() == MDXResultType.LevelCollection) {
				LevelCollection levelCollection = (LevelCollection) result;
				return new MeasureNumberValue(levelCollection.getLevelList().size());
			}
		} catch (LNXMLAException lex) {
			throw lex;
		}

		// a string argument such as "Dimensions" counts the hierarchies of the cube
		if (result.getResultType() == MDXResultType.MDXString) {
			MeasureStringValue strNode = (MeasureStringValue) result;
			String str = strNode.getValue();
			// The comparison ignores case, and both words give the same number, the size of the
			// cube's hierarchy list; any other string fails with code 0xE0000008, not the
			// 0xE0000007 the property form uses.
			if (str.equalsIgnoreCase("Dimensions") || str.equalsIgnoreCase("Hierarchies")) {
				return new MeasureNumberValue(cube.getHierarchies().size());
			}

			throw new LNXMLAMDXException("method 'count' cannot be applied to string '" + str + "'!",
					(byte) 4, "0xE0000008", in);
		}

		// Every remaining result type, for example a single member or a tuple, is counted as one
		// element.
		return new MeasureNumberValue(1L);
	}

	public MDXResultCapable getProperty(MDXResultCapable param, ParseTreeNode node) throws LNXMLAException {
		MDXResultCapable result = null;
		try {
			if (param.getResultType() == MDXResultType.XMLAMember) {
				result = new MeasureNumberValue(1L);
			}
		} catch (LNXMLAException lex) {
			throw lex;
		}
		try {
			if (param.getResultType() == MDXResultType.XMLASet) {
				XMLASet set = (XMLASet) param;
				result = new MeasureNumberValue(set.size());
			}
		} catch (LNXMLAException lex) {
			throw lex;
		}

		// The result is still null only when param was neither a member nor a set, for example a
		// level, and that case raises the error.
		if (result == null) {
			throw new LNXMLAMDXException("method 'count' cannot be applied to '" + node.getRegion().toString() + "'!",
					(byte) 4, "0xE0000007", node);
		}
		return result;
	}

}
