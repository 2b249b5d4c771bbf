/*
 * Static factory for the nodes of the accounting area tree: accounting areas, consolidation
 * accounting areas, folders, business units, business unit groups and subtotals. Each method
 * builds the persistent instance and then attaches it to a parent through its child-parent
 * support. Areas and folders fall back to the current manager's root folder when no parent is
 * given. Business units and groups fall back to their owning accounting area instead. Both area
 * kinds refresh their audit trail last, but only the plain area method checks licensing.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic;

import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingAreaFolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.DefaultChildParentSupport;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedger;
import com.calnolio.summa.shared.datamodel.SummaOptionalStructureChangeHint;

import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;

import java.util.HashSet;
import java.util.Set;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AccountingAreaModuleFactory {

	/**
	 * Throws rather than staying empty, so even a reflective call cannot produce an instance.
	 */
	private AccountingAreaModuleFactory() {
		throw new UnsupportedOperationException("snh: invocation not supported!");
	}

	@NotNull
	public static PersistentAccountingArea createAccountingArea(@NotNull NameData nameData, boolean isRootElement, @Nullable AccountingAreaFolder parent,
	                                                            @NotNull TransactionCurrency localCurrency, @NotNull GeneralLedger generalLedger, int domainID) {

		PersistentAccountingArea newInstance = new PersistentAccountingArea(nameData, domainID, localCurrency, generalLedger, isRootElement);

		DefaultChildParentSupport childParentSupport = newInstance.getChildParentSupport();
		AccountingAreaFolder parentFolder = parent;

		// A null parent puts the new area directly under the root folder, so every area created
		// here ends up inside the tree.
		if (parentFolder == null) {
			parentFolder = getDefaultFolder();
		}
		childParentSupport.setParent(parentFolder);

		// Only this method checks licensing; the consolidation variant does not. The check runs
		// after the parent has been set and before the audit trail update.
		AccountingAreaManager.getCurrent().checkLicensed();
		// Called after the parent assignment, as the last step before returning.
		newInstance.updateRelevantAuditTrail();

		return newInstance;
	}

	@NotNull
	public static PersistentConsolidationAccountingArea createConsolidationAccountingArea(@NotNull NameData nameData, boolean isRootElement,
	                                                                                      @Nullable AccountingAreaFolder parent,
	                                                                                      @NotNull TransactionCurrency localCurrency,
	                                                                                      @NotNull GeneralLedger generalLedger, int domainID) {

		PersistentConsolidationAccountingArea newInstance = new PersistentConsolidationAccountingArea(nameData, domainID, localCurrency, generalLedger,
		                                                                                                isRootElement);

		DefaultChildParentSupport childParentSupport = newInstance.getChildParentSupport();
		AccountingAreaFolder parentFolder = parent;

		// Same null-parent fallback as for plain areas: the new element goes under the root
		// folder.
		if (parentFolder == null) {
			parentFolder = getDefaultFolder();
		}
		childParentSupport.setParent(parentFolder);

		newInstance.updateRelevantAuditTrail();

		return newInstance;
	}

	@NotNull
	public static PersistentAccountingAreaFolder createAccountingAreaFolder(@NotNull NameData nameData, boolean isRootElement,
	                                                                        @Nullable AccountingAreaFolder parent) {

		PersistentAccountingAreaFolder newInstance = new PersistentAccountingAreaFolder(nameData, isRootElement);

		DefaultChildParentSupport childParentSupport = newInstance.getChildParentSupport();
		AccountingAreaFolder parentFolder = parent;

		// Folders use the same fallback, so a folder created without a parent becomes a child of
		// the root folder.
		if (parentFolder == null) {
			parentFolder = getDefaultFolder();
		}
		childParentSupport.setParent(parentFolder);

		return newInstance;
	}

	@NotNull
	public static PersistentBusinessUnit createBusinessUnit(@NotNull NameData nameData, boolean isRootElement, @NotNull AccountingArea parent,
	                                                        @Nullable AccountingAreaElement parentElement) {

		PersistentBusinessUnit newInstance = new PersistentBusinessUnit(nameData, isRootElement, parent);

		// If the area's business-unit iterator is still empty, the new unit becomes the default
		// unit. For example, the first unit created for an area with zero units is made its
		// default.
		if (!parent.getBusinessUnitIterator().hasNext()) {
			parent.setDefaultBusinessUnit(newInstance);
		}

		// The unit is attached to the tree unless the area is affected by booking entries and its
		// business-unit iterator is still empty at this point. In every other case it is attached.
		if (!parent.isAffectedByBookingEntry() || parent.getBusinessUnitIterator().hasNext()) {
			Set<OptionalStructureChangeHint> setToSet = new HashSet<>();
			// The hint set carries DO_NOT_UPDATE_PARENT_VALUES into setParent.
			setToSet.add(SummaOptionalStructureChangeHint.DO_NOT_UPDATE_PARENT_VALUES);

			AccountingAreaElement parentToSet = parentElement;
			// With no explicit parent element, the unit hangs directly under its accounting area.
			if (parentToSet == null) {
				parentToSet = parent;
			}

			newInstance.getChildParentSupport().setParent(parentToSet, setToSet);
		}

		return newInstance;
	}

	@NotNull
	public static PersistentBusinessUnitGroup createBusinessUnitGroup(@NotNull NameData nameData, boolean isRootElement, @NotNull AccountingArea parent,
	                                                                  @Nullable AccountingAreaElement parentElement) {

		PersistentBusinessUnitGroup newInstance = new PersistentBusinessUnitGroup(nameData, isRootElement, parent);

		// Unlike business units, groups are always attached, using the same hint and the same
		// fallback to the accounting area.
		Set<OptionalStructureChangeHint> setToSet = new HashSet<>();
		setToSet.add(SummaOptionalStructureChangeHint.DO_NOT_UPDATE_PARENT_VALUES);

		AccountingAreaElement parentToSet = parentElement;
		if (parentToSet == null) {
			parentToSet = parent;
		}
		newInstance.getChildParentSupport().setParent(parentToSet, setToSet);

		return newInstance;
	}

	@NotNull
	public static PersistentBusinessUnitSubTotal createBusinessUnitSubTotal(@NotNull NameAndAttributes nameAndAttributes, boolean isRootElement,
	                                                                        @NotNull AccountingAreaElement parent) {

		PersistentBusinessUnitSubTotal newInstance = new PersistentBusinessUnitSubTotal(nameAndAttributes, isRootElement);

		// Subtotals require a non-null parent and get no fallback and no hints.
		newInstance.getChildParentSupport().setParent(parent);

		return newInstance;
	}

	/**
	 * Reads the root of the manager current at call time, so each create call uses whatever root
	 * is current then.
	 */
	private static AccountingAreaFolder getDefaultFolder() {
		return AccountingAreaManager.getCurrent().getRoot();
	}
}
