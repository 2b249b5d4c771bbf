package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube;

import com.calnolio.lisa.olap.xmla.XMLAConstants;
import com.calnolio.lisa.olap.xmla.XMLARequest;
import com.calnolio.lisa.web.soap.SOAPConstants;
import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.node.SelectNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MDXInterpreter;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MeasureNumberValue;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.MeasureStringValue;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.SelectResultContainer;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.Tuple;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.WithMember;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.XMLASet;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.functions.MDXFunctionUtil;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAMember;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.num.Float64;
import ln.base_data.num.NumericData;
import ln.base_data.text.VarChar;
import ln.modeling.cube.ElementTuple;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Computes the cells of a select result and hands them to the output of a subclass. The cells are
 * visited in ordinal order, axis 0 varying fastest; the value of a cell is read from the cube at
 * the members of its tuples on top of the current and slicer members, or computed from the
 * formula of a calculated member in it.
 */
public abstract class HandleSelectHelper {

	protected final MDXCube delegateCube;
	/** Writes numbers in the invariant XML form: '.' as decimal separator, no grouping. */
	protected final NumberFormat numberFormat = new DecimalFormat("0.###############", DecimalFormatSymbols.getInstance(Locale.ROOT));

	protected HandleSelectHelper(@NotNull MDXCube delegateCube) {
		this.delegateCube = delegateCube;
	}

	/**
	 * Writes one cell.
	 */
	protected abstract void writeCellData(SelectResultContainer container, List<XMLASet> orderedAxesSets, CellData cell);

	/**
	 * Writes what comes before the cells (schema, axes); the input is empty if an axis has no tuple.
	 */
	protected abstract void createOutput(SelectResultContainer container, boolean inputIsEmpty, List<XMLASet> orderedAxesSets,
			LNElement rowset);

	/**
	 * Finishes the output after the last cell.
	 */
	protected void cleanUp(SelectResultContainer container) {
		delegateCube.clearAfterExport();
	}

	public final void handleSelect(XMLARequest xmlaRequest, SelectNode selectNode, SelectResultContainer container, LNElement rowset)
			throws LNXMLAException {
		container.setRootElement(rowset);
		List<XMLASet> axes = container.getAxisTuples();
		boolean inputIsEmpty = false;
		for (XMLASet axis : axes) {
			inputIsEmpty |= axis.isEmpty();
		}
		createOutput(container, inputIsEmpty, axes, rowset);
		if (!inputIsEmpty) {
			writeCells(container, axes);
		}
		cleanUp(container);
	}

	private void writeCells(SelectResultContainer container, List<XMLASet> axes) throws LNXMLAException {
		MDXInterpreter interpreter = container.getInterpreter();
		int dimensions = axes.size();
		int[] coordinates = new int[dimensions];
		int rowSize = dimensions == 0 ? 1 : axes.get(0).size();
		int index = 0;
		boolean done = false;
		while (!done) {
			// one row of cells (all tuples of axis 0) at a time
			List<Tuple> cellTuples = new ArrayList<>(rowSize);
			List<int[]> cellCoordinates = new ArrayList<>(rowSize);
			for (int i = 0; i < rowSize; i++) {
				if (dimensions > 0) {
					coordinates[0] = i;
				}
				Tuple cell = new Tuple(0);
				for (int d = 0; d < dimensions; d++) {
					cell.addTuple(axes.get(d).get(coordinates[d]));
				}
				cellTuples.add(cell);
				cellCoordinates.add(coordinates.clone());
			}
			List<Data> values = values(interpreter, cellTuples);
			for (int i = 0; i < rowSize; i++) {
				writeCellData(container, axes, new CellData(values.get(i), index++, cellCoordinates.get(i)));
			}
			done = true;
			for (int d = 1; d < dimensions; d++) {
				if (++coordinates[d] < axes.get(d).size()) {
					done = false;
					break;
				}
				coordinates[d] = 0;
			}
		}
	}

