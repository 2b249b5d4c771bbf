/*
 * handleSelect registers the WITH members and sets, evaluates the slicer into the filter map,
 * makes each hierarchy that the slicer names with only one member current, and then evaluates
 * every axis into a set that the cube gathers its accepted members from. handleNode dispatches
 * literals, identifiers and calls; calls go by syntax to set building, tuples, the function,
 * method and property registries, operators or CASE. setContext and clearContext keep a stack of
 * snapshots, so calls must be paired; evaluateWithMember pairs them in try/finally. WITH
 * definitions and the context stay on the instance across calls.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter;

import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.LNXMLAMDXException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.MDXResultType;
import com.calnolio.lisa.web.xmla.mdx.node.AxisNode;
import com.calnolio.lisa.web.xmla.mdx.node.CallNode;
import com.calnolio.lisa.web.xmla.mdx.node.IdentifierNode;
import com.calnolio.lisa.web.xmla.mdx.node.LiteralNode;
import com.calnolio.lisa.web.xmla.mdx.node.ParseTreeNode;
import com.calnolio.lisa.web.xmla.mdx.node.SelectNode;
import com.calnolio.lisa.web.xmla.mdx.node.WithMemberNode;
import com.calnolio.lisa.web.xmla.mdx.node.WithSetNode;
import com.calnolio.lisa.web.xmla.mdx.parser.MdxParserImpl;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.functions.MDXFunctions;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.functions.MemberEvaluationFunctions;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.methods.MDXIdentifierMethods;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.methods.MDXMethods;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.methods.MDXProperties;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAHierarchy;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLALevel;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAMember;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ln.base_data.num.NumericData;
import ln.base_data.text.Name;
import ln.modeling.cube.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Evaluates MDX parse trees against a cube: SELECT statements into the tuples of their axes and
 * slicer, and expressions into members, tuples, sets, levels, hierarchies, numbers and strings.
 * <p>
 * Functions, methods and properties are looked up in their registries by their lower case names.
 * The context holds, per hierarchy unique name, the member the current evaluation stands on.
 */
public class MDXInterpreter {

	/**
	 * The error code attached to every MDX exception this class throws.
	 */
	private static final String ERROR_CODE = "0xE0000007";

	/**
	 * Insertion order is kept, so getContextTuple lists the members in the order their hierarchies
	 * first entered the context.
	 */
	private final Map<String, XMLAMember> context = new LinkedHashMap<>();
	/**
	 * Snapshots pushed by setContext and popped by clearContext, innermost last.
	 */
	private final Deque<Map<String, XMLAMember>> savedContexts = new ArrayDeque<>();
	/**
	 * Replaced by a fresh map on each handleSelect.
	 */
	private Map<XMLAHierarchy, List<XMLAMember>> filterMap = new LinkedHashMap<>();
	/**
	 * Each calculated member is stored under two keys: the lowercased bracketed form of its
	 * identifier segments and its lowercased unique name.
	 */
	private final Map<String, WithMember> withMembers = new HashMap<>();
	/**
	 * Named set expressions kept unevaluated under their lowercased bracketed names; each
	 * reference evaluates them again.
	 */
	private final Map<String, ParseTreeNode> withSets = new HashMap<>();

	/**
	 * The members of the current evaluation by hierarchy unique name.
	 */
	@NotNull
	public Map<String, XMLAMember> getContext() {
		return context;
	}

	/**
	 * Makes the members of the tuple the current members of their hierarchies.
	 */
	public void setContext(@Nullable Tuple tuple) {
		// The snapshot is copied before any change so that clearContext can restore hierarchies
		// the tuple overwrote; a null tuple still pushes one, which keeps every later pop matched.
		savedContexts.push(new LinkedHashMap<>(context));
		if (tuple != null) {
			for (XMLAMember member : tuple.getMembers()) {
				context.put(member.getHierarchy().getUniqueName(), member);
			}
		}
	}

