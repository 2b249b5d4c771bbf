/*
 * A spread that books the whole remaining amount at once. It returns a one-element array holding
 * that amount and ignores the dates and the fiscal year end. It has no fields, so every non-NIL
 * instance is equal. The type encodes it as the fixed string "instance" and decodes any string to
 * the shared INSTANCE.
 */
package com.calnolio.summa.shared.container.automaticbooking.spread;

import com.calnolio.lisa.time.Month;

import java.util.List;

import ln.base_data.AbstractData;
import ln.base_data.Data;
import ln.base_data.DataType;
import ln.base_data.i18n.UIName;
import ln.base_data.time.point.Date;

import org.jetbrains.annotations.NotNull;

/**
 * A {@link Spread} implementing the instant depreciation.
 *
 */
public class InstantSpread extends AbstractSpread<InstantSpread> {
	public static final InstantSpread NIL = new InstantSpread(NIL_INSTANCE);
	public static final InstantSpread INSTANCE = new InstantSpread();
	/**
	 * Declared after NIL because static fields initialise in order, so the type constructor
	 * receives a non-null NIL.
	 */
	public static final DataType<InstantSpread> TYPE = new InstantSpreadType();

	private InstantSpread(AbstractData.ValueType valueType) {
		super(valueType);
	}

	private InstantSpread() {
	}

	@NotNull
	@Override
	public UIName getName() {
		return UIName.DE("Sofort-Abschreibung");
	}

	@Override
	public String getSpreadPropertiesPanelJavaClassName() {
		// No panel class name; the spread has no configurable fields.
		return null;
	}

	@Override
	public void validate(List<Data> constraintMessages) {
	}

	@Override
	public long[] calculateDepreciationArray(@NotNull Date startDate, long remainingAmount, int mainJournalFiscalYearEnd, Month endDate) {
		long[] result = new long[1];
		// A single slot regardless of start date or end date.
		result[0] = remainingAmount;
		return result;
	}

	@Override
	public DataType<InstantSpread> getDataType() {
		return TYPE;
	}

	@Override
	protected boolean equalsNotNIL(InstantSpread that) {
		return true;
	}

	@Override
	protected int hashCodeNotNIL() {
		return 31;
	}

	private static final class InstantSpreadType extends AbstractSpreadType<InstantSpread> {

		private InstantSpreadType() {
			super(1032, NIL);
		}

		@Override
		public UIName getUIName() {
			return UIName.DE("Sofort-Abschreibung");
		}

		@Override
		protected String encodeNotNIL(InstantSpread instantSpread) {
			return "instance";
		}

		@Override
		protected InstantSpread decodeNotNIL(String data) {
			// Ignores the encoded string.
			return INSTANCE;
		}
	}
}