	private List<Data> values(MDXInterpreter interpreter, List<Tuple> cells) throws LNXMLAException {
		List<ElementTuple> positions = new ArrayList<>(cells.size());
		List<Integer> cubeCells = new ArrayList<>(cells.size());
		Data[] result = new Data[cells.size()];
		for (int i = 0; i < cells.size(); i++) {
			WithMember calculated = calculatedMember(cells.get(i));
			if (calculated != null) {
				result[i] = toData(interpreter.evaluateWithMember(calculated, cells.get(i), delegateCube));
			} else {
				ElementTuple position = MDXFunctionUtil.getElementTuple(interpreter, delegateCube, true);
				cells.get(i).fillElementTuple(position);
				positions.add(position);
				cubeCells.add(i);
			}
		}
		for (int i = 0; i < positions.size(); i++) {
			// the cube answers a call for one organisation element at a time (one that has no values in the
			// display currency ends the call); without values for the position (e.g. no organisation element)
			// it answers none, and the cell stays empty
			List<Data> cubeValues = delegateCube.getValues(List.of(positions.get(i)));
			result[cubeCells.get(i)] = cubeValues.isEmpty() ? null : cubeValues.get(0);
		}
		List<Data> values = new ArrayList<>(result.length);
		for (Data data : result) {
			values.add(data == null ? Float64.NIL : data);
		}
		return values;
	}

	@Nullable
	private static WithMember calculatedMember(Tuple tuple) {
		for (XMLAMember member : tuple.getMembers()) {
			if (member instanceof WithMember) {
				return (WithMember) member;
			}
		}
		return null;
	}

	private static Data toData(MDXResultCapable value) {
		if (value instanceof MeasureNumberValue) {
			NumericData number = ((MeasureNumberValue) value).getValue();
			return number == null ? Float64.NIL : number;
		}
		if (value instanceof MeasureStringValue) {
			return VarChar.valueOf(((MeasureStringValue) value).getValue());
		}
		return VarChar.valueOf(value.toString());
	}

	// ---- cell elements of the multidimensional format

	protected LNElement createCellElement(CellData cell, int index) {
		LNElement element = new LNElement("Cell", XMLAConstants.XMLA_DATASET_NAMESPACE);
		element.setAttribute("CellOrdinal", Integer.toString(index));
		element.addChild(valueElement(cell));
		return element;
	}

	/**
	 * The cell with the properties asked for (VALUE, FORMATTED_VALUE, FORMAT_STRING, FORE_COLOR,
	 * BACK_COLOR); without any, with value and formatted value.
	 */
	protected LNElement createCellElementWithProperties(CellData cell, int index, Set<?> properties) {
		LNElement element = new LNElement("Cell", XMLAConstants.XMLA_DATASET_NAMESPACE);
		element.setAttribute("CellOrdinal", Integer.toString(index));
		boolean all = properties.isEmpty();
		if (all || properties.contains("VALUE")) {
			element.addChild(valueElement(cell));
		}
		if (all || properties.contains("FORMATTED_VALUE")) {
			element.addChild(new LNElement("FmtValue", XMLAConstants.XMLA_DATASET_NAMESPACE).setText(formattedValue(cell)));
		}
		if (properties.contains("FORMAT_STRING")) {
			element.addChild(new LNElement("FormatString", XMLAConstants.XMLA_DATASET_NAMESPACE).setText(""));
		}
		if (properties.contains("BACK_COLOR")) {
			element.addChild(new LNElement("BackColor", XMLAConstants.XMLA_DATASET_NAMESPACE).setText(Integer.toString(cell.getColor())));
		}
		if (properties.contains("FORE_COLOR")) {
			element.addChild(new LNElement("ForeColor", XMLAConstants.XMLA_DATASET_NAMESPACE).setText("0"));
		}
		return element;
	}

	private LNElement valueElement(CellData cell) {
		LNElement value = new LNElement("Value", XMLAConstants.XMLA_DATASET_NAMESPACE);
		if (cell.isNil()) {
			value.setAttribute("nil", "true", SOAPConstants.SoapEnvelopeAdditionalNamespace1);
		} else if (cell.isNumeric()) {
			value.setAttribute("type", "xsd:double", SOAPConstants.SoapEnvelopeAdditionalNamespace1);
			value.setText(numberFormat.format(((NumericData) cell.getData()).doubleValue()));
		} else {
			value.setAttribute("type", "xsd:string", SOAPConstants.SoapEnvelopeAdditionalNamespace1);
			value.setText(cell.toDisplayString());
		}
		return value;
	}

	private static String formattedValue(CellData cell) {
		return cell.isNil() ? "" : DisplayDataFormatContextManager.toDisplayString(cell.getData());
	}

	// ---- numbers

	/**
	 * The sum of a value and a running sum (null before the first value); NIL and non-numeric
	 * values don't count.
	 */
	@Nullable
	public static Data add(@Nullable Data value, @Nullable Data sum) {
		if (!(value instanceof NumericData) || value.isNIL()) {
			return sum;
		}
		if (!(sum instanceof NumericData) || sum.isNIL()) {
			return value;
		}
		return Float64.valueOf(((NumericData<?>) value).doubleValue() + ((NumericData<?>) sum).doubleValue());
	}
}
