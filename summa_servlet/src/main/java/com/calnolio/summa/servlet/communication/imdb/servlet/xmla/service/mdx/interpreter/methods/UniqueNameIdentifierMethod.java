/*
 * Implements the MDX identifier method looked up as "unique_name": the interpreter first evaluates
 * the identifier node against the cube, and the result's type tag picks which structure class it
 * is cast to. Dimensions, levels, members and hierarchies each yield their unique name wrapped in
 * a MeasureStringValue. Any other result type ends in an LNXMLAMDXException that carries the
 * offending node.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.methods;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.LNXMLAMDXException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.node.IdentifierNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MeasureStringValue;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLADimension;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAHierarchy;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLALevel;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAMember;

class UniqueNameIdentifierMethod implements MDXIdentifierMethod {

	@Override
	public String getLowerCaseName() {
		// Kept in lower case to match what getLowerCaseName promises.
		return "unique_name";
	}
	
	@Override
	public MDXResultCapable getResult(MDXInterpreter interpreter, IdentifierNode node, MDXCube cube)
			throws LNXMLAException {
		// The argument is evaluated before the switch, so any error from the interpreter surfaces
		// here, ahead of the type check.
		MDXResultCapable firstArgument = interpreter.handleIdentifierNode(node, cube);
		try {
			// Each cast relies on the result type tag agreeing with the object's class; a mismatch
			// would throw ClassCastException, not the MDX error below.
			switch (firstArgument.getResultType()) {
				case XMLADimension:
					return new MeasureStringValue(((XMLADimension) firstArgument).getUniqueName());
				case XMLALevel:
					return new MeasureStringValue(((XMLALevel) firstArgument).getUniqueName());
				case XMLAMember:
					return new MeasureStringValue(((XMLAMember) firstArgument).getUniqueName());
				case XMLAHierarchy:
					return new MeasureStringValue(((XMLAHierarchy) firstArgument).getUniqueName());
				default:
					break;
			}
		} catch (LNXMLAException e) {
			// Exceptions from getUniqueName are rethrown unchanged.
			throw passThrough(e);
		}
		// Reached only through the default branch, that is, for any result type other than the
		// four handled ones.
		throw new LNXMLAMDXException("invalid call of method 'unique_name'!", (byte) 4,
				"0xE0000007", node);
	}

	/**
	 * Returns its argument untouched so callers can write "throw passThrough(e)".
	 */
	private static LNXMLAException passThrough(LNXMLAException e) {
		return e;
	}

}
