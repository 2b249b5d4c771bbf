/*
 * Returns the 1-based position of a member or tuple within a set. Argument 1 is evaluated to a set
 * first, and argument 0 is evaluated after it. A member is wrapped in a one-member Tuple so that
 * it can be compared with the set's tuples. The set is scanned in order and the first equal tuple
 * decides the rank; no match gives 0.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.functions;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.LNXMLAMDXException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.MDXResultType;
import com.calnolio.lisa.web.xmla.mdx.node.CallNode;
import com.calnolio.lisa.web.xmla.mdx.node.ParseTreeNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MeasureNumberValue;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.Tuple;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.XMLASet;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAMember;

class RankFunction implements MDXFunction {

	@Override
	public String getLowerCaseName() {
		return "rank";
	}

	@Override
	public MeasureNumberValue execute(MDXInterpreter interpreter, CallNode node,
			MDXCube cube) throws LNXMLAException {

		// The set argument is evaluated before the tuple argument.
		XMLASet set = MDXInterpreter.convertToSet(
				interpreter.handleNode((ParseTreeNode)node.getArgList().get(1), cube));
		MDXResultCapable tupelCapable = interpreter
				.handleNode((ParseTreeNode)node.getArgList().get(0), cube);
		Tuple tuple = null;
		if (tupelCapable.getResultType() == MDXResultType.XMLAMember) {
			tuple = new Tuple((XMLAMember)tupelCapable);
		} else if (tupelCapable.getResultType() == MDXResultType.XMLATuple) {
			tuple = (Tuple)tupelCapable;
		} else {
			throw new LNXMLAMDXException("invalid parameter in function "
				+ "'rank'", (byte) 4,
				"0xE0000007",
				(ParseTreeNode)node.getArgList().get(0));
		}

		// For example, with the set {a, b, c} and the tuple b, the scan stops at index 1 and
		// returns 2; a duplicate later in the set is never reached.
		for (int i = 0; i < set.size(); i++) {
			Tuple candidate = set.get(i);
			if (candidate.equals(tuple)) {
				return new MeasureNumberValue(i + 1);
			}
		}

		// Zero signals that no tuple in the set equals the searched one, including when the set is
		// empty.
		return new MeasureNumberValue(0L);
	}

    private static LNXMLAException passThrough(LNXMLAException e) {
        return e;
    }
}