	/**
	 * Gives the context back the members it had before the matching setContext, also those of the
	 * tuple's hierarchies that the tuple replaced.
	 */
	public void clearContext(@Nullable Tuple tuple) {
		// The argument is not used: the last snapshot simply replaces the whole context. An
		// unmatched call pops an empty ArrayDeque, which throws NoSuchElementException.
		context.clear();
		context.putAll(savedContexts.pop());
	}

	/**
	 * The members of the slicer (WHERE part) of the current select by hierarchy.
	 */
	@NotNull
	public Map<XMLAHierarchy, List<XMLAMember>> getFilterMap() {
		return filterMap;
	}

	/**
	 * The current members as tuple.
	 */
	@NotNull
	public Tuple getContextTuple() {
		return new Tuple(context.values().toArray(new XMLAMember[0]));
	}

	// ---- select

	/**
	 * Evaluates the WITH part, slicer and axes of the statement.
	 */
	@NotNull
	public SelectResultContainer handleSelect(@NotNull SelectNode select, @NotNull MDXCube cube) throws LNXMLAException {
		// WITH definitions are registered before the slicer and axes so both can refer to them.
		for (ParseTreeNode with : select.getWithList()) {
			if (with instanceof WithMemberNode) {
				registerWithMember((WithMemberNode) with, cube);
			} else if (with instanceof WithSetNode) {
				WithSetNode set = (WithSetNode) with;
				withSets.put(key(set.getIdentifier().getSegmentList()), set.getExpression());
			}
		}

		Map<XMLAHierarchy, List<XMLAMember>> filters = new LinkedHashMap<>();
		AxisNode filterAxis = select.getFilterAxis();
		if (filterAxis != null && filterAxis.getExpression() != null) {
			// Slicer members are grouped per hierarchy without duplicates: WHERE
			// {[Region].[North],[Region].[South],[Region].[North]} gives one Region list of North
			// and South.
			XMLASet slicer = convertToSet(handleNode(filterAxis.getExpression(), cube));
			for (Tuple tuple : slicer) {
				for (XMLAMember member : tuple.getMembers()) {
					List<XMLAMember> members = filters.computeIfAbsent(member.getHierarchy(), h -> new ArrayList<>());
					if (!members.contains(member)) {
						members.add(member);
					}
				}
			}
		}
		this.filterMap = filters;
		for (Map.Entry<XMLAHierarchy, List<XMLAMember>> filter : filters.entrySet()) {
			// Only a hierarchy with exactly one slicer member becomes current; in the Region
			// example above, with two members, Region stays out of the context.
			if (filter.getValue().size() == 1) {
				context.put(filter.getKey().getUniqueName(), filter.getValue().get(0));
			}
		}

		Map<AxisNode, XMLASet> axes = new LinkedHashMap<>();
		Map<XMLAHierarchy, Map<XMLAMember, java.util.Set<XMLAMember>>> aggregation = new HashMap<>();
		for (AxisNode axis : select.getAxisList()) {
			// An axis without an expression gives an empty set; every axis fills the same
			// aggregation map passed to the cube.
			XMLASet set = axis.getExpression() == null ? new XMLASet() : convertToSet(handleNode(axis.getExpression(), cube));
			axes.put(axis, set);
			cube.fillAcceptedMember(set, aggregation);
		}
		return new SelectResultContainer(select, axes, filters, aggregation, this);
	}

	/**
	 * Needs at least a hierarchy and a name: [Measures].[Margin] takes its hierarchy from
	 * [Measures] and is registered under "[measures].[margin]".
	 */
	private void registerWithMember(WithMemberNode node, MDXCube cube) throws LNXMLAException {
		List<IdentifierNode.Segment> segments = node.getIdentifier().getSegmentList();
		if (segments.size() < 2) {
			throw new LNXMLAMDXException("calculated member '" + node.getIdentifier() + "' needs a hierarchy", (byte) 4, ERROR_CODE, node);
		}
		XMLAHierarchy hierarchy = findHierarchy(cube, segments.subList(0, segments.size() - 1));
		if (hierarchy == null) {
			throw new LNXMLAMDXException("hierarchy of calculated member '" + node.getIdentifier() + "' not found", (byte) 4, ERROR_CODE, node);
		}
		WithMember member = new WithMember(hierarchy, node.getIdentifier().toString(), node.getExpression());
		withMembers.put(key(segments), member);
		withMembers.put(member.getUniqueName().toLowerCase(Locale.ROOT), member);
	}

