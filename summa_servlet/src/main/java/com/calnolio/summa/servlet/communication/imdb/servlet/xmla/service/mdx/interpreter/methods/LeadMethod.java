/*
 * Evaluates a member argument and a numeric step argument, then moves that many positions along
 * the member list of the member's level, with a negative count moving backwards. Both arguments go
 * through the interpreter in order and are type-checked before use, and a wrong type for either
 * raises the same MDX exception.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.methods;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.LNXMLAMDXException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.MDXResultType;
import com.calnolio.lisa.web.xmla.mdx.node.CallNode;
import com.calnolio.lisa.web.xmla.mdx.node.ParseTreeNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MeasureNumberValue;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAMember;

import java.util.List;

/**
 * Returns the member that lies the given number of steps away on the same level,
 * or the member itself if that position is out of range.
 */
class LeadMethod implements MDXMethod {

	@Override
	public String getLowerCaseName() {
		return "lead";
	}

	@Override
	public MDXResultCapable execute(final MDXInterpreter interpreter, 
									final CallNode node, 
									final MDXCube cube) throws LNXMLAException {
		
		//evaluate member argument
		MDXResultCapable memberArg = interpreter.handleNode((ParseTreeNode) node.getArgList().get(0), cube);
		if (memberArg.getResultType() != MDXResultType.XMLAMember) {
			throw new LNXMLAMDXException("invalid call of method 'lead'!",
					(byte)4, "0xE0000007", node);
		}
		
		//evaluate steps argument
		MDXResultCapable stepsArg = interpreter.handleNode((ParseTreeNode) node.getArgList().get(1), cube);
		if (stepsArg.getResultType() != MDXResultType.MDXNumber) {
			throw new LNXMLAMDXException("invalid call of method 'lead'!",
					(byte)4, "0xE0000007", node);
		}
		
		// The double is cast to int, which truncates toward zero, so 2.7 steps become 2 and -1.5
		// become -1.
		int steps = (int)((MeasureNumberValue)stepsArg).doubleValue();
		XMLAMember member = (XMLAMember)memberArg;
		List<XMLAMember> levelMembers = member.getLevel().getMembers();
		// indexOf returns -1 when the member is absent from its level's list, and the step is then
		// counted from -1.
		int index = levelMembers.indexOf(member);
		
		int newMemberIndex = index + steps;
		// Example: level [A, B, C, D] with member B at index 1; steps 2 gives index 3 and so D,
		// while steps 5 gives 6, which is out of range, so B itself is returned.
		if (newMemberIndex >= 0 && newMemberIndex < levelMembers.size()) {
			return levelMembers.get(newMemberIndex);
		}
		
		return member;
	}
	
}
