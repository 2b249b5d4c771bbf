/*
 * Evaluates MDX boolean expressions from a parse tree into a Java boolean. evaluateExpression
 * dispatches on a call's syntax: parentheses are unwrapped, infix comparisons resolve both sides
 * through resolveOperand and hand them to compareOperands, infix and/or/xor and prefix not recurse
 * into evaluateExpression, and function-style calls go to MDXBoolFunctions. resolveOperand turns
 * literals, member functions and measures into number or string values, and compareOperands
 * chooses numeric or string comparison from the types of the two values. Every evaluateExpression
 * call sets the interpreter context on entry and clears it in a finally block, so the context is
 * cleared even when evaluation throws.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.LNXMLAMDXException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.MDXResultType;
import com.calnolio.lisa.web.xmla.mdx.Syntax;
import com.calnolio.lisa.web.xmla.mdx.node.CallNode;
import com.calnolio.lisa.web.xmla.mdx.node.LiteralNode;
import com.calnolio.lisa.web.xmla.mdx.node.ParseTreeNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.functions.MDXBoolFunctions;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.functions.MDXFunctionUtil;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.functions.MemberEvaluationFunctions;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.member.XMLAMeasure;

import ln.base_data.Data;
import ln.base_data.num.NumericData;
import ln.base_util.Util;
import ln.modeling.cube.ElementTuple;

/**
 * This class is for executing MDX logical functions like "AND",
 * "OR", etc.
 *
 */
public class LogicInterpreter {

    /** Expression: NOT(A) */
    public static final String OPERATOR_NOT = "not";

    /** Expression: A AND B */
    public static final String OPERATOR_AND = "and";

    /** Expression: A OR B */
    public static final String OPERATOR_OR = "or";

    /** Expression: A XOR B */
    public static final String OPERATOR_XOR = "xor";

