/*
 * Shared helpers for the MDX functions. They build the cube coordinates (ElementTuple) that a
 * query evaluates against, collect members of a subtree by their level distance, and drill down a
 * set into each member's sorted children. They also sort sets by the cube value of each tuple.
 * Sorting first writes each tuple's members into a context ElementTuple and reads the cube value
 * there, then orders tuples with valueComparator, its reversal, or HierarchyComparator. Several
 * helpers change the ElementTuple they are given.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.functions;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.LNXMLAInfoException;
import com.calnolio.lisa.web.xmla.LNXMLAMDXException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.MDXResultType;
import com.calnolio.lisa.web.xmla.mdx.node.CallNode;
import com.calnolio.lisa.web.xmla.mdx.node.IdentifierNode;
import com.calnolio.lisa.web.xmla.mdx.node.LiteralNode;
import com.calnolio.lisa.web.xmla.mdx.node.ParseTreeNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.Tuple;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.XMLASet;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAHierarchy;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLALevel;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAMember;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.SortableData;
import ln.base_data.num.Decimal0;
import ln.base_data.num.NumericData;
import ln.base_locale.BaseLocaleManager;
import ln.base_util.Util;
import ln.modeling.cube.ElementTuple;

public final class MDXFunctionUtil {

    private MDXFunctionUtil() {
    }

    /**
     * Starts with one member per cube hierarchy and then adds every filter member. The filters are
     * applied after the defaults.
     */
    public static ElementTuple getElementTuple(
            MDXInterpreter interpreter, MDXCube cube, boolean current)
            throws LNXMLAException {

        ElementTuple elementTuple = new ElementTuple();
        for (XMLAHierarchy hierarchy : cube.getHierarchies()) {
            XMLAMember defaultMember = hierarchy.getStandardMember();
            if (current) {
                // When current is true, the member that the interpreter context holds for this
                // hierarchy's unique name is used; hierarchies absent from the context keep their
                // standard member.
                defaultMember = interpreter.getContext().getOrDefault(
                        hierarchy.getUniqueName(), defaultMember);
            }
            defaultMember.addToElementTuple(elementTuple);
        }
        for (List<XMLAMember> filterEntry
                : interpreter.getFilterMap().values()) {

            // Every filter entry must resolve to exactly one member; an empty list or a
            // multi-member list raises the error.
            if (filterEntry.size() == 1) {
                filterEntry.get(0).addToElementTuple(elementTuple);
            } else {
                throw new LNXMLAInfoException("invalid filter",
                        (byte) 4,
                        "0xE000000A");
            }
        }

        return elementTuple;
    }

    /**
     * Collects members from base's subtree in pre-order. distance is counted down by one per
     * level. For example, SELF with distance 2 yields base's grandchildren, and BEFORE with
     * distance 1 yields only base.
     */
    static List<XMLAMember> membersInRange(
            XMLAMember base, int distance, HierarchyRange relation) {

        List<XMLAMember> result = new ArrayList<>();
        addMatching(base, result, distance, relation);
        return result;
    }

    private static void addMatching(
            XMLAMember base, List<XMLAMember> accum, int distance,
            HierarchyRange relation) {

        // At base the value is distance; a member k levels below base sees distance-k. BEFORE
        // therefore keeps members fewer than distance levels down, SELF keeps exactly distance,
        // and AFTER keeps more than distance.
        switch (relation) {
        case BEFORE:
            if (distance > 0) {
                accum.add(base);
            }
            break;
        case SELF_AND_BEFORE:
            if (distance >= 0) {
                accum.add(base);
            }
            break;
        case BEFORE_AND_AFTER:
            if (distance != 0) {
                accum.add(base);
            }
            break;
        case SELF_BEFORE_AFTER:
            accum.add(base);
            break;
        case AFTER:
            if (distance < 0) {
                accum.add(base);
            }
            break;
        case SELF_AND_AFTER:
            if (distance <= 0) {
                accum.add(base);
            }
            break;
        case SELF:
            if (distance == 0) {
                accum.add(base);
            }
            break;
        // Keeps childless members no deeper than distance levels below base.
        case LEAVES:
            if (distance >= 0 && base.getChildren().isEmpty()) {
                accum.add(base);
            }
            break;
        default:
            break;
        }
        // The recursion always visits the whole subtree, whatever the relation, so parents are
        // added before their children.
        for (XMLAMember member : base.getChildren()) {
            addMatching(member, accum, distance - 1, relation);
        }
    }

    /**
     * Uses the hierarchies' standard members and ignores the interpreter context.
     */
    static ElementTuple getDefaultElementTuple(MDXInterpreter interpreter,
            MDXCube context) throws LNXMLAException {

        return getElementTuple(interpreter, context, false);
    }

    /**
     * Starts from the default tuple and adds base's members. A tuple adds each of its members, a
     * member adds itself, and a set adds every member of every tuple in turn. Any other result
     * type returns the defaults unchanged.
     */
    static ElementTuple buildElementTuple(MDXInterpreter interpreter,
            MDXCube context, MDXResultCapable base) throws LNXMLAException {

        ElementTuple result = getDefaultElementTuple(interpreter, context);
        if (base.getResultType() == MDXResultType.XMLATuple) {
            for (XMLAMember clause : ((Tuple)base).getMembers()) {
                clause.addToElementTuple(result);
            }
        } else {
            try {
                // A member result returns at once, which skips the set branch below.
                if (base.getResultType() == MDXResultType.XMLAMember) {
                    ((XMLAMember)base).addToElementTuple(result);
                    return result;
                }
            } catch (LNXMLAException e) {
                // The exception is rethrown as it was caught.
                throw passThrough(e);
            }
            if (base.getResultType() == MDXResultType.XMLASet) {
                for (Tuple tuple : (XMLASet)base) {
                    for (XMLAMember clause : tuple.getMembers()) {
                        clause.addToElementTuple(result);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Wraps each member in a one-member Tuple so the members can be sorted by their cube values.
     */
    static XMLASet sortMembers(List<XMLAMember> members, ElementTuple context,
            MDXCube cube, boolean ascending) {

        XMLASet set = new XMLASet(members.size());
        for (XMLAMember member : members) {
            set.add(new Tuple(member));
        }
        return sortSet(set, context, cube, ascending);
    }

    static XMLASet sortSet(XMLASet set, ElementTuple context, MDXCube cube,
            boolean ascending) {

        // For a descending order, the arguments of valueComparator are swapped.
        Comparator<Tuple> comparator = ascending
                ? valueComparator
                : new ReversedComparator(valueComparator);
        return sortSetBy(set, context, cube, comparator, true);
    }

    /**
     * When refresh is true, cube values are filled in before sorting; otherwise the comparator
     * relies on values already held by the tuples.
     */
    static XMLASet sortSetBy(XMLASet set, ElementTuple context, MDXCube cube,
            Comparator<Tuple> comparator, boolean refresh) {

        // The sort is applied to this new set rather than to the set passed in.
        XMLASet result = new XMLASet(set);
        if (refresh) {
            fillValues(result, context, cube);
        }
        result.sort(comparator);
        return result;
    }

    /**
     * Implements drill-down. Argument 0 is evaluated to a set, and argument 1 is a numeric literal
     * giving how many children to keep. Each single-member tuple is followed by up to that many of
     * its children, ordered by cube value. Tuples with several members are dropped from the
     * result.
     */
    static MDXResultCapable drillDownSet(MDXInterpreter interpreter,
            CallNode node, MDXCube cube, boolean toParent)
            throws LNXMLAException {

        XMLASet resultSet = new XMLASet();
        List<ParseTreeNode> argList = node.getArgList();
        MDXResultCapable argCap;

        argCap = interpreter.handleNode(argList.get(0), cube);
        XMLASet set = MDXInterpreter.convertToSet(argCap);

        // Argument 1 must be a LiteralNode holding NumericData, or the casts fail. The value is
        // truncated, so 2.9 gives 2.
        int count = (int)((NumericData)((LiteralNode)argList.get(1)).getValue()).doubleValue();

        // In the two-argument form, every single-member tuple is drilled. For example, with count
        // 2, a member with five children becomes the member followed by its first two children in
        // sort order.
        if ((argList.size() == 2)) {
            for (Tuple tuple : set) {
                List<XMLAMember> cl = tuple.getMembers();
                // currently only drill down within simple tuples
                if (cl.size() == 1) {
                    // toParent is passed as the ascending flag, so it decides the order in which
                    // children are sorted.
                    XMLASet chSet = sortMembers(cl.get(0).getChildren(),
                            getDefaultElementTuple(interpreter, cube),
                            cube, toParent);
                    resultSet.add(tuple);
                    for (int i = 0; (i < count) && (i < chSet.size()); i++) {
                        resultSet.add(chSet.get(i));
                    }
                }
            }
        } else if ((argList.size() == 3) || (argList.size() == 4)) {
            IdentifierNode level;
            if (argList.get(2) instanceof IdentifierNode) {
                level = (IdentifierNode)argList.get(2);
            } else {
                throw new LNXMLAMDXException("invalid syntax for function "
                        + "'drilldownlevel'!", (byte) 4,
                        "0xE0000008", node);
            }
            for (Tuple tuple : set) {
                List<XMLAMember> cl = tuple.getMembers();
                // currently only drill down within simple tuples
                if (cl.size() == 1) {
                    resultSet.add(tuple);
                    XMLAMember ccMember = cl.get(0);
                    // The hierarchy is taken from the identifier's first segment and the level
                    // from the whole identifier; this lookup is repeated for every tuple.
                    XMLALevel filter = cube.getHierarchy(
                            level.getSegmentList().get(0).toString())
                            .getLevel(level.toString());
                    // Children are added only when the level was not found or when the member sits
                    // at that level's depth; otherwise the tuple appears alone.
                    if ((filter == null) || (ccMember.getLevel().getDepth()
                            == filter.getDepth())) {
                        XMLASet chSet = sortMembers(ccMember.getChildren(),
                                getDefaultElementTuple(interpreter, cube),
                                cube, toParent);
                        for (int i = 0; (i < count) && (i < chSet.size()); i++) {
                            resultSet.add(chSet.get(i));
                        }
                    }
                }
            }
        }
        // Argument counts other than two, three or four produce an empty set.
        return resultSet;
    }

    /**
     * A positive result means toDimension is deeper: from depth 1 to depth 3 gives 2.
     */
    static int levelDistance(XMLALevel fromDimension, XMLALevel toDimension) {

        return (toDimension.getDepth() - fromDimension.getDepth());
    }

    /**
     * For each tuple, fillElementTuple writes the tuple's members into the caller's context, then
     * the cube value at that context is stored on the tuple. The same context instance is reused
     * for every tuple.
     */
    private static void fillValues(
            XMLASet set, ElementTuple context, MDXCube cube) {

        for (Tuple tuple : set) {
            tuple.fillElementTuple(context);

            Data td;
            // An empty context yields Decimal0.NIL instead of querying the cube.
            if (context.isEmpty()) {
                td = Decimal0.NIL;
            } else {
                td = cube.getValue(context);
            }
            tuple.addValue(td);
        }
    }

    private static LNXMLAException passThrough(LNXMLAException e) {
        return e;
    }

    /**
     * Reverses any Tuple comparator by swapping its arguments.
     */
    static final class ReversedComparator implements Comparator<Tuple> {

        private final Comparator<Tuple> comparator;

        ReversedComparator(Comparator<Tuple> comparator) {
            this.comparator = comparator;
        }

        @Override
        public int compare(Tuple o1, Tuple o2) {
            return comparator.compare(o2, o1);
        }

    }

    /**
     * Orders tuples by the values that fillValues stored on them.
     */
    static final Comparator<Tuple> valueComparator
            = (Tuple clause1, Tuple clause2)
                    -> {
                            // ensure reflexivity
                            if (clause2.getValue()
                                    .equals(clause1.getValue())) {
                                return 0;
                            }
                            // Only when both values are SortableData are they compared natively,
                            // using the data-format context; mixed or other types fall back to
                            // locale-collated text.
                            if (clause1.getValue() instanceof SortableData
                                    && clause2.getValue() instanceof SortableData) {

                                SortableData cmValue1 = (SortableData)clause1.getValue();
                                SortableData cmValue2 = (SortableData)clause2.getValue();
                                return cmValue1.compareTo(cmValue2,
                                        BaseLocaleManager.getDataFormatContext());
                            } else {
                                // other values are compared by their string form
                                return Collator.getInstance().compare(
                                        clause1.getValue().toString(),
                                        clause2.getValue().toString());
                            }
                        };

    /**
     * Orders single-member tuples in hierarchy order. An ancestor sorts before its descendants,
     * and siblings are ordered by the wrapped comparator applied to their tuples.
     */
    static final class HierarchyComparator implements Comparator<Tuple> {

        private final Map<XMLAMember, Tuple> tupleByMember;
        private final Comparator<Tuple> comparator;

        HierarchyComparator(Comparator<Tuple> comparator, List<Tuple> values) {
            this.comparator = comparator;
            this.tupleByMember = indexByMember(values);
        }

        @Override
        public int compare(Tuple o1, Tuple o2) {
            XMLAMember member1 = o1.getMembers().get(0);
            XMLAMember member2 = o2.getMembers().get(0);
            // These assertions run only when assertions are enabled; they check that the compared
            // tuples are the indexed ones.
            assert tupleByMember.get(member1).equals(o1);
            assert tupleByMember.get(member2).equals(o2);
            return compareMembers(member1, member2);
        }

        /**
         * The deeper member climbs to its parent until both depths match; same-depth members with
         * different parents are compared through their parents. For example, cousins C1 under P1
         * and C2 under P2 are ordered as P1 and P2 are, while a parent compared with its own child
         * returns -1.
         */
        private int compareMembers(XMLAMember member1, XMLAMember member2) {
            if (member1.getLevel().getDepth() == member2.getLevel().getDepth()) {
                if (Util.equals(member1.getParentElement(), member2.getParentElement())) {
                    return comparator.compare(tupleOf(member1), tupleOf(member2));
                } else {
                    return compareMembers(member1.getParentElement(), member2.getParentElement());
                }
            } else {
                // A direct parent-child pair is settled at once; otherwise only the deeper member
                // moves up a level.
                if (member1.getLevel().getDepth() < member2.getLevel().getDepth()) {
                    if (member2.getParentElement().equals(member1)) {
                        return -1;
                    } else {
                        return compareMembers(member1, member2.getParentElement());
                    }
                } else {
                    if (member1.getParentElement().equals(member2)) {
                        return 1;
                    } else {
                        return compareMembers(member1.getParentElement(), member2);
                    }
                }
            }
        }

        /**
         * Ancestors that are not in the indexed list get a fresh Tuple with no filled value, so
         * they are compared without cube values.
         */
        private Tuple tupleOf(XMLAMember member) {
            Tuple result = tupleByMember.get(member);
            if (result == null) {
                return new Tuple(member);
            }
            return result;
        }

        /**
         * Indexes each tuple by its first member; if two tuples share that member, the later tuple
         * replaces the earlier one.
         */
        private Map<XMLAMember, Tuple> indexByMember(List<Tuple> values) {
            Map<XMLAMember, Tuple> result = new HashMap<>();
            for (Tuple tuple : values) {
                result.put(tuple.getMembers().get(0), tuple);
            }
            return result;
        }
    }

}
