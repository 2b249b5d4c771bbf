package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.functions;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.LNXMLAMDXException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.node.CallNode;
import com.calnolio.lisa.web.xmla.mdx.node.LiteralNode;
import com.calnolio.lisa.web.xmla.mdx.node.ParseTreeNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MeasureNumberValue;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MeasureStringValue;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.Tuple;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAMember;

import java.util.List;

/**
 * Implements MDX instr: 1-based, case-insensitive search for a string literal, giving 0 when there
 * is no match.
 */
class InstrFunction implements MemberEvaluationFunction {

    @Override
    public String getLowerCaseName() {
        return "instr";
    }

    @Override
    public MeasureNumberValue execute(MDXInterpreter interpreter, CallNode call, Tuple tuple, MDXCube cube) throws LNXMLAException {
        // Start is 1-based, so the default of 1 searches the whole string.
        int start = 1;
        List<ParseTreeNode> argList = call.getArgList();
        try {
            // get the optional start value
            if (argList.size() == 3 && argList.get(0) instanceof LiteralNode) {
                // A literal first argument of the three-argument form is read as the start position.
                start = ((LiteralNode) argList.get(0)).getValueAsInt();
            }

            // template: instr(<start>, <string_value>, <string_literal>)
            if (argList.size() == 3 && argList.get(2) instanceof LiteralNode) {
                // The searched string is argument 1 and the literal is argument 2.
                return indexOfLiteral(1, start, argList, cube, interpreter);
            // template: instr(<string_value>, <string_literal>)
            } else if (argList.size() == 2 && argList.get(1) instanceof LiteralNode) {
                // The searched string is argument 0 and the literal is argument 1.
                return indexOfLiteral(0, start, argList, cube, interpreter);
            } else {
                throw new LNXMLAMDXException("invalid call of 'instr'!", (byte) 4, "0xE0000007", call);
            }
        } catch (LNXMLAException e) {
            throw e;
        }
    }

    /**
     * @param operand the index of the argument holding the string to search in;
     * the literal to search for is the argument after it
     */
    private MeasureNumberValue indexOfLiteral(int operand, int start, List<ParseTreeNode> argList, MDXCube cube, MDXInterpreter interpreter)
            throws LNXMLAException {
        // get the literal string form the node
        String literal = ((LiteralNode) argList.get(operand + 1)).getValueAsString().toLowerCase();
        // resolve the string from the node and cut it at the start position
        String resolved = resolveString(argList.get(operand), interpreter, cube).toLowerCase();
        if (start < 1 || start - 1 > resolved.length()) {
            return new MeasureNumberValue(0);
        }
        String fullString = resolved.substring(start -1);
        // search for the literal in it
        int position = fullString.indexOf(literal) +1;
        // indexOf gives -1 for no match, so the result is 0 then. A match counts from the start of
        // the whole string: "abcabc" with start 3 and "c" cuts to "cabc", which gives 3.
        return new MeasureNumberValue(position == 0 ? 0 : position + start - 1);
    }

    /**
     * Accepts a member, whose name is used, or a string measure value; any other result is an
     * invalid call.
     */
    private String resolveString(ParseTreeNode param, MDXInterpreter interpreter, MDXCube cube) throws LNXMLAException {
        MDXResultCapable illuminanceValue = interpreter.handleNode(param, cube);
        if (illuminanceValue instanceof XMLAMember) {
            return ((XMLAMember) illuminanceValue).getMemberName();
        }
        if (illuminanceValue instanceof MeasureStringValue) {
            return ((MeasureStringValue) illuminanceValue).getValue();
        }
        throw new LNXMLAMDXException("invalid call!", (byte) 4, "0xE0000007", param);
    }

}