	/**
	 * The value of a calculated member for the cell of the tuple.
	 */
	@NotNull
	public MDXResultCapable evaluateWithMember(@NotNull WithMember member, @NotNull Tuple tuple, @NotNull MDXCube cube) throws LNXMLAException {
		// The cell's tuple becomes the context so the member's expression sees the cell's members;
		// finally restores the context even when evaluation throws.
		setContext(tuple);
		try {
			return handleNode(member.getExpression(), cube);
		} finally {
			clearContext(tuple);
		}
	}

	// ---- expressions

	@NotNull
	public MDXResultCapable handleNode(@NotNull ParseTreeNode node, @NotNull MDXCube cube) throws LNXMLAException {
		if (node instanceof LiteralNode) {
			LiteralNode literal = (LiteralNode) node;
			return literal.isNumeric() ? new MeasureNumberValue((NumericData) literal.getValue())
					: new MeasureStringValue(literal.getValueAsString());
		}
		if (node instanceof IdentifierNode) {
			return handleIdentifierNode((IdentifierNode) node, cube);
		}
		if (node instanceof CallNode) {
			return handleCall((CallNode) node, cube);
		}
		throw new LNXMLAMDXException("unsupported expression '" + node + "'", (byte) 4, ERROR_CODE, node);
	}

	private MDXResultCapable handleCall(CallNode call, MDXCube cube) throws LNXMLAException {
		String name = call.getOperatorName();
		List<ParseTreeNode> args = call.getArgList();
		switch (call.getSyntax()) {
			// Braces concatenate the sets of all elements in order, after converting each element
			// to a set.
			case Braces: {
				XMLASet set = new XMLASet();
				for (ParseTreeNode arg : args) {
					set.addAll(convertToSet(handleNode(arg, cube)));
				}
				return set;
			}
			case Parentheses:
				// A single parenthesised argument is only grouping; two or more form a tuple.
				return args.size() == 1 ? handleNode(args.get(0), cube) : tuple(args, cube);
			case Function:
				return function(call, cube);
			case Method:
				// A name missing from the method registry becomes an unknown-method error.
				try {
					return MDXMethods.getMethod(name).execute(this, call, cube);
				} catch (MethodNotFoundException e) {
					throw unknown("method", call);
				}
			case Property:
				try {
					return MDXProperties.getMDXProperty(name).getProperty(this, call, cube);
				} catch (MethodNotFoundException e) {
					throw unknown("property", call);
				}
			case Infix:
				return infix(call, cube);
			case Prefix:
				return prefix(call, cube);
			case Case:
				return caseExpression(call, cube);
			default:
				throw unknown("expression", call);
		}
	}

	/**
	 * CASE WHEN c THEN r ... [ELSE e] END (arguments c, r, ..., e) or CASE v WHEN m THEN r ...
	 * [ELSE e] END (arguments v, m, r, ..., e); without a match and ELSE the result is empty.
	 */
	private MDXResultCapable caseExpression(CallNode call, MDXCube cube) throws LNXMLAException {
		List<ParseTreeNode> args = call.getArgList();
		// The operator name "_casematch" marks the form that has a tested value in its first
		// argument.
		boolean match = "_casematch".equals(call.getOperatorName());
		int first = match ? 1 : 0;
		String value = match ? text(handleNode(args.get(0), cube)) : null;
		int i = first;
		// Consumes condition and result pairs while two arguments remain; a leftover argument is
		// the ELSE. With v, m1, r1, m2, r2, e, i runs through 1 and 3, stops at 5, and e is
		// returned; with v, m1, r1 and no match, i ends at 3 and the result is the empty string.
		for (; i + 1 < args.size(); i += 2) {
			// In the match form, the value and each candidate are compared as text; in the other
			// form, each condition is evaluated in the current context tuple.
			boolean hit = match ? value.equals(text(handleNode(args.get(i), cube)))
					: LogicInterpreter.evaluateExpression(this, args.get(i), getContextTuple(), cube);
			if (hit) {
				return handleNode(args.get(i + 1), cube);
			}
		}
		return i < args.size() ? handleNode(args.get(i), cube) : new MeasureStringValue("");
	}

