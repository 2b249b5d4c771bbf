/*
 * Implements the MDX order function. It picks a comparator, evaluates the set in the first
 * argument, and sorts it through MDXFunctionUtil.sortSetBy in the direction given by the optional
 * third argument. A second argument of the form quoted-hierarchy.unquoted-key is first tried as a
 * dimension attribute comparator. Otherwise it is evaluated: the string "name" selects
 * NAME_COMPARATOR, and any other result writes its members into the shared element tuple and
 * selects value ordering. The asc and desc keywords wrap the comparator in
 * MDXFunctionUtil.HierarchyComparator, while basc and bdesc use it directly.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.functions;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.LNXMLAInfoException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.MDXResultType;
import com.calnolio.lisa.web.xmla.mdx.node.CallNode;
import com.calnolio.lisa.web.xmla.mdx.node.IdentifierNode;
import com.calnolio.lisa.web.xmla.mdx.node.LiteralNode;
import com.calnolio.lisa.web.xmla.mdx.node.ParseTreeNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.AttributeComparator;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MeasureStringValue;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.Tuple;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.XMLASet;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAHierarchy;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAMember;

import java.util.Comparator;
import java.util.List;

import ln.modeling.cube.DimensionAttribute;
import ln.modeling.cube.ElementTuple;

class OrderFunction implements MDXFunction {

    /**
     * Order keywords are compared against these values after lowercasing, so ASC and Asc also
     * match.
     */
    private static final String ASC_ORDER = "asc";
    private static final String DESC_ORDER = "desc";
    private static final String BASC_ORDER = "basc";
    private static final String BDESC_ORDER = "bdesc";

    /**
     * A tuple with no members sorts before one that has members. Otherwise the first members'
     * names are compared with String.compareTo, which is case-sensitive.
     */
    private static final Comparator<Tuple> NAME_COMPARATOR = new Comparator<Tuple>() {
        public int compare(Tuple t1, Tuple t2) {
            List<XMLAMember> members1 = t1.getMembers();
            List<XMLAMember> members2 = t2.getMembers();
            if (members1.size() == 0 && members2.size() == 0) {
                return 0;
            }
            if (members1.size() == 0 && members2.size() > 0) {
                return -1;
            }
            if (members2.size() == 0 && members1.size() > 0) {
                return 1;
            }
            XMLAMember m1 = members1.get(0);
            XMLAMember m2 = members2.get(0);
            return m1.getName().compareTo(m2.getName());
        }
    };

    @Override
    public String getLowerCaseName() {
        return "order";
    }

    @Override
    public MDXResultCapable execute(MDXInterpreter interpreter, CallNode call, MDXCube context) throws LNXMLAException {
        List<ParseTreeNode> argList = call.getArgList();
        // With two arguments, or when the third argument is neither a literal nor an identifier,
        // the sort stays ascending.
        String order = ASC_ORDER; // default
        if (argList.size() == 3) {
            if (argList.get(2) instanceof LiteralNode) {
                order = ((LiteralNode) argList.get(2)).getValueAsString().toLowerCase();
            } else if (argList.get(2) instanceof IdentifierNode) {
                order = argList.get(2).toString().toLowerCase();
            }
        }

        ElementTuple contextTuple = MDXFunctionUtil.getDefaultElementTuple(interpreter, context);
        ParseTreeNode comparator = argList.get(1);
        // The hierarchy-attribute form is tried first. Only when it returns null is the second
        // argument evaluated as an expression.
        Comparator<Tuple> sortComparator = comparatorForIdentifier(context, comparator);
        if (sortComparator == null) {
            sortComparator = resolveComparator(interpreter, context, contextTuple, comparator);
        }

        XMLASet set = MDXInterpreter.convertToSet(interpreter.handleNode(argList.get(0), context));
        // resolveComparator returns valueComparator in every case except "name", so null values
        // are used for tuple, member, set and any other result. They are also used whenever an
        // attribute comparator was not found.
        boolean useNullValues = sortComparator.equals(MDXFunctionUtil.valueComparator);

        switch (order) {
            case ASC_ORDER:
                return MDXFunctionUtil.sortSetBy(set, contextTuple, context, new MDXFunctionUtil.HierarchyComparator(sortComparator, set), useNullValues);
            case DESC_ORDER:
                return MDXFunctionUtil.sortSetBy(set, contextTuple, context, new MDXFunctionUtil.HierarchyComparator(
                        new MDXFunctionUtil.ReversedComparator(sortComparator), set), useNullValues);
            case BASC_ORDER:
                return MDXFunctionUtil.sortSetBy(set, contextTuple, context, sortComparator, useNullValues);
            case BDESC_ORDER:
                return MDXFunctionUtil.sortSetBy(set, contextTuple, context, new MDXFunctionUtil.ReversedComparator(sortComparator), useNullValues);
            // An unrecognised keyword, such as "descending", returns the evaluated set unsorted.
            default:
                return set;
        }
    }

    /**
     * Besides choosing a comparator, this writes the evaluated members into contextTuple. That is
     * the same object execute later passes to sortSetBy, so cell values are read at the
     * coordinates named by the sort expression.
     */
    private Comparator<Tuple> resolveComparator(MDXInterpreter interpreter, MDXCube context, ElementTuple contextTuple, ParseTreeNode comparator) throws LNXMLAException {
        MDXResultCapable comparatorObject = interpreter.handleNode(comparator, context);
        if (comparatorObject.getResultType() == MDXResultType.XMLATuple) {
            Tuple tuple = (Tuple) comparatorObject;
            tuple.fillElementTuple(contextTuple);
            return MDXFunctionUtil.valueComparator;
        } else if (comparatorObject.getResultType() == MDXResultType.MDXString
                && ((MeasureStringValue) comparatorObject).getValue().equals("name")) {
            return NAME_COMPARATOR;
        } else if (comparatorObject.getResultType() == MDXResultType.XMLAMember) {
            XMLAMember member = (XMLAMember) comparatorObject;
            member.addToElementTuple(contextTuple);
        } else if (comparatorObject.getResultType() == MDXResultType.XMLASet) {
            for (Tuple tuple : (XMLASet) comparatorObject) {
                tuple.fillElementTuple(contextTuple);
            }
        }
        return MDXFunctionUtil.valueComparator;
    }

    /**
     * Returns null unless the node has exactly two segments, with the first quoted and the second
     * unquoted. It also returns null when the hierarchy cannot be found or the second segment
     * matches no attribute key of its dimension.
     */
    private Comparator<Tuple> comparatorForIdentifier(MDXCube context, ParseTreeNode comparator) throws LNXMLAException {
        if (comparator instanceof IdentifierNode) {
            IdentifierNode node = (IdentifierNode) comparator;
            List<IdentifierNode.Segment> slist = node.getSegmentList();
            if (slist.size() != 2 || slist.get(0).getQuoting() != IdentifierNode.Quoting.QUOTED
                    || slist.get(1).getQuoting() != IdentifierNode.Quoting.UNQUOTED) {
                return null;
            }
            String hname = slist.get(0).toString();
            String prop = slist.get(1).toString();
            try {
                // An unknown hierarchy name raises LNXMLAInfoException, which is caught below. The
                // argument is then evaluated as an ordinary expression instead of failing the
                // query.
                XMLAHierarchy hierarchy = context.getHierarchy(hname);
                for (DimensionAttribute attribute : hierarchy.getDimension().getAttributes()) {
                    // The attribute key must equal the unquoted segment exactly, and the first
                    // matching attribute in the dimension's list is used.
                    if (attribute.getKey().equals(prop)) {
                        return new AttributeComparator(hierarchy, attribute);
                    }
                }
                return null;
            } catch (LNXMLAInfoException e) {
                return null;
            }
        }
        return null;
    }

}
