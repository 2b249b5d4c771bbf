package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.methods;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.LNXMLAInfoException;
import com.calnolio.lisa.web.xmla.LNXMLAMDXException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.node.IdentifierNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.Tuple;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.XMLASet;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAHierarchy;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLALevel;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAMember;

import java.util.Iterator;

/**
 * Shared helpers for the MDX methods.
 */
abstract class MethodHelper {
	
	/**
	 * Builds a set of one-member tuples from a hierarchy or level identifier.
	 *
	 * @throws LNXMLAException if the identifier is neither a hierarchy nor a level
	 */
	static MDXResultCapable toMemberSet(final MDXInterpreter interpreter, 
										final IdentifierNode node, 
										final MDXCube cube) throws LNXMLAException {
		// Each member becomes its own one-member tuple, in the order the hierarchy or level
		// iterates them. An empty hierarchy or level gives an empty set.
		XMLASet set = new XMLASet();
		Iterator<XMLAMember> iterator = null;
		MDXResultCapable result = interpreter.handleIdentifierNode(node, cube);
		switch (result.getResultType()) {
			case XMLAHierarchy:
				iterator = ((XMLAHierarchy)result).iterator();
				break;
			case XMLALevel:
				iterator = ((XMLALevel)result).getMembers().iterator();
				break;
			default:
				// Only hierarchies and levels are accepted here. A member or dimension identifier
				// ends up in this branch.
				throw new LNXMLAMDXException("invalid identifier: '" + 
						node.toString() + "'!", (byte)4, "0xE0000007", node);
		}
		while (iterator.hasNext()) {
			XMLAMember member = iterator.next();
			set.add(new Tuple(member));
		}
		return set;
	}
	
	/**
	 * Returns the hierarchy's member from the interpreter context,
	 * falling back to the hierarchy's standard member.
	 *
	 * @throws LNXMLAException if the identifier is not a hierarchy
	 */
	public static XMLAMember currentMember(final MDXInterpreter interpreter, 
											   final IdentifierNode node,
											   final MDXCube cube,
											   final MDXIdentifierMethod method) throws LNXMLAException {
		
		final MDXResultCapable result = interpreter.handleIdentifierNode(node, cube);
		if (result instanceof XMLAHierarchy) {
			final XMLAHierarchy hierarchy = (XMLAHierarchy)result;
			// The context is keyed by the hierarchy's unique name. The standard member is fetched
			// as the argument even when the context already holds a member.
			return interpreter.getContext().getOrDefault(hierarchy.getUniqueName(), hierarchy.getStandardMember());
		} else {
			// This is raised as an info exception, unlike toMemberSet, but with the same byte and
			// code arguments.
			throw new LNXMLAInfoException(String.format("method '%s' cannot be applied to '%s'!", 
					method.getLowerCaseName(), node.getRegion()), (byte)4, "0xE0000007");
		}
	}
	
	/**
	 * Returns the standard member of the hierarchy.
	 *
	 * @throws LNXMLAException if the identifier is not a hierarchy
	 */
	static XMLAMember standardMember(final MDXInterpreter interpreter, 
									final IdentifierNode node,
									final MDXCube cube,
									final MDXIdentifierMethod method) throws LNXMLAException {
		
		final MDXResultCapable result = interpreter.handleIdentifierNode(node, cube);
		if (result instanceof XMLAHierarchy) {
			final XMLAHierarchy hierarchy = (XMLAHierarchy)result;
			// This ignores the interpreter context, so it always gives the hierarchy's standard
			// member, unlike currentMember.
			return hierarchy.getStandardMember();
		} else {
			throw new LNXMLAInfoException(String.format("method '%s' cannot be applied to '%s'!", 
					method.getLowerCaseName(), node.getRegion()), (byte)4, "0xE0000007");
		}
	}

}
