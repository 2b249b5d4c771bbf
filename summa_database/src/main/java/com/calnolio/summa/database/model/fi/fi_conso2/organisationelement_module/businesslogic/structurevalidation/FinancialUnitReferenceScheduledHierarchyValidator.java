package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.structurevalidation;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnitReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.AbstractStructuredOrganisationElementReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.childsupport.RetrogradeServerUtil;

import java.util.LinkedHashSet;
import java.util.Set;

import ln.base_data.text.Text;
import ln.base_log.Logger;
import ln.imdb.DatabaseAccess;
import ln.imdb.PostDatabaseAccessRunner;

import org.jetbrains.annotations.NotNull;

/**
 * Collects the unit references moved in the current database access and, when it ends, checks
 * the structure of the reference each one stands in (see {@link OrganisationElementRepairUtil});
 * faults are logged, each structure once.
 */
public final class FinancialUnitReferenceScheduledHierarchyValidator implements PostDatabaseAccessRunner {

	private static final String KEY = "FinancialUnitReferenceScheduledHierarchyValidator";

	private final Set<FinancialUnitReference> pending = new LinkedHashSet<>();

	/** One instance per current database access, registered on first use. */
	public static synchronized FinancialUnitReferenceScheduledHierarchyValidator getInstance() {
		FinancialUnitReferenceScheduledHierarchyValidator validator = (FinancialUnitReferenceScheduledHierarchyValidator) DatabaseAccess.current()
				.getPostDatabaseAccessRunner(KEY);
		if (validator == null) {
			validator = new FinancialUnitReferenceScheduledHierarchyValidator();
			DatabaseAccess.current().addPostDatabaseAccessRunner(KEY, validator);
		}
		return validator;
	}

	private FinancialUnitReferenceScheduledHierarchyValidator() {
	}

	/** With {@code immediately} the reference's structure is checked now instead of at the end of the access. */
	public void scheduleFinancialUnitReferenceValidation(@NotNull FinancialUnitReference reference, boolean immediately) {
		if (immediately) {
			validate(reference, new LinkedHashSet<>());
		} else {
			pending.add(reference);
		}
	}

	@Override
	public void run() {
		Set<OrganisationElement> checked = new LinkedHashSet<>();
		for (FinancialUnitReference reference : pending) {
			validate(reference, checked);
		}
		pending.clear();
	}

	private static void validate(FinancialUnitReference reference, Set<OrganisationElement> checked) {
		if (IdentifiableManager.current().isDeleted(reference.getObjectID())) {
			return;
		}
		OrganisationElement direct = RetrogradeServerUtil.findDirectElement(reference);
		if (direct instanceof AbstractStructuredOrganisationElementReference && checked.add(direct)) {
			OrganisationElementRepairUtil.ElementContainer container = OrganisationElementRepairUtil.check((AbstractStructuredOrganisationElementReference<?, ?>) direct);
			if (container.isInvalid()) {
				Logger.warning(Text.valueOf("invalid organisation hierarchy below " + direct.getObjectID() + " (" + direct.getNameAsString() + ")"));
			}
		}
	}
}
