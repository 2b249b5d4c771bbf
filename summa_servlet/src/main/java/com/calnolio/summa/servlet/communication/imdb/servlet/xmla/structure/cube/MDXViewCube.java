/*
 * Wraps a core cube and passes nearly every schema, set, hierarchy and value call straight to it,
 * while holding its own select result container and non-visual flag. Select handling is not passed
 * on: each select call builds a new helper around this view instead of the core. So the view's own
 * answers for getCoreSelectResultContainer and isNonVisual are the ones the helper sees, and
 * accepted members are filled from this view's container. getCoreCube returns the wrapped cube, so
 * callers can reach the shared cube behind any view.
 */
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

/**
 * This class (duck-) adapts the core cube to fit in the current visual marked select stmt.
 * 
 */
public class MDXViewCube implements MDXCube
{
	/**
	 * Given by the caller and kept for the view's life. getCoreSelectResultContainer returns it
	 * and fillAcceptedMember fills from it, so these two results come from the view, not from the
	 * core cube.
	 */
	private final SelectResultContainer container;
	private final MDXCube core;
	/**
	 * Only read by isNonVisual; the core cube's own flag is never consulted.
	 */
	private final boolean nonVisual;

	public MDXViewCube(SelectResultContainer container, MDXCube core, boolean nonVisual)
	{
		this.container = container;
		this.core = core;
		this.nonVisual = nonVisual;
	}

	@Override
	public void addSet(Name name, Text mdx)
	{
		core.addSet(name, mdx);
	}

	@Override
	public XMLAMeasureHierarchy getMeasureHierarchy()
	{
		return core.getMeasureHierarchy();
	}

	@Override
	public boolean removeSet(Name name)
	{
		return core.removeSet(name);
	}

	@Override
	public RList<? extends Set> getSets()
	{
		return core.getSets();
	}

	@Override
	public MDXCube getCoreCube()
	{
		return core;
	}

	/**
	 * Returns the container handed to this view's constructor, not a container fetched from core.
	 */
	@Override
	public SelectResultContainer getCoreSelectResultContainer()
	{
		return container;
	}

	/**
	 * Answers from this view's flag, so a non-visual view and a visual view can share one core
	 * cube.
	 */
	@Override
	public boolean isNonVisual()
	{
		return nonVisual;
	}

	@Override
	public Text getID()
	{
		return core.getID();
	}

	@Override
	public String getLastSchemaUpdate()
	{
		return core.getLastSchemaUpdate();
	}

	@Override
	public String getLastDataUpdate()
	{
		return core.getLastDataUpdate();
	}

	@Override
	public MDXResultType getResultType()
	{
		return core.getResultType();
	}

	@Override
	public Data getValue(ElementTuple pos)
	{
		return core.getValue(pos);
	}

	@Override
	public List<Data> getValues(List<? extends ElementTuple> pos)
	{
		return core.getValues(pos);
	}

	@Override
	public XMLAHierarchy getHierarchy(String hierarchyName) throws LNXMLAException
	{
		return core.getHierarchy(hierarchyName);
	}

	@Override
	public List<XMLAHierarchy> getHierarchies()
	{
		return core.getHierarchies();
	}

	@Override
	public void handleMultidimensionalSelect(XMLARequest xmlaRequest, SelectNode selectNode, SelectResultContainer selectResultContainer, LNElement rowset)
		throws LNXMLAException
	{
		// A new helper is made on each call and given this view, not core. Any call the helper
		// makes on its cube for the container or the non-visual flag is answered by this view,
		// while schema and value calls still reach core through the forwarding methods.
		HandleSelectHelper helper = new MultiDimensionalHandleSelectHelper(this);
		helper.handleSelect(xmlaRequest, selectNode, selectResultContainer, rowset);
	}

	@Override
	public void handleTabularSelect(XMLARequest xmlaRequest, SelectNode selectNode, SelectResultContainer selectResultContainer, LNElement rowset)
		throws LNXMLAException
	{
		HandleSelectHelper helper = new TabularHandleSelectHelper(this);
		helper.handleSelect(xmlaRequest, selectNode, selectResultContainer, rowset);
	}

	@Override
	public void clearAfterExport()
	{
		core.clearAfterExport();
	}

	@Override
	public void fillAcceptedMember(XMLASet xmlaSet, Map<XMLAHierarchy, Map<XMLAMember, java.util.Set<XMLAMember>>> hierarchyMemberMap)
	{
		// Accepted members are taken from this view's container rather than from core, which keeps
		// them tied to the current select.
		container.fillAcceptedTupleMember(xmlaSet, hierarchyMemberMap);
	}
}
