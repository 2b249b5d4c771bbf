package com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api;

import com.calnolio.summa.database.model.legalEntityPartner.rql.LegalEntityPartnerFolderRQLCapable;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerFolderTreeDataNode;

import org.jetbrains.annotations.NotNull;

/**
 * Basically it is a folder. It is part of the hierarchy like a {@link LegalEntityPartnerGroup} or a
 * {@link LegalEntityPartnerItem}
 */
public interface LegalEntityPartnerFolder extends LegalEntityPartnerElement, LegalEntityPartnerFolderRQLCapable {

	void moveChildToIndex(LegalEntityPartnerElement element, int fromIndex);

	/**
	 * @return true if the folder is on root level
	 */
	boolean isRoot();

	/**
	 * @return {@link LegalEntityPartnerFolderTreeDataNode}
	 */
	@NotNull
	@Override
	LegalEntityPartnerFolderTreeDataNode createIdentifiableView();
}