	/**
	 * MDXFunctions is tried first and then the member evaluation functions, which also receive the
	 * context tuple; only when both lookups fail is the function unknown.
	 */
	private MDXResultCapable function(CallNode call, MDXCube cube) throws LNXMLAException {
		try {
			return MDXFunctions.getMDXFunction(call.getOperatorName()).execute(this, call, cube);
		} catch (MethodNotFoundException e) {
			try {
				return MemberEvaluationFunctions.getMDXFunction(call.getOperatorName()).execute(this, call, getContextTuple(), cube);
			} catch (MethodNotFoundException e2) {
				throw unknown("function", call);
			}
		}
	}

	/**
	 * Each argument is converted to a set and cross-joined with the previous ones. If no argument
	 * was a set and one tuple results, that tuple is returned: ([A].[x],[B].[y]) gives a tuple,
	 * but ({[A].[x]},[B].[y]) gives a set of one tuple.
	 */
	private MDXResultCapable tuple(List<ParseTreeNode> args, MDXCube cube) throws LNXMLAException {
		XMLASet result = null;
		boolean isSet = false;
		for (ParseTreeNode arg : args) {
			MDXResultCapable value = handleNode(arg, cube);
			isSet |= value.getResultType() == MDXResultType.XMLASet;
			XMLASet part = convertToSet(value);
			result = result == null ? part : result.join(part);
		}
		if (!isSet && result != null && result.size() == 1) {
			return result.get(0);
		}
		return result == null ? new XMLASet() : result;
	}

	private MDXResultCapable infix(CallNode call, MDXCube cube) throws LNXMLAException {
		String op = call.getOperatorName();
		ParseTreeNode leftNode = call.getArgList().get(0);
		ParseTreeNode rightNode = call.getArgList().get(1);
		// Comparisons and logical operators are evaluated as a whole by LogicInterpreter and give
		// 1 or 0.
		switch (op) {
			case ":":
				return range(leftNode, rightNode, cube);
			case "=":
			case "<>":
			case "<":
			case ">":
			case "<=":
			case ">=":
			case "and":
			case "or":
			case "xor":
			case "is":
				return bool(LogicInterpreter.evaluateExpression(this, call, getContextTuple(), cube));
			default:
				break;
		}
		MDXResultCapable left = handleNode(leftNode, cube);
		MDXResultCapable right = handleNode(rightNode, cube);
		// When both sides are members, tuples or sets, * cross-joins, + appends the right side's
		// tuples that are not already in the union, and - removes the right side's tuples from a
		// copy of the left side.
		if (isSetLike(left) && isSetLike(right)) {
			XMLASet l = convertToSet(left);
			XMLASet r = convertToSet(right);
			switch (op) {
				case "*":
					return l.join(r);
				case "+": {
					XMLASet union = new XMLASet(l);
					for (Tuple t : r) {
						if (!union.contains(t)) {
							union.add(t);
						}
					}
					return union;
				}
				case "-": {
					XMLASet except = new XMLASet(l);
					except.removeAll(r);
					return except;
				}
				default:
					throw unknown("operator", call);
			}
		}
		// Once either side is a string, or the operator is ||, only + and || are allowed, and both
		// concatenate text: "a" + 1 gives "a" followed by the number's string form.
		if ("||".equals(op) || left.getResultType() == MDXResultType.MDXString || right.getResultType() == MDXResultType.MDXString) {
			if ("+".equals(op) || "||".equals(op)) {
				return new MeasureStringValue(text(left) + text(right));
			}
			throw unknown("operator", call);
		}
		// Any remaining operand that is not a number throws here, naming the whole call.
		double l = number(left, call);
		double r = number(right, call);
		switch (op) {
			case "+":
				return new MeasureNumberValue(l + r);
			case "-":
				return new MeasureNumberValue(l - r);
			case "*":
				return new MeasureNumberValue(l * r);
			case "/":
				// Division by zero gives NaN rather than an infinity.
				return new MeasureNumberValue(r == 0 ? Double.NaN : l / r);
			default:
				throw unknown("operator", call);
		}
	}

