/*
 * Declares a reference target that also holds financial values and acts as an RQL organisation
 * reference source, adding access to workspace reference logic, a financial area and profit
 * centres.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial;

import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.referencesupport.ReferenceTarget;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.workspacereferencelogic.WorkspaceReferenceLogic;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.rql.RQLOrganisationReferenceSource;

import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

public interface QuoteDependentReferenceTarget<T extends OrganisationElementReference>
		extends
		FinancialValueHolder,
		ReferenceTarget<T>,
		RQLOrganisationReferenceSource {

	@NotNull
	WorkspaceReferenceLogic getWorkspaceReferenceLogic();

	FinancialArea getFinancialArea();

	/**
	 * Declared not-null, so an implementation with no bottom-level profit centres must return an
	 * empty iterator.
	 */
	@NotNull
	Iterator<ProfitCenter> getBottomLevelProfitCenterIterator();
}
