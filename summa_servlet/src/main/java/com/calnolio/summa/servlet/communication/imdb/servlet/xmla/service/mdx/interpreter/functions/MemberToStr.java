/*
 * Turns a single MDX argument into its identifying string. The interpreter evaluates the argument
 * node, and the kind of object it yields decides which name accessor is used. The string is
 * wrapped as a MeasureStringValue so it can be passed on as a scalar value.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.functions;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.LNXMLAMDXException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.MDXResultType;
import com.calnolio.lisa.web.xmla.mdx.node.CallNode;
import com.calnolio.lisa.web.xmla.mdx.node.ParseTreeNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MeasureStringValue;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLADimension;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAHierarchy;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAMember;

/**
 * Implements MemberToStr(); String membertostr(Member); String
 * membertostr(Dimension); or String membertostr(Hierarchy)
 * 
 */
public class MemberToStr implements MDXFunction {

	public String getLowerCaseName() {
		return "membertostr";
	}

	public MDXResultCapable execute(MDXInterpreter interpreter, CallNode node,
			MDXCube cube) throws LNXMLAException {
		// Exactly one argument is accepted. A call with zero or two arguments fails before
		// anything is evaluated.
		if (!(node.getArgList().size() == 1))
			throw new LNXMLAMDXException(
					"invalid call of function 'membertostr'", (byte) 4,
					"0xE0000007", node);

		MDXResultCapable arg = interpreter.handleNode((ParseTreeNode) node
				.getArgList().get(0), cube);

		// A member yields its unique key name, while a dimension or a hierarchy yields its unique
		// name, so the string comes from a different accessor depending on the argument kind.
		if (arg.getResultType() == MDXResultType.XMLAMember) {
			return new MeasureStringValue(((XMLAMember) arg).getUniqueKeyName());
		} else if (arg.getResultType() == MDXResultType.XMLADimension) {
			return new MeasureStringValue(((XMLADimension) arg).getUniqueName());
		} else if (arg.getResultType() == MDXResultType.XMLAHierarchy) {
			return new MeasureStringValue(((XMLAHierarchy) arg).getUniqueName());
		}

		// Any other result type, such as a set, a level or a number, ends here with the same error
		// code as a wrong argument count.
		throw new LNXMLAMDXException(
				"invalid call of function 'membertostr': argument does not represent a member",
				(byte) 4,
				"0xE0000007", node);
	}

}