	private MDXResultCapable prefix(CallNode call, MDXCube cube) throws LNXMLAException {
		switch (call.getOperatorName()) {
			case "-":
				return new MeasureNumberValue(-number(handleNode(call.getArgList().get(0), cube), call));
			case "+":
				return new MeasureNumberValue(number(handleNode(call.getArgList().get(0), cube), call));
			case "not":
				return bool(LogicInterpreter.evaluateExpression(this, call, getContextTuple(), cube));
			default:
				throw unknown("operator", call);
		}
	}

	/**
	 * The members of a level from one member to another, both included.
	 */
	private MDXResultCapable range(ParseTreeNode fromNode, ParseTreeNode toNode, MDXCube cube) throws LNXMLAException {
		// Both ends must be members of the first member's level list. The walk goes backwards when
		// the end comes first: indexes 5 to 2 give members 5, 4, 3 and 2.
		MDXResultCapable from = handleNode(fromNode, cube);
		MDXResultCapable to = handleNode(toNode, cube);
		if (from.getResultType() != MDXResultType.XMLAMember || to.getResultType() != MDXResultType.XMLAMember) {
			throw new LNXMLAMDXException("a range needs two members", (byte) 4, ERROR_CODE, fromNode);
		}
		XMLAMember first = (XMLAMember) from;
		XMLAMember last = (XMLAMember) to;
		List<XMLAMember> members = first.getLevel().getMembers();
		int start = members.indexOf(first);
		int end = members.indexOf(last);
		// An end that is missing from the first member's level list cannot be ranged.
		if (start < 0 || end < 0) {
			throw new LNXMLAMDXException("the members of a range must be of the same level", (byte) 4, ERROR_CODE, toNode);
		}
		XMLASet set = new XMLASet();
		int step = start <= end ? 1 : -1;
		for (int i = start; ; i += step) {
			set.add(new Tuple(members.get(i)));
			if (i == end) {
				break;
			}
		}
		return set;
	}

	private static boolean isSetLike(MDXResultCapable value) throws LNXMLAException {
		MDXResultType type = value.getResultType();
		return type == MDXResultType.XMLASet || type == MDXResultType.XMLATuple || type == MDXResultType.XMLAMember;
	}

	/**
	 * True becomes 1 and false becomes 0, the form that numeric code reads.
	 */
	private static MeasureNumberValue bool(boolean value) {
		return new MeasureNumberValue(value ? 1L : 0L);
	}

	/**
	 * Results that are neither strings nor numbers use their toString.
	 */
	private static String text(MDXResultCapable value) {
		if (value instanceof MeasureStringValue) {
			return ((MeasureStringValue) value).getValue();
		}
		if (value instanceof MeasureNumberValue) {
			return ((MeasureNumberValue) value).stringValue();
		}
		return value.toString();
	}

	private double number(MDXResultCapable value, ParseTreeNode node) throws LNXMLAException {
		if (value instanceof MeasureNumberValue) {
			return ((MeasureNumberValue) value).doubleValue();
		}
		throw new LNXMLAMDXException("a number is expected at '" + node + "'", (byte) 4, ERROR_CODE, node);
	}

	private static LNXMLAMDXException unknown(String kind, CallNode call) {
		return new LNXMLAMDXException("unknown " + kind + " '" + call.getOperatorName() + "'!", (byte) 4, ERROR_CODE, call);
	}

	// ---- identifiers

