/*
 * Implements members with one string literal. The string is parsed as an MDX expression by
 * MdxParserImpl and evaluated by the interpreter against the cube. The result is returned only
 * when it is a member; other argument shapes or result types raise an LNXMLAMDXException.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.functions;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.LNXMLAMDXException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.MDXResultType;
import com.calnolio.lisa.web.xmla.mdx.node.CallNode;
import com.calnolio.lisa.web.xmla.mdx.node.LiteralNode;
import com.calnolio.lisa.web.xmla.mdx.node.ParseTreeNode;
import com.calnolio.lisa.web.xmla.mdx.parser.MdxParserImpl;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;

class MembersFunction implements MDXFunction{

    @Override
    public String getLowerCaseName() {
        return "members";
    }

    @Override
    public MDXResultCapable execute(MDXInterpreter interpreter, CallNode node, MDXCube cube) throws LNXMLAException {
        // Exactly one literal is required; an identifier, such as an unquoted member name, is
        // rejected here.
        if (node.getArgList().size() != 1 || !(node.getArgList().get(0) instanceof LiteralNode))
            throw new LNXMLAMDXException("invalid call of function 'members'",
                    (byte) 4,
                    "0xE0000007",
                    node);
        String memberUniqueName = ((LiteralNode) node.getArgList().get(0)).getValueAsString();

        // Parsing the literal's text lets a member unique name passed as a string resolve the same
        // way as one written directly in the query.
        MdxParserImpl parser = new MdxParserImpl();
        ParseTreeNode memberNode = parser.parseExpression(memberUniqueName);
        MDXResultCapable member = interpreter.handleNode(memberNode, cube);

        if (member.getResultType() == MDXResultType.XMLAMember)
            return member;
        else
            throw new LNXMLAMDXException("invalid call of function 'members': argument does not represent a member",
                    (byte) 4,
                    "0xE0000007",
                    node);
    }
}
