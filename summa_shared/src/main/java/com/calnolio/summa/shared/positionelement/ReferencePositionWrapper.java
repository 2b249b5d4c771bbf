/*
 * Shows a reference position in a tree under the identity of the value holder it points at. The
 * wrapped ReferencePositionTreeDataNode supplies the container with individual settings, and the
 * identifiable view supplies the defaults. Name, row format and symbol each look up the setting
 * stored under the view's object ID and use an individual override when one is flagged, otherwise
 * the view's own value. Ordering follows the views alone, while equals and hashCode use both
 * fields, and replace changes both in place.
 */
package com.calnolio.summa.shared.positionelement;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.util.RowFormatUtil;
import com.calnolio.sarah.shared.datamodel.AbstractCuttableNode;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.container.referencePosition.ReferencePositionContainer;
import com.calnolio.summa.shared.datamodel.IdentifiableViewDimNode;

import java.util.function.Supplier;

import ln.base_data.Data;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;
import ln.base_locale.BaseLocaleManager;

import org.jetbrains.annotations.NotNull;

public class ReferencePositionWrapper extends AbstractCuttableNode implements IdentifiableViewDimNode {

	private ReferencePositionTreeDataNode wrappedPosition;
	private IdentifiableView identifiableView;

	public ReferencePositionWrapper(ReferencePositionTreeDataNode wrappedPosition, IdentifiableView identifiableView) {
		this.wrappedPosition = wrappedPosition;
		this.identifiableView = identifiableView;
	}

	public ReferencePositionTreeDataNode getWrappedPosition() {
		return wrappedPosition;
	}

	@Override
	public IdentifiableView getIdentifiableView() {
		return identifiableView;
	}

	@Override
	public SummaKeys.Constants.Dimension getDimension() {
		return SummaKeys.Constants.Dimension.ValueHolders;
	}

	@Override
	public int compareTo(Object o) {
		// The argument must be an IdentifiableViewDimNode, otherwise the cast throws. Only the
		// views are compared, so the wrapped position plays no part in ordering.
		return getIdentifiableView().compareTo(((IdentifiableViewDimNode) o).getIdentifiableView());
	}

	@Override
	public String toString() {
		// Passes toData as a supplier, so the display string is built from the same name that
		// toData resolves.
		return DisplayDataFormatContextManager.toDisplayString((Supplier<Data>) this::toData);
	}

	@NotNull
	public Data toData() {
		return toData(BaseLocaleManager.getDataFormatContext());
	}

	@NotNull
	public Data toData(@NotNull DataFormatContext dataFormatContext) {
		ReferencePositionContainer.IndividualSetting individualSetting = findIndividualSetting();
		if (individualSetting != null && individualSetting.isIndividualName()) {
			return (Data) individualSetting.getName();
		} else {
			return getIdentifiableView().toData(dataFormatContext);
		}
	}

	/**
	 * An individual color takes priority over an individual format: when a setting has both flags,
	 * the color's row format is used.
	 */
	public int getRowFormatID() {
		ReferencePositionContainer.IndividualSetting individualSetting = findIndividualSetting();
		if (individualSetting != null && individualSetting.isIndividualColor()) {
			return RowFormatUtil.getRowFormatID(individualSetting.getColor());
		} else if (individualSetting != null && individualSetting.isIndividualFormat()) {
			return individualSetting.getRowFormatID();
		} else {
			return getIdentifiableView().getRowFormatID();
		}
	}

	protected Symbol doGetSymbol() {
		ReferencePositionContainer.IndividualSetting individualSetting = findIndividualSetting();
		Symbol symbol;
		if (individualSetting != null && individualSetting.isIndividualIcon()) {
			symbol = Symbol.valueOf(individualSetting.getIconID());
			// An icon ID that gives a NIL symbol falls back to EMPTY_16, so the cascade still has
			// a base symbol.
			if (symbol.isNIL()) {
				symbol = Symbol.EMPTY_16;
			}
		} else {
			symbol = getIdentifiableView().getSymbol();
		}
		// REFERENCE_16 is always cascaded with the chosen base symbol, so reference rows carry it
		// whichever base is used.
		return Symbol.createCascadingSymbol(new Symbol[]{symbol, Symbol.REFERENCE_16});
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		ReferencePositionWrapper that = (ReferencePositionWrapper) o;

		if (identifiableView != null ? !identifiableView.equals(that.identifiableView) : that.identifiableView != null) {
			return false;
		}
		if (wrappedPosition != null ? !wrappedPosition.equals(that.wrappedPosition) : that.wrappedPosition != null) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		int result = wrappedPosition != null ? wrappedPosition.hashCode() : 0;
		result = 31 * result + (identifiableView != null ? identifiableView.hashCode() : 0);
		return result;
	}

	/**
	 * Changes both fields that equals and hashCode use, so a wrapper held in a hash-based
	 * collection must be removed before replacing and added back afterwards.
	 */
	public void replace(ReferencePositionTreeDataNode wrappedPosition, TreeDataNode newIdentifiableView) {
		this.wrappedPosition = wrappedPosition;
		identifiableView = newIdentifiableView;
	}

	@Override
	public ReferencePositionWrapper strip() {
		// The wrapped position is shared as it is; only the view is stripped.
		return new ReferencePositionWrapper(wrappedPosition, identifiableView != null ? identifiableView.strip() : null);
	}

	private ReferencePositionContainer.IndividualSetting findIndividualSetting() {
		// Needs both fields set. A null result means there are no individual overrides, and every
		// caller checks for it.
		return wrappedPosition.getContainer().getIndividualSetting(identifiableView.getObjectID());
	}
}
