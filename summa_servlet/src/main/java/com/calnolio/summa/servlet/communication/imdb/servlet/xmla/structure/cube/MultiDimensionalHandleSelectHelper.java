/*
 * Writes a multidimensional select result. Each cell becomes a child of the container's cell-data
 * element. The output step writes the axis structure for the delegate cube, and cleanup closes the
 * cell-data element before the base cleanup runs.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube;

import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.SelectResultContainer;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.XMLASet;

import java.util.List;
import java.util.Set;

import ln.xml.LNElement;

/**
 * Internal helper class for {@link XMLACube#handleMultidimensionalSelect} which bundles common code.
 * 
 */
public class MultiDimensionalHandleSelectHelper extends HandleSelectHelper
{
	MultiDimensionalHandleSelectHelper(MDXCube delegateCube)
	{
		super(delegateCube);
	}

	@Override
	protected void writeCellData(SelectResultContainer container, List<XMLASet> orderedAxesSets, CellData cell)
	{
		final LNElement cellDataElement = container.getCellDataElement();

		Set cellProperties = container.getCellProperties();

		// A numeric cell is skipped only when it is nil and no cell properties were requested. For
		// example, a nil value with properties still gets an element, while a nil value with none
		// writes nothing.
		if (cell.isNumeric())
		{
			if (!cell.isNil() || !cellProperties.isEmpty())
			{
				LNElement cellElement = createCellElementWithProperties(cell, cell.getIndex(), cellProperties);
				cellDataElement.addChild(cellElement);
			}
		}
		else
		{
			// Non-numeric cells always get an element, written without cell properties.
			LNElement cellElement = createCellElement(cell, cell.getIndex());
			cellDataElement.addChild(cellElement);
		}
	}

	@Override
	protected void createOutput(SelectResultContainer container, boolean inputIsEmpty, List<XMLASet> orderedAxesSets, LNElement rowset)
	{
		container.writeXMLAStructure(delegateCube);
	}

	@Override
	protected void cleanUp(SelectResultContainer container)
	{
		// Writing of the cell-data element is ended first, then the base cleanup runs.
		container.getCellDataElement().endWriting();
		super.cleanUp(container);
	}
}
