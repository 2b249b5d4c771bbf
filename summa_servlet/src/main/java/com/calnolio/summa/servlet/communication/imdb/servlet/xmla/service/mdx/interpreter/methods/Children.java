/*
 * Implements the Children MDX method and property, which return the direct children of a member as
 * a set of one-member tuples in getChildren order. The identifier form resolves the member itself
 * through the interpreter's getXMLAMember, using the identifier's segment list. The property form
 * receives a value that has already been evaluated and accepts it only when its result type is a
 * member.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.methods;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.LNXMLAMDXException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.MDXResultType;
import com.calnolio.lisa.web.xmla.mdx.node.IdentifierNode;
import com.calnolio.lisa.web.xmla.mdx.node.ParseTreeNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.Tuple;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.XMLASet;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAMember;

import java.util.List;

/**
 * Implementation of the <i>Children</i> method.
 * <p>
 * <i>Children</i> returns a set with all direct descendants of the given
 * <b>member</b> <i>expr</i>.
 * </p>
 * 
 * 
 */
public class Children implements MDXIdentifierMethod, MDXProperty {

	public Children() {
		// intentionally empty
	}

	public String getLowerCaseName() {
		return "children";
	}

	public MDXResultCapable getResult(MDXInterpreter si, IdentifierNode in, MDXCube cube) throws LNXMLAException {
		XMLASet set = new XMLASet();
		// When the identifier resolves to no member, an empty set is returned instead of an error,
		// unlike the property form, which rejects non-members.
		XMLAMember member = si.getXMLAMember(cube, in.getSegmentList(), in);
		if (member != null) {
			// Presizing to the child count avoids regrowth while adding; a leaf member simply
			// gives an empty set.
			set.ensureCapacity(member.getChildren().size());
			for (XMLAMember child : member.getChildren()) {
				set.add(new Tuple(child));
			}
		}
		return set;
	}

	public MDXResultCapable getProperty(MDXResultCapable param, ParseTreeNode node) throws LNXMLAException {
		MDXResultCapable result = null;
		// Sets, tuples, levels and every other non-member type raise an MDX exception that carries
		// the node, so the error can point at its source region.
		if (param.getResultType() == MDXResultType.XMLAMember) {
			XMLAMember member = (XMLAMember) param;
			List<XMLAMember> children = member.getChildren();
			XMLASet set = new XMLASet(children.size());
			for (XMLAMember child : children) {
				set.add(new Tuple(child));
			}
			result = set;
		} else {
			throw new LNXMLAMDXException("method 'children' cannot be applied to '" + node.getRegion().toString()
					+ "'!", (byte) 4, "0xE0000007", node);
		}
		return result;
	}

}