    /**
     * Executes an MDX logical expression. Applies the interpreter and context
     * evaluation to resolve operators and operands.
     *
     * @param mdxInterpreter the interpreter executing the logical function
     * @param node the logical expression to evaluate
     * @param context the context of the evaluation
     * @param cube the cube the expression is evaluated on
     * @return the boolean result of the logical function
     * @throws LNXMLAException if any exception occurs during resolving
     */
    public static boolean evaluateExpression(MDXInterpreter mdxInterpreter, ParseTreeNode node, Tuple context, MDXCube cube) throws LNXMLAException {
        // The finally block pairs setContext with clearContext for this call, including every
        // nested recursive call made for sub-expressions.
        try {
            // set context for interpreter evaluation
            mdxInterpreter.setContext(context);
            // Only call nodes are interpreted; any other node falls through to the final return
            // and counts as true.
            if (node instanceof CallNode) {
                CallNode call = (CallNode) node;
                if (call.getSyntax() == Syntax.Parentheses) {
                    // Parentheses hold exactly the inner expression as the first argument, so it
                    // is evaluated in the same context.
                    return evaluateExpression(mdxInterpreter, (ParseTreeNode) call.getArgList().get(0), context, cube);
                }
                String operatorName = call.getOperatorName();
                // Infix calls carry two arguments, left at index 0 and right at index 1.
                if (call.getSyntax() == Syntax.Infix) {
                    // execute binary operators
                    switch (operatorName) {
                        case "=": // equals
                        case "<": // less than
                        case ">": // greater than
                        case "<>": // not equal
                        case ">=": // greater or equal than
                        case "<=": // less or equal
                            // The left operand is resolved before the right one, so an exception
                            // in the left operand stops evaluation before the right operand is
                            // looked at.
                            MDXResultCapable val0 = resolveOperand(mdxInterpreter, (ParseTreeNode) call.getArgList().get(0), context, cube);
                            MDXResultCapable val1 = resolveOperand(mdxInterpreter, (ParseTreeNode) call.getArgList().get(1), context, cube);
                            // The operator string is passed on unchanged; compareNumbers and
                            // compareStrings switch on the same six spellings.
                            return compareOperands(val0, val1, operatorName, node);
                        case OPERATOR_AND:
                            // Java && short-circuits, so the right operand is not evaluated when
                            // the left one is false.
                            if (evaluateExpression(mdxInterpreter, (ParseTreeNode) call.getArgList().get(0), context, cube)
                                    && evaluateExpression(mdxInterpreter, (ParseTreeNode) call.getArgList().get(1), context, cube)) {
                                return true;
                            }
                            return false;
                        case OPERATOR_OR:
                            // Java || short-circuits, so the right operand is not evaluated when
                            // the left one is true.
                            if (evaluateExpression(mdxInterpreter, (ParseTreeNode) call.getArgList().get(0), context, cube)
                                    || evaluateExpression(mdxInterpreter, (ParseTreeNode) call.getArgList().get(1), context, cube)) {
                                return true;
                            }
                            return false;
                        case OPERATOR_XOR:
                            // ^ does not short-circuit, so both operands are always evaluated; for
                            // example, true xor true gives false.
                            if (evaluateExpression(mdxInterpreter, (ParseTreeNode) call.getArgList().get(0), context, cube)
                                    ^ evaluateExpression(mdxInterpreter, (ParseTreeNode) call.getArgList().get(1), context, cube)) {
                                return true;
                            }
                            return false;
                        default:
                            // An infix operator outside the comparison and logical set is rejected
                            // with the same error code used for every failure in this class.
                            throw new LNXMLAMDXException("unknown logical expression '" + operatorName + "'!", (byte) 4, "0xE0000007", node);
                    }
                } else if (call.getSyntax() == Syntax.Prefix) {
                    // execute prefix operators
                    switch (operatorName) {
                        case OPERATOR_NOT:
                            // Prefix not takes a single argument at index 0 and inverts its
                            // result.
                            return !evaluateExpression(mdxInterpreter, (ParseTreeNode) call.getArgList().get(0), context, cube);
                        default:
                            throw new LNXMLAMDXException("unknown logical function '" + operatorName + "'!", (byte) 4, "0xE0000007", node);
                    }
                } else if (call.getSyntax() == Syntax.Function) {
                    try {
                        // A function name unknown to MDXBoolFunctions raises
                        // MethodNotFoundException, which is turned into an MDX error carrying the
                        // node for reporting.
                        return MDXBoolFunctions.getMDXFunction(operatorName).execute(mdxInterpreter, call, context, cube);
                    } catch (MethodNotFoundException e) {
                        throw new LNXMLAMDXException("unknown logical function '" + operatorName + "'!", (byte) 4, "0xE0000007", node);
                    }
                } else {
                    // Any syntax other than parentheses, infix, prefix or function is rejected
                    // here.
                    throw new LNXMLAMDXException("unknown logical expression!", (byte) 4, "0xE0000007", node);
                }
            }
            // Reached only for nodes that are not calls.
            return true;
        } finally {
            mdxInterpreter.clearContext(context);
        }
    }

    /**
     * Turns one comparison operand into a value whose class compareOperands can test, trying
     * literals first, then member functions, then general interpreter evaluation.
     */
    private static MDXResultCapable resolveOperand(MDXInterpreter mdxInterpreter, ParseTreeNode node, Tuple context, MDXCube cube) throws LNXMLAException {
        // get operands
        MDXResultCapable value;
        if (node instanceof LiteralNode) {
            LiteralNode valNode = (LiteralNode) node;
            // Numeric literals are cast to NumericData, which relies on the literal node storing a
            // NumericData for numeric values.
            if (valNode.isNumeric()) {
                NumericData num = (NumericData) valNode.getValue();
                value = new MeasureNumberValue(num);
            } else {
                value = new MeasureStringValue(valNode.getValueAsString());
            }
        } else if (node instanceof CallNode) {
            CallNode call = (CallNode) node;
            // Member functions are tried first; their result is returned as it is and is not
            // checked for number or string type.
            try {
                // we are getting functions with return type MDXMember here
                // like Member(), Ancestor(), ...
                value = MemberEvaluationFunctions.getMDXFunction(call.getOperatorName()).execute(mdxInterpreter, call, context, cube);
            } catch (MethodNotFoundException e) {
                // get from interpreter like .MemberValue or function evaluation
                value = mdxInterpreter.handleNode(node, cube);
                // The fallback result is kept only when it is a number or a string; any other
                // result type is rejected below.
                if (value.getResultType() == MDXResultType.MDXNumber || value.getResultType() == MDXResultType.MDXString) {
                    // nothing to do here
                } else {
                    throw new LNXMLAMDXException("not a valid value!", (byte) 4, "0xE0000007", node);
                }
            }
        } else {
            // get from interpreter like .MemberValue or function evaluation
            value = mdxInterpreter.handleNode(node, cube);
            // A non-call node keeps a number or string result, and a measure is replaced by its
            // cell value read from the cube.
            if (value.getResultType() == MDXResultType.MDXNumber || value.getResultType() == MDXResultType.MDXString) {
                // nothing to do here
            } else if (value instanceof XMLAMeasure) {
                // The cube cell is addressed by the current interpreter context with the measure
                // added to it.
                ElementTuple ctxt = MDXFunctionUtil.getElementTuple(mdxInterpreter, cube, true);
                ((XMLAMeasure) value).addToElementTuple(ctxt);
                // A numeric cell becomes a number value; any other data is encoded to text and
                // compared as a string.
                Data num = cube.getValue(ctxt);
                if (num instanceof NumericData) {
                    value = new MeasureNumberValue((NumericData) num);
                } else {
                    value = new MeasureStringValue(num.encode());
                }
            } else {
                throw new LNXMLAMDXException("not a valid value!", (byte) 4, "0xE0000007", node);
            }
        }

        return value;
    }