	/**
	 * Resolves an identifier: a method of the identifier before its last segment (e.g. Children),
	 * a named set, a hierarchy, a level or a member.
	 */
	@NotNull
	public MDXResultCapable handleIdentifierNode(@NotNull IdentifierNode node, @NotNull MDXCube cube) throws LNXMLAException {
		List<IdentifierNode.Segment> segments = node.getSegmentList();
		IdentifierNode.Segment last = segments.get(segments.size() - 1);
		// An unquoted last segment of a longer identifier is tried first as a method on the rest:
		// in [Product].[Drinks].Children, "children" is applied to [Product].[Drinks]. If no
		// method has that name, the identifier is resolved as a name instead.
		if (segments.size() > 1 && last.getQuoting() == IdentifierNode.Quoting.UNQUOTED) {
			try {
				IdentifierNode object = new IdentifierNode(segments.subList(0, segments.size() - 1));
				object.setRegion(node.getRegion());
				// The region is copied so that errors raised by the method point at the whole
				// identifier.
				return MDXIdentifierMethods.getMethod(last.getName().toLowerCase(Locale.ROOT)).getResult(this, object, cube);
			} catch (MethodNotFoundException e) {
				// not a method: resolved as a name below
			}
		}
		// Resolution order is WITH set, then a cube set for one segment, then hierarchy, level and
		// member; the first match wins.
		String key = key(segments);
		ParseTreeNode withSet = withSets.get(key);
		if (withSet != null) {
			return convertToSet(handleNode(withSet, cube));
		}
		if (segments.size() == 1) {
			Set set = cube.getSet(Name.valueOf(last.getName()));
			if (set != null) {
				// The cube set's formula is parsed and evaluated again on each reference.
				return convertToSet(handleNode(new MdxParserImpl().parseExpression(set.propFormula().get().stringValue()), cube));
			}
		}
		XMLAHierarchy hierarchy = findHierarchy(cube, segments);
		if (hierarchy != null) {
			return hierarchy;
		}
		if (segments.size() > 1) {
			XMLAHierarchy levelHierarchy = findHierarchy(cube, segments.subList(0, segments.size() - 1));
			if (levelHierarchy != null) {
				// A level is looked up by its last segment, then by the full identifier text.
				XMLALevel level = levelHierarchy.getLevel(last.getName());
				if (level == null) {
					level = levelHierarchy.getLevel(node.toString());
				}
				if (level != null) {
					return level;
				}
			}
		}
		XMLAMember member = getXMLAMember(cube, segments, node);
		if (member != null) {
			return member;
		}
		throw new LNXMLAMDXException("unknown identifier '" + node + "'!", (byte) 4, ERROR_CODE, node);
	}

	@Nullable
	public XMLAMember getXMLAMember(@NotNull MDXCube cube, @NotNull IdentifierNode identifier, @Nullable ParseTreeNode node) throws LNXMLAException {
		return getXMLAMember(cube, identifier.getSegmentList(), node);
	}

	/**
	 * The member the segments name: a hierarchy followed by the member's name or key, or by the
	 * names of the member and its ancestors from the top level down; null if there is none.
	 */
	@Nullable
	public XMLAMember getXMLAMember(@NotNull MDXCube cube, @NotNull List<IdentifierNode.Segment> segments, @Nullable ParseTreeNode node) throws LNXMLAException {
		// Calculated members are checked before any real member.
		WithMember withMember = withMembers.get(key(segments));
		if (withMember != null) {
			return withMember;
		}
		// Tries a two-segment hierarchy before a one-segment one: for [Product].[Brand].[X] it
		// first tries "[Product].[Brand]" with path [X], then "[Product]" with path [Brand].[X]. A
		// single segment starts split at 0, so the loop is skipped and null is returned.
		for (int split = Math.min(2, segments.size() - 1); split >= 1; split--) {
			XMLAHierarchy hierarchy = findHierarchy(cube, segments.subList(0, split));
			if (hierarchy == null) {
				continue;
			}
			XMLAMember member = findMember(hierarchy, segments.subList(split, segments.size()));
			if (member != null) {
				return member;
			}
		}
		return null;
	}

