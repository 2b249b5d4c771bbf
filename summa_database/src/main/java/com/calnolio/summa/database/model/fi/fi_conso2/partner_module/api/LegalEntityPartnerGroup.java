package com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api;

import com.calnolio.summa.database.model.legalEntityPartner.rql.LegalEntityPartnerGroupRQLCapable;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerGroupTreeDataNode;

import org.jetbrains.annotations.NotNull;

/**
 * Partner group. It is part of the partner hierarchy.
 */
public interface LegalEntityPartnerGroup extends LegalEntityPartner, LegalEntityPartnerGroupRQLCapable {

	/**
	 * creates a {@link LegalEntityPartnerGroupTreeDataNode}
	 */
	@NotNull
	@Override
	LegalEntityPartnerGroupTreeDataNode createIdentifiableView();
}
