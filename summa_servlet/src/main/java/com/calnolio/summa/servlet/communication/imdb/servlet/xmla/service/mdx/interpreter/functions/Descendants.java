/*
 * Implements the MDX descendants function. The first argument is resolved to a member or a set.
 * For each starting member, collectDescendants reads the optional second argument (range flag,
 * level, or step count, literal or computed) and the optional third argument (range flag), then
 * asks MDXFunctionUtil.membersInRange for the matching members. One start member gives its results
 * as one-member tuples in returned order; a set is processed tuple by tuple and merged without
 * duplicates. Argument shapes that no branch accepts end in an LNXMLAMDXException.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.functions;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.LNXMLAMDXException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.MDXResultType;
import com.calnolio.lisa.web.xmla.mdx.node.CallNode;
import com.calnolio.lisa.web.xmla.mdx.node.IdentifierNode;
import com.calnolio.lisa.web.xmla.mdx.node.LiteralNode;
import com.calnolio.lisa.web.xmla.mdx.node.ParseTreeNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MeasureNumberValue;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.Tuple;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.XMLASet;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLALevel;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAMember;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.member.XMLACurrentMemberMeasure;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ln.base_data.num.NumericData;

public class Descendants implements MDXFunction {
    @Override
    public String getLowerCaseName() {
        return "descendants";
    }

    /**
     * Every path that does not throw returns an XMLASet.
     */
    @Override
    public MDXResultCapable execute(MDXInterpreter interpreter, CallNode node, MDXCube cube) throws LNXMLAException {
        List<ParseTreeNode> arg = node.getArgList();
        XMLAMember descendantsOfMember = null;
        ParseTreeNode descendantsOfNode = arg.get(0);
        MDXResultCapable descendantsOf;

        // An identifier may resolve to a member or a set. A call's result is converted to a set
        // before the type check, and any other node type yields an empty set.
        if (descendantsOfNode instanceof IdentifierNode)
            descendantsOf = interpreter.handleIdentifierNode((IdentifierNode) descendantsOfNode, cube);

        else if (descendantsOfNode instanceof CallNode)
            descendantsOf = MDXInterpreter.convertToSet(interpreter.handleNode(descendantsOfNode, cube));

        else
            return new XMLASet();

        if (descendantsOf.getResultType() == MDXResultType.XMLAMember) {
            descendantsOfMember = (XMLAMember)descendantsOf;

            // A current-member placeholder is replaced by the member the interpreter's context
            // holds for its hierarchy's unique name, so descendants start from the member
            // currently being evaluated.
            if (descendantsOf instanceof XMLACurrentMemberMeasure) {
                XMLACurrentMemberMeasure m = (XMLACurrentMemberMeasure) descendantsOf;
                String hier = m.getHierarchy().getUniqueName();
                descendantsOfMember = interpreter.getContext().get(hier);

                // if context not set, use default member
                if(descendantsOfMember == null) {
                    descendantsOfMember = m.getHierarchy().getStandardMember();
                }
            }

            List<XMLAMember> descendants = collectDescendants(interpreter, arg, descendantsOfMember, cube, node);
            return toTupleSet(descendants);
        }
        else if(descendantsOf.getResultType() == MDXResultType.XMLASet) {
            XMLASet set = new XMLASet();
            XMLASet res = (XMLASet)descendantsOf;
            // Tracks members already emitted across all starting tuples, so a member produced from
            // two starts appears once, at the position where it first came up.
            Set<XMLAMember> members = new HashSet<XMLAMember>();

            for(Tuple tupel : res) {
                // Only the first member of each tuple serves as a start.
                descendantsOfMember = tupel.getMembers().get(0);
                List<XMLAMember> descendants = collectDescendants(interpreter, arg, descendantsOfMember, cube, node);
                for (Tuple descendant : toTupleSet(descendants)) {
                    descendantsOfMember = descendant.getMembers().get(0);
                    if (!members.contains(descendantsOfMember)) {
                        members.add(descendantsOfMember);

                        set.add(new Tuple(descendantsOfMember));
                    }
                }
            }
            return set;
        }
        else {
            throw new LNXMLAMDXException("invalid call of function 'descendants'!",
                    (byte) 4,
                    "0xE0000007",
                    node);
        }
    }


    /**
     * Dispatches on argument count. stretchedMember is the start already resolved by execute,
     * while args still holds the unevaluated parse nodes. Any count other than one to three, and
     * any case a branch does not return for, falls through to the final exception.
     */
    private static List<XMLAMember> collectDescendants(MDXInterpreter interpreter,
                                                List<ParseTreeNode> args,
                                                XMLAMember stretchedMember,
                                                MDXCube cube,
                                                ParseTreeNode node) throws LNXMLAException {
        if (args.size() == 1) {
            return MDXFunctionUtil.membersInRange(stretchedMember, 0, HierarchyRange.SELF_BEFORE_AFTER);
        }
        else if (args.size() == 2) {
            ParseTreeNode arg2 = args.get(1);
            if (arg2 instanceof IdentifierNode)
                try { //anstatt explizitem Test was vom Aufbau hinter der Identifier-Node kommen MUSS

                    // The identifier text is first tried as a range flag, case-insensitively, so
                    // 'leaves' becomes LEAVES. Text that names no HierarchyRange constant throws
                    // IllegalArgumentException and is then treated as a level.
                    HierarchyRange range = HierarchyRange.valueOf(arg2.toString().toUpperCase());

                    // LEAVES gets the hierarchy's level count as distance; every other flag gets
                    // 0.
                    if (range == HierarchyRange.LEAVES)
                        return MDXFunctionUtil.membersInRange(stretchedMember, stretchedMember.getHierarchy().getAllLevels().size(), range);
                    else
                        return MDXFunctionUtil.membersInRange(stretchedMember, 0, range);

                } catch (IllegalArgumentException e) {
                    // If the identifier evaluates to a level, the distance is the gap from the
                    // start member's level to it, and only members at that distance (SELF) are
                    // returned. A non-level result reaches the final exception.
                    IdentifierNode levelCutter= (IdentifierNode) args.get(1);
                    MDXInterpreter intp = new MDXInterpreter();
                    MDXResultCapable level = intp.handleIdentifierNode(levelCutter, cube);
                    if (level.getResultType() == MDXResultType.XMLALevel) {
                        int distance = MDXFunctionUtil.levelDistance(stretchedMember.getLevel(), (XMLALevel) level);
                        return MDXFunctionUtil.membersInRange(stretchedMember, distance, HierarchyRange.SELF);
                    }
                }

            else if (arg2 instanceof LiteralNode) {
                LiteralNode levelCuterNumber = (LiteralNode) arg2;
                // The literal is parsed as a double and truncated toward zero, so '2.9' gives 2
                // steps.
                int steps = Double.valueOf(Double.parseDouble(levelCuterNumber.getValueAsString())).intValue();
                return MDXFunctionUtil.membersInRange(stretchedMember, steps, HierarchyRange.SELF);
            } else if (arg2 instanceof CallNode) {
                CallNode levelCuterNumber= (CallNode) arg2;
                // A computed argument may yield a number, truncated by the int cast, or a level,
                // turned into a distance as for a level identifier. Other result types reach the
                // final exception.
                MDXResultCapable number = interpreter.handleNode(levelCuterNumber, cube);
                if (number.getResultType() == MDXResultType.MDXNumber)
                    return MDXFunctionUtil.membersInRange(stretchedMember, (int) ((MeasureNumberValue) number).doubleValue(), HierarchyRange.SELF);
                else if (number.getResultType() == MDXResultType.XMLALevel) {
                    int distance = MDXFunctionUtil.levelDistance(stretchedMember.getLevel(), (XMLALevel)number);
                    return MDXFunctionUtil.membersInRange(stretchedMember, distance, HierarchyRange.SELF);
                }
            }
        } else if (args.size() == 3) {
            ParseTreeNode arg2 = args.get(1);
            ParseTreeNode arg3 = args.get(2);
            HierarchyRange range;
            try {
                // The flag is parsed before the depth argument is looked at, so an unknown flag is
                // reported whatever the depth.
                range = HierarchyRange.valueOf(arg3.toString().toUpperCase());
            } catch (IllegalArgumentException e) {
                throw new LNXMLAMDXException("unknown desription flag '" + arg3.toString()
                        + "' in function 'descendants'!",
                        (byte) 4,
                        "0xE0000007",
                        node);
            }
            // Every depth form here needs the flag node to be an identifier, and combines the
            // depth with the parsed flag instead of SELF.
            if (arg2 instanceof IdentifierNode && arg3 instanceof IdentifierNode) {
                MDXInterpreter intp = new MDXInterpreter();
                MDXResultCapable level = intp.handleIdentifierNode((IdentifierNode)arg2, cube);
                if (level.getResultType() == MDXResultType.XMLALevel) {
                    int distance = MDXFunctionUtil.levelDistance(stretchedMember.getLevel(), (XMLALevel)level);
                    return MDXFunctionUtil.membersInRange(stretchedMember, distance, range);
                }

            } else if (arg2 instanceof LiteralNode && arg3 instanceof IdentifierNode) {
                return MDXFunctionUtil.membersInRange(stretchedMember,
                        Double.valueOf(((NumericData) ((LiteralNode) arg2).getValue()).doubleValue()).intValue(), range);
            } else if (arg2 instanceof CallNode && arg3 instanceof IdentifierNode) {
                MDXResultCapable number = interpreter.handleNode(arg2, cube);
                if (number.getResultType() == MDXResultType.MDXNumber)
                    return MDXFunctionUtil.membersInRange(stretchedMember, (int) ((MeasureNumberValue) number).doubleValue(), range);
                else if (number.getResultType() == MDXResultType.XMLALevel) {
                    int distance = MDXFunctionUtil.levelDistance(stretchedMember.getLevel(), (XMLALevel)number);
                    return MDXFunctionUtil.membersInRange(stretchedMember, distance, range);
                }
            }
        }

        throw new LNXMLAMDXException("invalid call of function 'descendants'!",
                (byte) 4,
                "0xE0000007",
                node);
    }

    /**
     * Wraps each member in a one-member tuple in list order, without removing duplicates.
     */
    private static XMLASet toTupleSet(List<XMLAMember> members) {
        XMLASet set = new XMLASet();
        for (XMLAMember m : members)
            set.add(new Tuple(m));
        return set;
    }
}