	@Nullable
	private static XMLAMember findMember(XMLAHierarchy hierarchy, List<IdentifierNode.Segment> path) {
		// A single segment is looked up by name unless it is key-quoted; after that, and always
		// for a key-quoted segment, all members are scanned for an equal name or ID.
		if (path.size() == 1) {
			IdentifierNode.Segment segment = path.get(0);
			if (segment.getQuoting() != IdentifierNode.Quoting.KEY) {
				XMLAMember member = hierarchy.getMember(segment.getName());
				if (member != null) {
					return member;
				}
			}
			for (XMLAMember member : hierarchy) {
				if (segment.getName().equals(member.getName()) || segment.getName().equals(member.getID())) {
					return member;
				}
			}
			return null;
		}
		// A longer path descends from the first level: each segment must match the ID or name of
		// one of the previous match's children, otherwise the result is null.
		List<? extends XMLAMember> candidates = hierarchy.getElementsOfFirstLevel();
		XMLAMember found = null;
		for (IdentifierNode.Segment segment : path) {
			found = null;
			for (XMLAMember candidate : candidates) {
				if (segment.getName().equals(candidate.getID()) || segment.getName().equals(candidate.getName())) {
					found = candidate;
					break;
				}
			}
			if (found == null) {
				return null;
			}
			candidates = found.getChildren();
		}
		return found;
	}

	/**
	 * The hierarchy whose unique name the segments form, or null.
	 */
	@Nullable
	private static XMLAHierarchy findHierarchy(MDXCube cube, List<IdentifierNode.Segment> segments) {
		// Unique names are compared ignoring case; a lone "measures" segment that matched no
		// hierarchy falls back to the measure hierarchy.
		String uniqueName = uniqueName(segments);
		for (XMLAHierarchy hierarchy : cube.getHierarchies()) {
			if (hierarchy.getUniqueName().equalsIgnoreCase(uniqueName)) {
				return hierarchy;
			}
		}
		if (segments.size() == 1 && "measures".equalsIgnoreCase(segments.get(0).getName())) {
			return cube.getMeasureHierarchy();
		}
		return null;
	}

	/**
	 * Segments Product and Brand give "[Product].[Brand]"; brackets inside names are not escaped.
	 */
	private static String uniqueName(List<IdentifierNode.Segment> segments) {
		StringBuilder sb = new StringBuilder();
		for (IdentifierNode.Segment segment : segments) {
			sb.append(sb.length() == 0 ? "" : ".").append('[').append(segment.getName()).append(']');
		}
		return sb.toString();
	}

	/**
	 * Lowercasing with the ROOT locale makes WITH lookups ignore case in the same way under any
	 * default locale.
	 */
	private static String key(List<IdentifierNode.Segment> segments) {
		return uniqueName(segments).toLowerCase(Locale.ROOT);
	}

	// ---- conversion

	/**
	 * The value as set: a member or tuple gives a set of one tuple, a level the tuples of its
	 * members, a hierarchy the tuple of its default member.
	 */
	@NotNull
	public static XMLASet convertToSet(@NotNull MDXResultCapable value) throws LNXMLAException {
		// Numbers, strings and other results cannot become sets and throw without a node.
		switch (value.getResultType()) {
			case XMLASet:
				return (XMLASet) value;
			case XMLATuple: {
				XMLASet set = new XMLASet(1);
				set.add((Tuple) value);
				return set;
			}
			case XMLAMember: {
				XMLASet set = new XMLASet(1);
				set.add(new Tuple((XMLAMember) value));
				return set;
			}
			case XMLALevel: {
				List<XMLAMember> members = ((XMLALevel) value).getMembers();
				XMLASet set = new XMLASet(members.size());
				for (XMLAMember member : members) {
					set.add(new Tuple(member));
				}
				return set;
			}
			case XMLAHierarchy: {
				XMLASet set = new XMLASet(1);
				set.add(new Tuple(((XMLAHierarchy) value).getStandardMember()));
				return set;
			}
			default:
				throw new LNXMLAMDXException("a " + value.getResultType() + " can't be used as set", (byte) 4, ERROR_CODE, null);
		}
	}
}
