/*
 * A spread that depreciates nothing. calculateDepreciationArray returns null instead of an array,
 * so callers must handle null. Like the other field-less spreads, every non-NIL instance is equal,
 * the type encodes it as "instance", and decoding any string yields the shared INSTANCE.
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
 * A {@link Spread} implementing the no depreciation.
 *
 */
public class NoSpread extends AbstractSpread<NoSpread> {
	public static final NoSpread NIL = new NoSpread(NIL_INSTANCE);
	public static final NoSpread INSTANCE = new NoSpread();
	/**
	 * Must follow NIL in declaration order so the type constructor receives the
	 * already-initialised NIL.
	 */
	public static final DataType<NoSpread> TYPE = new NoSpreadType();

	private NoSpread(AbstractData.ValueType valueType) {
		super(valueType);
	}

	private NoSpread() {
	}

	@NotNull
	@Override
	public UIName getName() {
		return UIName.DE("Keine Abschreibung");
	}

	@Override
	public String getSpreadPropertiesPanelJavaClassName() {
		return null;
	}

	@Override
	public void validate(List<Data> constraintMessages) {
	}

	@Override
	public long[] calculateDepreciationArray(@NotNull Date startDate, long remainingAmount, int mainJournalFiscalYearEnd, Month endDate) {
		// Null, not an empty array.
		return null;
	}

	@Override
	public DataType<NoSpread> getDataType() {
		return TYPE;
	}

	@Override
	protected boolean equalsNotNIL(NoSpread that) {
		return true;
	}

	@Override
	protected int hashCodeNotNIL() {
		// A constant hash is consistent with equalsNotNIL, which always returns true.
		return 13;
	}

	private static final class NoSpreadType extends AbstractSpreadType<NoSpread> {

		private NoSpreadType() {
			super(1031, NIL);
		}

		@Override
		public UIName getUIName() {
			return UIName.DE("Keine Abschreibung");
		}

		@Override
		protected String encodeNotNIL(NoSpread noSpread) {
			return "instance";
		}

		@Override
		protected NoSpread decodeNotNIL(String data) {
			return INSTANCE;
		}
	}
}
