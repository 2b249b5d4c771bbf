/*
 * Implements the item MDX method, which picks one element by zero-based position from a tuple, a
 * set or a level. Only the first argument is evaluated, through handleNode. The second is cast to
 * LiteralNode and read with getValueAsInt, so it must be written as a numeric literal. A tuple or
 * level yields a member and a set yields its stored element. A non-numeric literal, an
 * out-of-range position or any other first-argument type raises an info exception with code
 * 0xE0000007.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.methods;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.LNXMLAInfoException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.MDXResultType;
import com.calnolio.lisa.web.xmla.mdx.node.CallNode;
import com.calnolio.lisa.web.xmla.mdx.node.LiteralNode;
import com.calnolio.lisa.web.xmla.mdx.node.ParseTreeNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.Tuple;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.XMLASet;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLALevel;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAMember;

import java.util.List;

/**
 * Returns a member from a tuple, a set or a level.
 * 
 * <p>
 * Example of usage: <code>[some].[thing].[tuple].Item(1)</code>
 * </p>
 * 
 * 
 */
public class Item implements MDXMethod {

	public String getLowerCaseName() {
		return "item";
	}

	public MDXResultCapable execute(MDXInterpreter si, CallNode node, MDXCube cube) throws LNXMLAException {
		MDXResultCapable result = null;
		// The call needs at least two arguments, and the branches below share this evaluated first
		// argument.
		MDXResultCapable res0 = si.handleNode((ParseTreeNode)node.getArgList().get(0), cube);
		if (res0.getResultType() == MDXResultType.XMLATuple) {
			LiteralNode literal = (LiteralNode)node.getArgList().get(1);
			if (literal.isNumeric()) {
				int position = literal.getValueAsInt();
				Tuple tuple = (Tuple)res0;
				List<XMLAMember> tupleList = tuple.getMembers();
				try {
					// Positions are zero-based; for a tuple of three members, Item(0) is the first
					// member, while Item(3) or Item(-1) raises the error.
					if (position >= 0 && position < tupleList.size()) {
						result = tupleList.get(position);
					} else {
						throw new LNXMLAInfoException("invalid parameter for method 'item'!",
								(byte) 4, "0xE0000007");
					}
				} catch (LNXMLAException lex) {
					throw lex;
				}
			} else {
				throw new LNXMLAInfoException("invalid parameter for method 'item'!",
						(byte) 4, "0xE0000007");
			}
		} else if (res0.getResultType() == MDXResultType.XMLASet) {
			LiteralNode literal = (LiteralNode)node.getArgList().get(1);
			if (literal.isNumeric()) {
				int position = literal.getValueAsInt();
				XMLASet set = (XMLASet)res0;
				try {
					// For a set of five elements the valid positions are 0 to 4, and the element
					// returned is whatever the set stores at that index.
					if (position >= 0 && position < set.size()) {
						result = set.get(position);
					} else {
						throw new LNXMLAInfoException("invalid parameter for method 'item'!",
								(byte) 4, "0xE0000007");
					}
				} catch (LNXMLAException lex) {
					throw lex;
				}
			} else {
				throw new LNXMLAInfoException("invalid parameter for method 'item'!",
						(byte) 4, "0xE0000007");
			}
		} else if (res0.getResultType() == MDXResultType.XMLALevel) {
			LiteralNode literal = (LiteralNode)node.getArgList().get(1);
			if (literal.isNumeric()) {
				int position = literal.getValueAsInt();
				XMLALevel level = (XMLALevel)res0;
				// A level is indexed through its member list, so Item(0) gives the first member of
				// the level.
				List<XMLAMember> tupleList = level.getMembers();
				try {
					if (position >= 0 && position < tupleList.size()) {
						result = tupleList.get(position);
					} else {
						throw new LNXMLAInfoException("invalid parameter for method 'item'!",
								(byte) 4, "0xE0000007");
					}
				} catch (LNXMLAException lex) {
					throw lex;
				}
			} else {
				throw new LNXMLAInfoException("invalid parameter for method 'item'!",
						(byte) 4, "0xE0000007");
			}
		} else {
			// Any other first-argument type, such as a single member or a hierarchy, is rejected
			// here.
			throw new LNXMLAInfoException("invalid call of method 'item'!",
					(byte) 4, "0xE0000007");
		}
		return result;
	}
}
