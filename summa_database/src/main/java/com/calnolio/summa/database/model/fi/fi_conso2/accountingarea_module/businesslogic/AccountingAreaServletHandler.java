package com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.summa.database.model.account.AccountUtil;
import com.calnolio.summa.database.model.businessevent.WithinUpdateRunner;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.BusinessUnit;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;

/**
 * Static helpers that the servlet layer calls for business-unit operations.
 */
public class AccountingAreaServletHandler {

	/**
	 * Merges a list of {@link ProfitCenter}s. For details see {@link AccountUtil#mergeProfitCenters(ProfitCenter, ProfitCenter[], WithinUpdateRunner)}.
	 * Additionally this method sets the "destinationUnit" as the default business unit, if "killWeakPeople" is set to true and if one of the units to merge
	 * is the current default unit and is not "destinationUnit" itself.
	 * 
	 * @param destinationUnit
	 *            the {@link ProfitCenter} to add the entries of "weakPeople"s.
	 * @param weakPeople
	 *            the ids of the {@link BusinessUnit}s to merge into "destinationUnit".
	 * @param killWeakPeople
	 *            if set to true. The specified "weakPeople" are killed after the merge.
	 * @throws IdentifiableNotFoundException
	 *            if one of the given ids cannot be resolved.
	 */
	public static void mergeBusinessUnits(BusinessUnit destinationUnit, long[] weakPeople, boolean killWeakPeople) throws IdentifiableNotFoundException {
		// Every id is resolved before anything changes, so an unknown id throws
		// IdentifiableNotFoundException with nothing merged. Each id must name a
		// PersistentBusinessUnit, or the cast fails.
		PersistentBusinessUnit[] businessUnits = new PersistentBusinessUnit[weakPeople.length];

		for (int i = 0; i < weakPeople.length; i++) {
			businessUnits[i] = loadIdentifiable(weakPeople[i]);
		}

		WithinUpdateRunner withinRunnable = null;
		if (killWeakPeople) {
			/**
			 * If "killWeakPeople" is set to true, we check if one of our weak Units is the default unit of the financial area. If this is the case the
			 * destinationUnit has to be set as the new default business unit.
			 */
			BusinessUnit defaultUnit = null;

			for (PersistentBusinessUnit weakUnit : businessUnits) {
				// The loop stops at the first match because the only value ever stored is
				// destinationUnit.
				if (weakUnit.getFinancialArea().getDefaultProfitCenter().equals(weakUnit) && !weakUnit.equals(destinationUnit)) {
					/**
					 * For this case, we want store destinationUnit and set it as the default one.
					 */
					defaultUnit = destinationUnit;
					break;
				}
			}

			final BusinessUnit defaultUnitCopy = defaultUnit;
			// Runs inside the merge. Values are stored beforehand only when the default unit must
			// be reassigned. When killWeakPeople is false, no runner is passed at all.
			withinRunnable = new WithinUpdateRunner() {

				@Override
				public boolean storeValuesBeforeExecuting() {
					return defaultUnitCopy != null;
				}

				@Override
				public void run() {
					// These casts require the destination to be a PersistentBusinessUnit in a
					// PersistentAccountingArea.
					if (defaultUnitCopy != null) {
						((PersistentAccountingArea)defaultUnitCopy.getFinancialArea()).setDefaultBusinessUnit((PersistentBusinessUnit)defaultUnitCopy);
					}

				}
			};
		}

		AccountUtil.mergeProfitCenters(destinationUnit, businessUnits, withinRunnable);

		// Units are killed only after the merge has moved their entries.
		if (killWeakPeople) {
			for (BusinessUnit unit : businessUnits) {
				unit.kill();
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Identifiable> T loadIdentifiable(long domainID) throws IdentifiableNotFoundException {
		return (T)IdentifiableManager.current().getIdentifiable(domainID);
	}

}
