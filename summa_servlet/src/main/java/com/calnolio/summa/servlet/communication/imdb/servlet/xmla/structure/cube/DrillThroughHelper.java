package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube;

import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.SelectResultContainer;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.XMLASet;

import java.util.List;

import ln.xml.LNElement;

/**
 * In contrast to the other two helpers, this one does not fill any output. Furthermore, it also does not use the visible tuples - rather, it collects only
 * hidden ones. For this to work it has to be called from a non-visual cube with the hidden sets that should be drilled through. It is also possible to
 * manually add an externally fetched tuple to the (hidden) set this cube has been created from.
 * 
 */
public class DrillThroughHelper extends HandleSelectHelper
{
	/**
	 * Reuses the base select handling, but both output hooks below are empty. Only the collection
	 * the base performs remains.
	 */
	DrillThroughHelper(XMLACube delegateCube)
	{
		super(delegateCube);
	}

	/**
	 * No cell element is written. The visible tuples are still collected in the container.
	 */
	@Override
	protected void writeCellData(SelectResultContainer container, List<XMLASet> orderedAxesSets, CellData cell)
	{
		// hint: do nothing here to prevent the creation of an output
		// we actually don't want the output, what we really want is to get the visible
		// tuples of THIS mx cube collected in the corresponding container...
	}

	/**
	 * No rowset or axis structure is written for a drill-through.
	 */
	@Override
	protected void createOutput(SelectResultContainer container, boolean inputIsEmpty, List<XMLASet> orderedAxesSets, LNElement rowset)
	{
		// hint: do nothing here to prevent the creation of an output
		// only collect the visible tuples
	}
}
