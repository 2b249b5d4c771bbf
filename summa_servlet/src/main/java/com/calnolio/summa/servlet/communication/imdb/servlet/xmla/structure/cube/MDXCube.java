package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube;

import com.calnolio.base.collection.list.RList;
import com.calnolio.lisa.olap.xmla.XMLARequest;
import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultType;
import com.calnolio.lisa.web.xmla.mdx.node.SelectNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.SelectResultContainer;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.XMLASet;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAHierarchy;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAMeasureHierarchy;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAMember;

import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.modeling.cube.ElementTuple;
import ln.modeling.cube.Set;
import ln.xml.LNElement;

import org.jetbrains.annotations.Nullable;

/**
 * The interface for Multidimensional objects. They differ from classical SUMMA representations by being queryable by MDX-Excel.
 */
public interface MDXCube
{
	/**
	 * This nested enum is a separate type from the biintegration DimensionType that AggregateBlock
	 * uses.
	 */
	enum DimensionType
	{
		CORE_DIMENSION, ACTUAL
	}

	/**
	 * Returns the cube that holds all the cells of this cube
	 * 
	 * @return the cube that holds all the cells of this cube
	 */
	MDXCube getCoreCube();

	/**
	 * Returns the {@link SelectResultContainer} of this cube
	 * 
	 * @return the {@link SelectResultContainer} of this cube
	 */
	SelectResultContainer getCoreSelectResultContainer();

	/**
	 * Returns the ID of this cube.
	 * 
	 * @return the ID of this cube
	 */
	Text getID();

	/**
	 * Returns last time the Xmla cube schema was updated
	 * 
	 * @return last time the Xmla cube schema was updated
	 * @see XMLACube#getLastSchemaUpdate
	 */
	String getLastSchemaUpdate();

	/**
	 * Returns last time the Xmla cube data was updated
	 * 
	 * @return last time the Xmla cube data was updated
	 * @see XMLACube#getLastDataUpdate
	 */
	String getLastDataUpdate();

	/**
	 * Returns the result type of this cube.
	 * 
	 * @return the result type of this cube.
	 */
	MDXResultType getResultType();

	/**
	 * @param pos
	 * @return the {@link Data} for a given {@link ElementTuple}
	 */
	Data getValue(ElementTuple pos);

	/**
	 * Returns a list of data values for the given list of element tuples
	 * 
	 * @param pos
	 * @return a list of data values for the given list of element tuples. These will be in the same order as the tuples
	 */
	List<Data> getValues(List<? extends ElementTuple> pos);

	/**
	 * Returns the {@link XMLAHierarchy} with the given name, i.e. the given unique name.
	 * 
	 * @param hierarchyName
	 * @return the {@link XMLAHierarchy} with the corresponding name
	 * @throws LNXMLAException
	 *             if no hierarchy with the given name exists
	 */
	XMLAHierarchy getHierarchy(String hierarchyName) throws LNXMLAException;

	/**
	 * Returns all {@link XMLAHierarchy} of this cube
	 * 
	 * @return all {@link XMLAHierarchy} of this cube
	 */
	List<XMLAHierarchy> getHierarchies();

	/**
	 * Returns the {@link XMLAMeasureHierarchy} of this cube
	 * 
	 * @return the {@link XMLAMeasureHierarchy} of this cube
	 */
	XMLAMeasureHierarchy getMeasureHierarchy();

	/**
	 * Adds a new set to the cube. The set is defined by a name and a MDX representation and is locally available only in this cube.
	 * 
	 * @param name
	 *            the name of the set
	 * @param mdx
	 *            the MDX definition of the set
	 */
	void addSet(Name name, Text mdx);

	/**
	 * Removes a set from the cube. The set is defined by its name.
	 * 
	 * @param name
	 *            the name of the set
	 */
	boolean removeSet(Name name);

	/**
	 * @param name
	 *            the name to search for
	 * @return the set with the given name, if any
	 */
	@Nullable
	default Set getSet(Name name)
	{
		// Matches either the set name or a set ID equal to the name's text. Returns the first
		// match in getSets order, or null if none matches.
		return getSets().filter(set -> set.propName().get().equals(name) || set.propID().get().equals(Text.valueOf(name.stringValue())))
			.firstOrNull();
	}

	/**
	 * @return an {@link RList} containing all sets defined for this Cube
	 */
	RList<? extends Set> getSets();

	/**
	 * This method handles the response of a multidimensional select and fills the given containers with the result.
	 * 
	 * @param xmlaRequest
	 *            the xmla request
	 * @param selectNode
	 *            the parsed representation of the select
	 * @param selectResultContainer
	 *            the resulting data values
	 * @param rowset
	 *            the soap response element that is used to return the result
	 * 
	 * @throws LNXMLAException
	 */
	void handleMultidimensionalSelect(XMLARequest xmlaRequest, SelectNode selectNode, SelectResultContainer selectResultContainer, LNElement rowset)
		throws LNXMLAException;

	/**
	 * This method handles the response of a tabular select and fills the given containers with the result.
	 * 
	 * @param xmlaRequest
	 *            the xmla request
	 * @param selectNode
	 *            the parsed representation of the select
	 * @param selectResultContainer
	 *            the resulting data values
	 * @param rowset
	 *            the soap response element that is used to return the result
	 * 
	 * @throws LNXMLAException
	 */
	void handleTabularSelect(XMLARequest xmlaRequest, SelectNode selectNode, SelectResultContainer selectResultContainer, LNElement rowset)
		throws LNXMLAException;

	/**
	 * Cleans up any cached data that is only needed at export time
	 */
	void clearAfterExport();

	/**
	 * fill set of accepted members
	 * 
	 * @param xmlaSet
	 *            the set whose accepted members are collected
	 */
	void fillAcceptedMember(XMLASet xmlaSet, Map<XMLAHierarchy, Map<XMLAMember, java.util.Set<XMLAMember>>> hierarchyMemberMap);

	/**
	 * @return <code>true</code> if the current cube was created to fetch drill through information only
	 */
	boolean isNonVisual();
}
