/*
 * A financial year of the model that starts in a given calendar month. It stores only that month,
 * as one persistent field after the DefaultIdentifiable fields, and derives the DeviantYear, a
 * German description of the months it spans, and its periodicities from it. It serves the detail
 * panel (name and description) and the search under the period model. Killing it first removes it
 * from the period model.
 */
package com.calnolio.sarah.database.model.time;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.search.SearchElement;
import com.calnolio.identifiable.server.model.PanelDataCapable;
import com.calnolio.identifiable.server.model.PanelDataProvider;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.lisa.time.DeviantYear;
import com.calnolio.lisa.time.Periodicity;
import com.calnolio.sarah.database.model.ModelRoot;

import ln.base_data.i18n.UIText;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.NotNull;
import java.time.format.TextStyle;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A financial year of the model that starts in a given month of the calendar year, with its name
 * (the mnemonic shown with its periods).
 */
public class PersistentDeviantYearConfig extends DefaultIdentifiable implements PanelDataProvider, PanelDataCapable, SearchElement {

	/**
	 * Filled only by _ln_setFieldValue. Reads go through the change manager in the current
	 * transaction.
	 */
	private Integer firstMonthOfCalendarYear;

	/**
	 * @param firstMonthOfCalendarYear 1 (January) to 12
	 */
	public PersistentDeviantYearConfig(@NotNull NameData name, int firstMonthOfCalendarYear) {
		super();
		// The returned year is not used here.
		DeviantYear.getDeviantYear(firstMonthOfCalendarYear);
		setNameWithoutFiring(name);
		Transaction txn = Transaction.current();
		// The month is stored at the first index after the superclass fields, the same index
		// getFirstMonthOfCalendarYear reads.
		_ln_getChangeManager(txn).setFieldValue(this, super._ln_getFieldCount(), firstMonthOfCalendarYear, txn);
	}

	public PersistentDeviantYearConfig(LogConstructorElement element) {
		super(element);
	}

	public PersistentDeviantYearConfig(InstanceConstructorElement element) {
		super(element);
	}

	/** 1 (January) to 12. */
	public int getFirstMonthOfCalendarYear() {
		Transaction txn = Transaction.current();
		// Unboxes the stored Integer.
		return (Integer) _ln_getChangeManager(txn).getFieldValue(this, super._ln_getFieldCount(), txn);
	}

	@NotNull
	public DeviantYear getDeviantYear() {
		return DeviantYear.getDeviantYear(getFirstMonthOfCalendarYear());
	}

	/** The short name of the year: its name. */
	@NotNull
	public String getMnemonic() {
		return getNameAsString();
	}

	/** The months the year spans, e.g. "April - März". */
	@NotNull
	public String getDescription() {
		java.time.Month first = java.time.Month.of(getFirstMonthOfCalendarYear());
		// The end month is the one before the start month, and Month.minus wraps around. For
		// example, 4 gives "April - März", and 1 gives "Januar - Dezember".
		return first.getDisplayName(TextStyle.FULL, Locale.GERMAN) + " - " + first.minus(1).getDisplayName(TextStyle.FULL, Locale.GERMAN);
	}

	/** Searched in the model's period model. */
	@Override
	public SearchElement getParent() {
		// Looked up from the current model root each time rather than stored.
		return ModelRoot.current().getPeriodModel();
	}

	@NotNull
	public Periodicity[] getActivatedPeriodicities() {
		return PersistentPeriodModel.activatedPeriodicitiesOf(getDeviantYear());
	}

	/** What its detail panel shows: the name and the months the year spans. */
	@Override
	public Map<String, Object> getPanelData() {
		// The type label inserts the description for %1, for example "Wirtschaftsjahr April -
		// März".
		return Map.of("oid", getObjectID(), "name", getNameData(),
				"key_type", UIText.textDE("Wirtschaftsjahr %1").param("%1", getDescription()).build());
	}

	/** Takes the name its detail panel edited. */
	@Override
	public void setPanelData(Map<String, Object> panelData) {
		// Panel data without a NameData under "name" leaves the name unchanged.
		if (panelData.get("name") instanceof NameData) {
			setName((NameData<?>) panelData.get("name"));
		}
	}

	/** A deleted year leaves the period model. */
	@Override
	protected void doKill(Set<OptionalStructureChangeHint> hints) {
		// Taken out of the period model before the kill itself, so it no longer appears among the
		// deviant years.
		com.calnolio.sarah.database.model.ModelRoot.current().getPeriodModel().removeDeviantYear(this);
		super.doKill(hints);
	}

	@Override
	public int _ln_getFieldCount() {
		// One own field after those of DefaultIdentifiable.
		return super._ln_getFieldCount() + 1;
	}

	@Override
	public Object _ln_getFieldValue(int index) {
		if (index < super._ln_getFieldCount()) {
			return super._ln_getFieldValue(index);
		}
		// The single own field sits exactly at the superclass field count, and any higher index
		// throws.
		if (index == super._ln_getFieldCount()) {
			return firstMonthOfCalendarYear;
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@Override
	public void _ln_setFieldValue(int index, Object value) {
		if (index < super._ln_getFieldCount()) {
			super._ln_setFieldValue(index, value);
		} else if (index == super._ln_getFieldCount()) {
			firstMonthOfCalendarYear = (Integer) value;
		} else {
			throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public String _ln_getFieldName(int index) {
		if (index < super._ln_getFieldCount()) {
			return super._ln_getFieldName(index);
		}
		if (index == super._ln_getFieldCount()) {
			return "firstMonthOfCalendarYear";
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		if (index < super._ln_getFieldCount()) {
			return super._ln_isSwappedField(index);
		}
		if (index == super._ln_getFieldCount()) {
			return false;
		}
		throw new IllegalStateException("wrong index: " + index);
	}
}
