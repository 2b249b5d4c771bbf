/*
 * Turns an evaluated MDX SELECT into the XML for Analysis result layout, and tracks which members
 * each hierarchy accepts for aggregation. A caller builds the instance from the query node, the
 * per-axis tuple sets, the filter members and an aggregation map, then sets a root element and
 * calls writeXMLAStructure. That method appends OlapInfo with cube, axis and cell metadata, then
 * the Axes with their tuples and the filter tuple, and finally an open CellData element that
 * getCellDataElement hands out for cell output. fillAcceptedTupleMember works separately: it
 * expands tuple members to their ancestors and descendants and merges the accepted member sets
 * into a map the caller supplies.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter;

import com.calnolio.lisa.olap.xmla.XMLAConstants;
import com.calnolio.lisa.web.xmla.mdx.Axis;
import com.calnolio.lisa.web.xmla.mdx.node.AxisNode;
import com.calnolio.lisa.web.xmla.mdx.node.IdentifierNode;
import com.calnolio.lisa.web.xmla.mdx.node.SelectNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.MDXCube;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAHierarchy;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAMember;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import ln.xml.LNElement;
import ln.xml.XMLUtil;

public class SelectResultContainer {

	private final SelectNode selectNode;
	private final Map<XMLAHierarchy, List<XMLAMember>> filterMap;
	/**
	 * Maps each axis node to the tuples evaluated for it. addAxisInfos and writeAxes both iterate
	 * this same map, so AxisInfo and Axis elements come out in the same order.
	 */
	private final Map<AxisNode, XMLASet> axisTupleMap;
	private final MDXInterpreter interpreter;
	/**
	 * rootElement must be set through setRootElement before writeXMLAStructure runs;
	 * cellDataElement stays null until that method has run.
	 */
	private LNElement rootElement, cellDataElement;
	/**
	 * Per hierarchy, maps an accepted member to the set of members that addAcceptedMembers merges
	 * into results. As fillAcceptedTupleMember shows, a hierarchy with no entry here accepts every
	 * member.
	 */
	private final Map<XMLAHierarchy, Map<XMLAMember, Set<XMLAMember>>> acceptedMemberAggregation;

	public SelectResultContainer(SelectNode selectNode, Map<AxisNode, XMLASet> axisTuples,
			Map<XMLAHierarchy, List<XMLAMember>> filters,
			Map<XMLAHierarchy, Map<XMLAMember, Set<XMLAMember>>> aggregation, MDXInterpreter interpreter) {
		this.selectNode = selectNode;
		// The three maps are kept as read-only views, so this class cannot change them, but later
		// changes the caller makes through the original maps still show through.
		this.filterMap = Collections.unmodifiableMap(filters);
		this.axisTupleMap = Collections.unmodifiableMap(axisTuples);
		this.acceptedMemberAggregation = Collections.unmodifiableMap(aggregation);
		this.interpreter = interpreter;
	}

	public Map<XMLAHierarchy, Map<XMLAMember, Set<XMLAMember>>> getAcceptedMemberAggregation() {
		return Collections.unmodifiableMap(this.acceptedMemberAggregation);
	}

	public MDXInterpreter getInterpreter() {
		return this.interpreter;
	}

	public void setRootElement(LNElement rootElement) {
		this.rootElement = rootElement;
	}

	public LNElement getRootElement() {
		return this.rootElement;
	}

	public Map<XMLAHierarchy, List<XMLAMember>> getFilterMap() {
		return filterMap;
	}

	/**
	 * Returns a fresh list, so callers may modify it without touching the stored map.
	 */
	public List<XMLASet> getAxisTuples() {
		return new ArrayList<XMLASet>(axisTupleMap.values());
	}

	public List<AxisNode> getAxisNodes() {
		return new ArrayList<AxisNode>(axisTupleMap.keySet());
	}

	public LNElement getCellDataElement() {
		return cellDataElement;
	}

	/**
	 * Throws IllegalStateException when no root element is set. Elements are appended to the root
	 * in a fixed order: OlapInfo, then Axes, then CellData.
	 */
	public void writeXMLAStructure(final MDXCube cube) {
		if (rootElement == null)
			throw new IllegalStateException("snh: set root element first!");

		final Set<String> cellPropertyList = getCellProperties();

		final LNElement olapInfo = new LNElement("OlapInfo", XMLAConstants.XMLA_DATASET_NAMESPACE, true);
		rootElement.addChild(olapInfo);

		final LNElement cubeInfo = new LNElement("CubeInfo", XMLAConstants.XMLA_DATASET_NAMESPACE);
		final LNElement cube2 = new LNElement("Cube", XMLAConstants.XMLA_DATASET_NAMESPACE);
		cubeInfo.addChild(cube2);

		final LNElement cubeName = new LNElement("CubeName", XMLAConstants.XMLA_DATASET_NAMESPACE);
		cubeName.setText(cube.getID().stringValue());
		final LNElement lastDataUpdate = new LNElement("LastDataUpdate", XMLAConstants.ENGINE_NAMESPACE);
		lastDataUpdate.setText(cube.getLastDataUpdate());
		final LNElement lastSchemaUpdate = new LNElement("LastSchemaUpdate", XMLAConstants.ENGINE_NAMESPACE);
		lastSchemaUpdate.setText(cube.getLastSchemaUpdate());
		cube2.addChild(cubeName);
		cube2.addChild(lastDataUpdate);
		cube2.addChild(lastSchemaUpdate);

		olapInfo.addChild(cubeInfo);

		final LNElement axesInfo = new LNElement("AxesInfo", XMLAConstants.XMLA_DATASET_NAMESPACE);
		final LNElement cellInfo = new LNElement("CellInfo", XMLAConstants.XMLA_DATASET_NAMESPACE);
		// Cell metadata is built from the CELL PROPERTIES before the axes are described, though it
		// is attached after AxesInfo.
		addCellPropertyValues(cellPropertyList, cellInfo);

		addAxisInfos(axesInfo);

		olapInfo.addChild(axesInfo);
		olapInfo.addChild(cellInfo);
		// OlapInfo is ended only after all three of its children are attached, and before Axes is
		// written.
		olapInfo.endWriting();

		writeAxes(cube);

		// CellData is created and attached but not ended here; the caller fetches it with
		// getCellDataElement to add cells.
		cellDataElement = new LNElement("CellData", XMLAConstants.XMLA_DATASET_NAMESPACE, true);
		rootElement.addChild(cellDataElement);
	}

	/**
	 * Uses each identifier's toString form, so the checks in addCellPropertyValues match only
	 * names spelled exactly like CELL_ORDINAL. Duplicate names collapse in the set.
	 */
	public Set<String> getCellProperties() {
		final Set<String> cellPropertyList = new HashSet<String>();
		for (final IdentifierNode cellPropertyNode : selectNode.getCellPropertyList())
			cellPropertyList.add(cellPropertyNode.toString());

		return cellPropertyList;
	}

	/**
	 * For each member of each tuple, records in memberAggregate the accepted members for that
	 * member, for its ancestors up to the first one present in the tuples, and for its
	 * descendants. A member is skipped when its hierarchy has an aggregation entry that does not
	 * list it; a hierarchy without an entry takes every member.
	 */
	public void fillAcceptedTupleMember(XMLASet tuples,
			Map<XMLAHierarchy, Map<XMLAMember, Set<XMLAMember>>> memberAggregate) {

		// Lists, per hierarchy, the members that appear in some tuple; collectAcceptedMembers
		// stops its upward and downward walks at these members.
		final Map<XMLAHierarchy, Set<XMLAMember>> memberCache = createXmlaMemberCacheMap(tuples);

		for (final Tuple t : tuples) {
			for (final XMLAMember m : t.getMembers()) {
				final XMLAHierarchy h = m.getHierarchy();
				final Map<XMLAMember, Set<XMLAMember>> info = acceptedMemberAggregation.get(h);

				if (info != null) {
					if (!info.containsKey(m)) {
						continue;
					}
				}

				collectAcceptedMembers(memberAggregate, memberCache, m, h, info);
			}
		}

		for (Map.Entry<XMLAHierarchy, Map<XMLAMember, Set<XMLAMember>>> entry : memberAggregate.entrySet()) {
			XMLAHierarchy h = entry.getKey();

			if (!memberAggregate.containsKey(h))
				memberAggregate.put(h, entry.getValue());
		}
	}

	/**
	 * Value is always declared. CellOrdinal and FmtValue are declared when requested or when no
	 * property names were given; the other five only when named. Example: {VALUE, LANGUAGE} yields
	 * Value and Language only, while an empty set yields Value, CellOrdinal and FmtValue.
	 */
	private void addCellPropertyValues(Set<String> cellPropertyList, LNElement cellInfo) {
		final LNElement value = new LNElement("Value", XMLAConstants.XMLA_DATASET_NAMESPACE);
		value.setAttribute("name", "VALUE");
		cellInfo.addChild(value);

		if (cellPropertyList.contains("CELL_ORDINAL") || cellPropertyList.isEmpty()) {
			final LNElement ordinal = new LNElement("CellOrdinal", XMLAConstants.XMLA_DATASET_NAMESPACE);
			ordinal.setAttribute("name", "CELL_ORDINAL");
			ordinal.setAttribute("type", "xsd:unsignedInt");
			cellInfo.addChild(ordinal);
		}

		if (cellPropertyList.contains("FORMATTED_VALUE") || cellPropertyList.isEmpty()) {
			final LNElement formatedValue = new LNElement("FmtValue", XMLAConstants.XMLA_DATASET_NAMESPACE);
			formatedValue.setAttribute("name", "FORMATTED_VALUE");
			formatedValue.setAttribute("type", "xsd:string");
			cellInfo.addChild(formatedValue);
		}
		if (cellPropertyList.contains("FORMAT_STRING")) {
			final LNElement formatString = new LNElement("FormatString", XMLAConstants.XMLA_DATASET_NAMESPACE);
			formatString.setAttribute("name", "FORMAT_STRING");
			formatString.setAttribute("type", "xsd:string");
			cellInfo.addChild(formatString);
		}
		if (cellPropertyList.contains("LANGUAGE")) {
			final LNElement language = new LNElement("Language", XMLAConstants.XMLA_DATASET_NAMESPACE);
			language.setAttribute("name", "LANGUAGE");
			language.setAttribute("type", "xsd:unsignedInt");
			cellInfo.addChild(language);
		}
		if (cellPropertyList.contains("BACK_COLOR")) {
			final LNElement backColor = new LNElement("BackColor", XMLAConstants.XMLA_DATASET_NAMESPACE);
			backColor.setAttribute("name", "BACK_COLOR");
			backColor.setAttribute("type", "xsd:unsignedInt");
			cellInfo.addChild(backColor);
		}
		if (cellPropertyList.contains("FORE_COLOR")) {
			final LNElement foreColor = new LNElement("ForeColor", XMLAConstants.XMLA_DATASET_NAMESPACE);
			foreColor.setAttribute("name", "FORE_COLOR");
			foreColor.setAttribute("type", "xsd:unsignedInt");
			cellInfo.addChild(foreColor);
		}
		if (cellPropertyList.contains("FONT_FLAGS")) {
			final LNElement fontFlags = new LNElement("FontFlags", XMLAConstants.XMLA_DATASET_NAMESPACE);
			fontFlags.setAttribute("name", "FONT_FLAGS");
			fontFlags.setAttribute("type", "xsd:int");
			cellInfo.addChild(fontFlags);
		}
	}

	/**
	 * Describes each axis by the hierarchies of its example tuple's members, each hierarchy once
	 * and in member order. An axis whose set has no example tuple gets an empty AxisInfo. A filter
	 * AxisInfo is always added, even when there are no filter hierarchies.
	 */
	private void addAxisInfos(LNElement axesInfo) {
		for (final Map.Entry<AxisNode, XMLASet> e : axisTupleMap.entrySet()) {
			final AxisNode axisNode = e.getKey();

			final LNElement axisInfo = new LNElement("AxisInfo", XMLAConstants.XMLA_DATASET_NAMESPACE);
			axisInfo.setAttribute("name", axisNode.getAxis().getAxisName());

			axesInfo.addChild(axisInfo);

			final XMLASet tuples = e.getValue();
			final Set<XMLAHierarchy> visitedHierarchy = new HashSet<XMLAHierarchy>();
			final Map<String, String> attributeNameMap = buildAttributeNames(axisNode.getDimensionProperties());
			final Tuple first = tuples.getExampleTuple();
			if (first != null)
				for (final XMLAMember member : first.getMembers()) {
					final XMLAHierarchy hierarchy = member.getHierarchy();
					if (!visitedHierarchy.contains(hierarchy)) {
						axisInfo.addChild(createHierarchyInfo(member.getHierarchy(), attributeNameMap));
						visitedHierarchy.add(hierarchy);
					}
				}
		}

		// Without a filter axis node, the filter axis takes the default FILTER name and its
		// hierarchies carry no extra attribute columns.
		final AxisNode filterNode = selectNode.getFilterAxis();
		final LNElement filterInfo = new LNElement("AxisInfo", XMLAConstants.XMLA_DATASET_NAMESPACE);
		axesInfo.addChild(filterInfo);
		filterInfo.setAttribute("name", //
				(filterNode != null) ? filterNode.getAxis().getAxisName() : Axis.FILTER.getAxisName());

		for (final XMLAHierarchy hierarchy : filterMap.keySet()) {

			final Map<String, String> attributeNameMap = (filterNode != null) //
					? buildAttributeNames(filterNode.getDimensionProperties()) : null;
			filterInfo.addChild(createHierarchyInfo(hierarchy, attributeNameMap));
		}
	}

	private void writeAxes(final MDXCube cube) {
		final LNElement axes = new LNElement("Axes", XMLAConstants.XMLA_DATASET_NAMESPACE, true);
		rootElement.addChild(axes);

		for (final Map.Entry<AxisNode, XMLASet> e : axisTupleMap.entrySet()) {
			final AxisNode axisNode = e.getKey();
			final LNElement axis = new LNElement("Axis", XMLAConstants.XMLA_DATASET_NAMESPACE, true);
			axis.setAttribute("name", axisNode.getAxis().getAxisName());
			axes.addChild(axis);

			final LNElement tuplesElement = new LNElement("Tuples", XMLAConstants.XMLA_DATASET_NAMESPACE, true);
			axis.addChild(tuplesElement);

			final XMLASet tuples = e.getValue();
			final Map<String, String> attributeNameMap = buildAttributeNames(axisNode.getDimensionProperties());
			// Each tuple renders itself with this axis's attribute names. Tuples marked ignore are
			// dropped only when the axis is NON EMPTY.
			for (final Tuple tuple : tuples) {
				// always check for NON EMPTY here
				if (axisNode.isNonEmpty() && tuple.isIgnore())
					continue;
				tuplesElement.addChild(tuple.getTupleXMLElement(attributeNameMap, cube));
			}
			tuplesElement.endWriting();
			axis.endWriting();
		}

		// write the filter map
		final LNElement filterAxis = new LNElement("Axis", XMLAConstants.XMLA_DATASET_NAMESPACE, true);
		final LNElement filterTuplesElement = new LNElement("Tuples", XMLAConstants.XMLA_DATASET_NAMESPACE, true);
		final AxisNode filterNode = selectNode.getFilterAxis();
		filterAxis.setAttribute("name", //
				(filterNode != null) ? filterNode.getAxis().getAxisName() : Axis.FILTER.getAxisName());
		axes.addChild(filterAxis);
		filterAxis.addChild(filterTuplesElement);
		LNElement filterTuple = null;
		// One Tuple holds every filter member across all hierarchies. With no filters the Tuples
		// element stays empty and filterTuple stays null, and the loop below then never reaches
		// writeMember with a null parent.
		if (filterMap.size() > 0) {
			filterTuple = new LNElement("Tuple", XMLAConstants.XMLA_DATASET_NAMESPACE, true);
			filterTuplesElement.addChild(filterTuple);
		}

		for (final List<XMLAMember> filterList : filterMap.values()) {
			for (final XMLAMember member : filterList) {
				writeMember(filterTuple, member);
			}
		}

		// Elements are ended innermost first: tuple, Tuples, Axis, then Axes.
		if (filterTuple != null)
			filterTuple.endWriting();
		filterTuplesElement.endWriting();
		filterAxis.endWriting();
		axes.endWriting();

	}

	/**
	 * Fills the hierarchy's entry in aggregate for one member. With no info, the member maps to
	 * itself, each ancestor it reaches gains the member, and each descendant it reaches maps to
	 * itself. With info, each visited member instead receives the set that info lists for it.
	 */
	private static void collectAcceptedMembers(Map<XMLAHierarchy, Map<XMLAMember, Set<XMLAMember>>> aggregate,
			Map<XMLAHierarchy, Set<XMLAMember>> cache, XMLAMember member, XMLAHierarchy h,
			Map<XMLAMember, Set<XMLAMember>> info) {

		Map<XMLAMember, Set<XMLAMember>> memberAggregate = aggregate.computeIfAbsent(h, key -> new HashMap<>());

		if (info == null) {
			// This is an immutable one-element set; a later put for the same member replaces it
			// rather than adding to it.
			memberAggregate.put(member, Collections.singleton(member));
		} else {
			addAcceptedMembers(member, info, memberAggregate);
		}

		// check parent
		XMLAMember parent = member.getParentElement();

		// Climbs until the first ancestor that is itself in a tuple. Example: for Month under
		// Quarter under Year, with only Month and Year in the tuples, Quarter is recorded and the
		// walk stops at Year.
		while (parent != null) {
			if (!cache.get(h).contains(parent)) {
				if (info == null) {
					memberAggregate.computeIfAbsent(parent, key -> new HashSet<>()).add(member);
				} else {
					addAcceptedMembers(parent, info, memberAggregate);
				}
			} else {
				break;
			}

			parent = parent.getParentElement();
		}

		// Visits descendants breadth-first, because ArrayDeque.poll takes from the head. A child
		// missing from info, or present in the tuples, is skipped along with its whole subtree,
		// since its children are never queued.
		Queue<XMLAMember> stack = new ArrayDeque<>(member.getChildren());

		while (!stack.isEmpty()) {

			XMLAMember child = stack.poll();

			if (info != null && !info.containsKey(child))
				continue;

			if (cache.get(h).contains(child))
				continue;

			if (info == null) {
				(memberAggregate.computeIfAbsent(child, key -> new HashSet<>())).add(child);
				stack.addAll(child.getChildren());
			} else {
				addAcceptedMembers(child, info, memberAggregate);
				stack.addAll(child.getChildren());
			}
		}
	}

	/**
	 * Groups each member of each tuple by its hierarchy. Duplicates collapse in each set, and an
	 * empty tuple set gives an empty map.
	 */
	public static Map<XMLAHierarchy, Set<XMLAMember>> createXmlaMemberCacheMap(XMLASet tuples) {
		Map<XMLAHierarchy, Set<XMLAMember>> memberCache = new HashMap<>();

		for (Tuple t : tuples)
			for (XMLAMember m : t.getMembers()) {
				XMLAHierarchy h = m.getHierarchy();
				Set<XMLAMember> members = memberCache.computeIfAbsent(h, key -> new HashSet<>());

				members.add(m);
			}

		return memberCache;
	}

	/**
	 * Declares the five standard member columns, each named after the hierarchy's unique name plus
	 * a bracketed property. It then adds one column per requested attribute, using the generated
	 * attribute name as the element tag.
	 */
	private static LNElement createHierarchyInfo(final XMLAHierarchy hierarchy, final Map<String, String> attributeNames) {
		final LNElement hierarchyInfo = new LNElement("HierarchyInfo", XMLAConstants.XMLA_DATASET_NAMESPACE);
		hierarchyInfo.setAttribute("name", hierarchy.getUniqueName());

		LNElement uName = new LNElement("UName", XMLAConstants.XMLA_DATASET_NAMESPACE);
		uName.setAttribute("name", hierarchy.getUniqueName() + ".[MEMBER_UNIQUE_NAME]");
		uName.setAttribute("type", "xsd:string");
		hierarchyInfo.addChild(uName);

		LNElement caption = new LNElement("Caption", XMLAConstants.XMLA_DATASET_NAMESPACE);
		caption.setAttribute("name", hierarchy.getUniqueName() + ".[MEMBER_CAPTION]");
		caption.setAttribute("type", "xsd:string");
		hierarchyInfo.addChild(caption);

		LNElement lName = new LNElement("LName", XMLAConstants.XMLA_DATASET_NAMESPACE);
		lName.setAttribute("name", hierarchy.getUniqueName() + ".[LEVEL_UNIQUE_NAME]");
		lName.setAttribute("type", "xsd:string");
		hierarchyInfo.addChild(lName);

		LNElement lNum = new LNElement("LNum", XMLAConstants.XMLA_DATASET_NAMESPACE);
		lNum.setAttribute("name", hierarchy.getUniqueName() + ".[LEVEL_NUMBER]");
		lNum.setAttribute("type", "xsd:int");
		hierarchyInfo.addChild(lNum);

		LNElement displayInfo = new LNElement("DisplayInfo", XMLAConstants.XMLA_DATASET_NAMESPACE);
		displayInfo.setAttribute("name", hierarchy.getUniqueName() + ".[DISPLAY_INFO]");
		displayInfo.setAttribute("type", "xsd:unsignedInt");
		hierarchyInfo.addChild(displayInfo);

		if (attributeNames != null) {
			for (final Map.Entry<String, String> entry : attributeNames.entrySet()) {
				String property = entry.getKey();

				// A qualified key that belongs to a different hierarchy is dropped. A bracketed
				// key without a dot, such as [Unit Price], is kept.
				if (property.startsWith("[") && property.contains(".")) {
					if (!property.startsWith(hierarchy.getUniqueName())) {
						// no support for attributes of other hierarchies
						continue;
					}
				}

				LNElement attribute = new LNElement(entry.getValue(), XMLAConstants.XMLA_DATASET_NAMESPACE);
				// Bare keys are qualified with this hierarchy: key Color on hierarchy [Product]
				// gives the name [Product].[Color] inside a Color element.
				attribute.setAttribute("name",
						(property.startsWith("[")) ? property : hierarchy.getUniqueName() + ".[" + property + "]");
				attribute.setAttribute("type", "xsd:string");

				hierarchyInfo.addChild(attribute);
			}
		}

		return hierarchyInfo;
	}

	/**
	 * parent must be non-null. DisplayInfo carries only the member's child count, and LNum carries
	 * the depth of its level.
	 */
	private static void writeMember(final LNElement parent, final XMLAMember member) {
		final LNElement memberElement = new LNElement("Member", XMLAConstants.XMLA_DATASET_NAMESPACE, true);
		memberElement.setAttribute("Hierarchy", member.getHierarchy().getUniqueName());
		parent.addChild(memberElement);

		final LNElement uname = new LNElement("UName", XMLAConstants.XMLA_DATASET_NAMESPACE);
		uname.setText(member.getUniqueName());
		memberElement.addChild(uname);

		final LNElement caption = new LNElement("Caption", XMLAConstants.XMLA_DATASET_NAMESPACE);
		caption.setText(member.getName());
		memberElement.addChild(caption);

		final LNElement lname = new LNElement("LName", XMLAConstants.XMLA_DATASET_NAMESPACE);
		lname.setText(member.getLevel().getUniqueName());
		memberElement.addChild(lname);

		final LNElement lnum = new LNElement("LNum", XMLAConstants.XMLA_DATASET_NAMESPACE);
		lnum.setText(XMLUtil.toString(member.getLevel().getDepth()));
		memberElement.addChild(lnum);

		final LNElement childInfo = new LNElement("DisplayInfo", XMLAConstants.XMLA_DATASET_NAMESPACE);
		childInfo.setText(XMLUtil.toString(member.getChildren().size()));
		memberElement.addChild(childInfo);

		memberElement.endWriting();
	}

	/**
	 * Merges info's set for m into the set already collected for m, creating that set on first
	 * use, rather than replacing it.
	 */
	private static void addAcceptedMembers(XMLAMember m, Map<XMLAMember, Set<XMLAMember>> info,
			Map<XMLAMember, Set<XMLAMember>> aggregateMap) {
		Set<XMLAMember> data = aggregateMap.computeIfAbsent(m, k -> new HashSet<>());

		data.addAll(info.get(m));
	}

	/**
	 * Maps each dimension property, reduced to its short form, to the element name used for it.
	 * The LinkedHashMap keeps request order, and two properties that reduce to the same short form
	 * share one entry, the later one's tag winning.
	 */
	private Map<String, String> buildAttributeNames(Collection<IdentifierNode> propertyList) {
		Map<String, String> attributeNameMap = new LinkedHashMap<String, String>();
		int attributeId = 0;
		for (final IdentifierNode property : propertyList) {

			// Example: [Product].[Color] becomes Color with tag Color. [Product].[Unit Price]
			// fails the first test because of the blank, becomes [Unit Price] from the last dot,
			// and gets a generated tag.
			String name = property.toString();
			// remove last [] bracket
			if (name.startsWith("[") && name.endsWith("]") //
					&& name.indexOf(' ', name.lastIndexOf('[')) == -1 //
					&& !name.contains("[Level_")) {
				// fully qualified name
				name = name.substring(name.lastIndexOf('[') + 1, name.length() - 1);
			}
			// go for the last part of the name...
			else if (name.indexOf('.') != -1 && !name.contains("[Level_")) {
				name = name.substring(name.lastIndexOf('.') + 1);
			}

			// names with blanks or level references get a generated attribute name
			String attributeName;
			// Generated tags are numbered only among generated names: properties Color, [A].[Unit
			// Price] and [A].[Level_02] give Color, attribute0 and attribute1.
			if (name.indexOf(' ') != -1 || name.contains("[Level_")) {
				attributeName = "attribute" + attributeId++;
			} else {
				attributeName = name;
			}
			final String finalName = attributeName;

			attributeNameMap.put(name, finalName);
		}

		return attributeNameMap;
	}
}
