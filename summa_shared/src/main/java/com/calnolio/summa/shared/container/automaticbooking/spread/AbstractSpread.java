/*
 * Base class for spread data values. It uses a spread's display name as both its data conversion
 * and its formatted text, so a subclass supplies only getName and its own value logic. The nested
 * type base gives every spread data type the parameter category NONE.
 */
package com.calnolio.summa.shared.container.automaticbooking.spread;

import ln.base_data.AbstractData;
import ln.base_data.AbstractDataType;
import ln.base_data.AbstractUnsortableData;
import ln.base_data.Data;
import ln.base_data.ParameterCategory;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

abstract class AbstractSpread<T extends AbstractSpread<T>> extends AbstractUnsortableData<T> implements Spread<T> {

	AbstractSpread(AbstractData.ValueType valueType) {
		super(valueType);
	}

	AbstractSpread() {
		super();
	}

	@NotNull
	@Override
	public Data toData(@NotNull DataFormatContext context) {
		return (Data) getName();
	}

	@NotNull
	@Override
	public Data toData() {
		return (Data) getName();
	}

	@Override
	protected Text formatNotNIL(DataFormatContext context) {
		return getName().format(context);
	}

	static abstract class AbstractSpreadType<T extends AbstractSpread<T>> extends AbstractDataType<T> {
		AbstractSpreadType(int id, T nil) {
			super(id, nil, ParameterCategory.NONE);
		}
	}
}