    /**
     * Both sides must be numbers or both must be strings; mixed types, for example 5 against "5",
     * throw instead of being converted.
     */
    private static boolean compareOperands(MDXResultCapable val0, MDXResultCapable val1, String operator, ParseTreeNode node) throws LNXMLAMDXException {
        if (val0 instanceof MeasureNumberValue && val1 instanceof MeasureNumberValue) {
            MeasureNumberValue v0 = (MeasureNumberValue) val0;
            MeasureNumberValue v1 = (MeasureNumberValue) val1;
            // Both numbers are widened to double, so an integer 3 and a floating 3.0 compare as
            // equal.
            final double value0 = v0.doubleValue();
            final double value1 = v1.doubleValue();
            return compareNumbers(value0, value1, operator);
        } else if (val0 instanceof MeasureStringValue && val1 instanceof MeasureStringValue) {
            MeasureStringValue v0 = (MeasureStringValue) val0;
            MeasureStringValue v1 = (MeasureStringValue) val1;
            final String value0 = v0.getValue();
            final String value1 = v1.getValue();
            return compareStrings(value0, value1, operator);
        } else {
            throw new LNXMLAMDXException("cannot compare values for logical expression!", (byte) 4, "0xE0000007", node);
        }
    }


    /**
     * Plain double comparison: with NaN on either side, every operator returns false except <>,
     * which returns true.
     */
    private static boolean compareNumbers(double value0, double value1, String operator) {
        switch (operator) {
            case "=": // equals
                return value0 == value1;
            case "<": // less than
                return value0 < value1;
            case ">": // greater than
                return value0 > value1;
            case "<>": // not equal
                return value0 != value1;
            case ">=": // greater or equal than
                return value0 >= value1;
            case "<=": // less or equal
                return value0 <= value1;
            default:
                // Reached only if a caller passes an operator other than the six listed;
                // evaluateExpression never does.
                throw new IllegalArgumentException("unknown operator: " + operator);
        }
    }

    /**
     * Equality goes through Util.equals, while ordering uses String.compareTo, which compares
     * UTF-16 code units character by character.
     */
    private static boolean compareStrings(String value0, String value1, String operator) {
        switch (operator) {
            case "=": // equals
                return Util.equals(value0, value1);
            case "<": // less than
                // The order is lexicographic and case-sensitive, so "10" < "9" is true and "B" <
                // "a" is true.
                return value0.compareTo(value1) < 0;
            case ">": // greater than
                return value0.compareTo(value1) > 0;
            case "<>": // not equal
                return !Util.equals(value0, value1);
            case ">=": // greater or equal than
                return value0.compareTo(value1) >= 0;
            case "<=": // less or equal
                return value0.compareTo(value1) <= 0;
            default:
                throw new IllegalArgumentException("unknown operator: " + operator);
        }
    }
}
