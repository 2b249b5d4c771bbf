package com.calnolio.summa.database.model.biintegration.caching.structure;

import com.calnolio.summa.database.model.biintegration.financialcubes.FinancialViewCube;

import ln.base_binding.object.ObjectProperty;
import ln.base_binding.object.SimpleObjectProperty;
import ln.base_data.Data;
import ln.base_data.DataType;
import ln.base_data.num.Decimal2;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.modeling.cube.Measure;

import org.jetbrains.annotations.NotNull;

/**
 * A measure of an OLAP cube: either the stored amounts of a financial view cube (no formula), or
 * a measure a session defines by a formula over other measures.
 */
public class LNOLAPMeasure implements Measure {

	/** The name and ID of the stored amounts measure. */
	static final String VALUE_MEASURE_NAME = "Value";

	private final ObjectProperty<Name> name;
	private final ObjectProperty<Text> id;
	private final ObjectProperty<Text> formula;
	private final DataType<?> dataType;

	/** The stored amounts of the cube; amounts are kept in hundredths. */
	LNOLAPMeasure(@NotNull FinancialViewCube cube) {
		this(Name.valueOf(VALUE_MEASURE_NAME), Text.valueOf(VALUE_MEASURE_NAME), Decimal2.TYPE, Text.NIL);
	}

	LNOLAPMeasure(@NotNull Name name, @NotNull Text id, @NotNull DataType<?> dataType, @NotNull Text formula) {
		this.name = new SimpleObjectProperty<>(name);
		this.id = new SimpleObjectProperty<>(id);
		this.formula = new SimpleObjectProperty<>(formula);
		this.dataType = dataType;
	}

	/**
	 * The cell value of a stored amount (in hundredths). The OIDs of display currency, account and
	 * consolidatable name the cell the amount belongs to.
	 */
	@NotNull
	static Data createValue(long value, long displayCurrencyOID, long accountOID, long consolidatableOID) {
		return Decimal2.valueOf(value);
	}

	@Override
	public ObjectProperty<Name> propName() {
		return name;
	}

	@Override
	public ObjectProperty<Text> propID() {
		return id;
	}

	@Override
	public ObjectProperty<Text> propFormula() {
		return formula;
	}

	@Override
	public DataType<?> getDataType() {
		return dataType;
	}

	@Override
	public String toString() {
		return id.get().stringValue();
	}
}
