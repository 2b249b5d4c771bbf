/*
 * Implements the AllMembers MDX method and property, which turn a level or a hierarchy into a set
 * of one-member tuples. The identifier form hands the work to MethodHelper.toMemberSet. The
 * property form receives a value that has already been evaluated and picks a member iterator by
 * its runtime type. It then wraps each member in its own Tuple, keeping the iterator's order. Any
 * other value is rejected with an info exception that quotes the node's source region.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.methods;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.LNXMLAInfoException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.node.IdentifierNode;
import com.calnolio.lisa.web.xmla.mdx.node.ParseTreeNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.Tuple;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.XMLASet;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAHierarchy;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLALevel;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAMember;

import java.util.Iterator;

/**
 * Returns a set that contains all members from a specific hierarchy.
 * 
 * 
 */
public class AllMembers implements MDXIdentifierMethod, MDXProperty {

	/**
	 * The name this method is matched by, kept in lower case.
	 */
	public String getLowerCaseName() {
		return "allmembers";
	}

	public MDXResultCapable getResult(MDXInterpreter si, IdentifierNode in, MDXCube cube) throws LNXMLAException {
		return MethodHelper.toMemberSet(si, in, cube);
	}

	public MDXResultCapable getProperty(MDXResultCapable param, ParseTreeNode node) throws LNXMLAException {
		Iterator<XMLAMember> iter = null;
		// A level contributes only its own member list, while a hierarchy is iterated directly, so
		// the set holds whatever the hierarchy's iterator yields.
		if (param instanceof XMLALevel) {
			XMLALevel level = (XMLALevel)param;
			iter = level.getMembers().iterator();
		} else if (param instanceof XMLAHierarchy) {
			XMLAHierarchy hierarchy = (XMLAHierarchy)param;
			iter = hierarchy.iterator();
		} else {
			String errorMsg = "method 'AllMembers' cannot be applied to '" + node.getRegion().toString() + "'!";
			throw new LNXMLAInfoException(errorMsg, (byte) 4, "0xE0000007");
		}
		XMLASet set = new XMLASet();
		// Each member becomes a separate one-member tuple; an empty level or hierarchy yields an
		// empty set rather than an error.
		while (iter.hasNext()) {
			XMLAMember member = iter.next();
			set.add(new Tuple(member));
		}
		return set;
	}

}
