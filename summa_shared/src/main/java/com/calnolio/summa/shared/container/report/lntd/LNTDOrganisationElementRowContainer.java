/*
 * Describes one organisation-element row of a data export, with four mutable fields that may be
 * null or false; the no-argument constructor gives a row with nothing set. Each setter compares
 * the new value with the current one and writes it only when it differs. The setter returns true
 * only when it changed something, so callers can react just to real changes. equals and hashCode
 * both use all four fields, and equals accepts subclasses through instanceof. toString lists the
 * fields, with profit center and partner flags labelled.
 */
package com.calnolio.summa.shared.container.report.lntd;

import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;

import java.io.Serializable;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * A row of the organisation elements of a data export: the element, the currency its values are
 * shown in, and whether they are exported per profit center and with legal entity partners. The
 * setters tell whether the value changed.
 */
public class LNTDOrganisationElementRowContainer implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * May be null, for example in an empty row.
	 */
	@Nullable
	private OrganisationElementTreeDataNode organisationElement;
	@Nullable
	private DisplayCurrencyTreeDataNode displayCurrency;
	private boolean exportOnProfitCenterLevel;
	private boolean exportWithLegalEntityPartners;

	/** An empty row. */
	public LNTDOrganisationElementRowContainer() {
	}

	public LNTDOrganisationElementRowContainer(@Nullable OrganisationElementTreeDataNode organisationElement, @Nullable DisplayCurrencyTreeDataNode displayCurrency,
			boolean exportOnProfitCenterLevel, boolean exportWithLegalEntityPartners) {
		this.organisationElement = organisationElement;
		this.displayCurrency = displayCurrency;
		this.exportOnProfitCenterLevel = exportOnProfitCenterLevel;
		this.exportWithLegalEntityPartners = exportWithLegalEntityPartners;
	}

	@Nullable
	public OrganisationElementTreeDataNode getOrganisationElement() {
		return organisationElement;
	}

	public boolean setOrganisationElement(@Nullable OrganisationElementTreeDataNode organisationElement) {
		// Objects.equals also treats null against null as no change, so the setter returns false.
		if (Objects.equals(this.organisationElement, organisationElement)) {
			return false;
		}
		this.organisationElement = organisationElement;
		// Reached only when the value differs, so true always means the field changed.
		return true;
	}

	@Nullable
	public DisplayCurrencyTreeDataNode getDisplayCurrency() {
		return displayCurrency;
	}

	public boolean setDisplayCurrency(@Nullable DisplayCurrencyTreeDataNode displayCurrency) {
		if (Objects.equals(this.displayCurrency, displayCurrency)) {
			return false;
		}
		this.displayCurrency = displayCurrency;
		return true;
	}

	public boolean isExportOnProfitCenterLevel() {
		return exportOnProfitCenterLevel;
	}

	public boolean setExportOnProfitCenterLevel(boolean exportOnProfitCenterLevel) {
		// Setting the same flag again is reported as no change.
		if (this.exportOnProfitCenterLevel == exportOnProfitCenterLevel) {
			return false;
		}
		this.exportOnProfitCenterLevel = exportOnProfitCenterLevel;
		return true;
	}

	public boolean isExportWithLegalEntityPartners() {
		return exportWithLegalEntityPartners;
	}

	public boolean setExportWithLegalEntityPartners(boolean exportWithLegalEntityPartners) {
		if (this.exportWithLegalEntityPartners == exportWithLegalEntityPartners) {
			return false;
		}
		this.exportWithLegalEntityPartners = exportWithLegalEntityPartners;
		return true;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// The instanceof test lets a subclass instance equal a row of this class when all four
		// fields match.
		if (!(o instanceof LNTDOrganisationElementRowContainer)) {
			return false;
		}
		LNTDOrganisationElementRowContainer that = (LNTDOrganisationElementRowContainer) o;
		// The flags are compared first, as cheap checks; the nullable fields are compared with
		// Objects.equals.
		return exportOnProfitCenterLevel == that.exportOnProfitCenterLevel && exportWithLegalEntityPartners == that.exportWithLegalEntityPartners
				&& Objects.equals(organisationElement, that.organisationElement) && Objects.equals(displayCurrency, that.displayCurrency);
	}

	@Override
	public int hashCode() {
		// Hashes the four fields equals compares. A row stored in a hash set or used as a map key
		// must not be changed through the setters while stored, or it will no longer be found.
		return Objects.hash(organisationElement, displayCurrency, exportOnProfitCenterLevel, exportWithLegalEntityPartners);
	}

	@Override
	public String toString() {
		// The element and currency appear through their own toString, and as "null" when unset.
		return "LNTDOrganisationElementRowContainer[" + organisationElement + ", " + displayCurrency + ", profitCenters=" + exportOnProfitCenterLevel
				+ ", partners=" + exportWithLegalEntityPartners + "]";
	}
}
