package com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api;

import com.calnolio.identifiable.database.model.util.usage.UsageOwner;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.summa.database.model.legalEntityPartner.rql.LegalEntityPartnerRQLCapable;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * single partner, which may be the default or the query partner
 */
public interface LegalEntityPartnerItem
		extends LegalEntityPartner, LegalEntityPartnerRQLCapable, UsageOwner {

	/**
	 * Checks if the given {@link LegalEntityPartnerHolder} is contained in the holders list
	 *
	 * @param legalEntityPartnerHolder {@link LegalEntityPartnerHolder} to be checked
	 * @return true if the holder list contains the given holder
	 */
	boolean containsLegalEntityPartnerHolder(@NotNull LegalEntityPartnerHolder legalEntityPartnerHolder);

	/**
	 * @return list of {@link LegalEntityPartnerHolder}
	 */
	@NotNull
	List<LegalEntityPartnerHolder> getLegalEntityPartnerHolderList();

	void setAssignedLegalEntityPartnerHolderList(@NotNull List<LegalEntityPartnerHolder> list);

	/**
	 * The partner class index always holds the default and the query partner. That is why the
	 * facade reports user-defined partners only when the index size is above 2.
	 */
	boolean isDefault();

	/**
	 * The query partner is returned by getAllLegalEntityPartners only when withQueryPartner is
	 * true.
	 */
	boolean isQuery();

	/**
	 * @return true if this {@link LegalEntityPartnerItem} is user defined
	 */
	boolean isUserDefined();

	/**
	 * Removes a {@link LegalEntityPartnerHolder} from list
	 *
	 * @param legalEntityPartnerHolder {@link LegalEntityPartnerHolder} to be removed
	 */
	void removeLegalEntityPartnerHolder(@NotNull LegalEntityPartnerHolder legalEntityPartnerHolder);

	/**
	 * Adds a {@link LegalEntityPartnerHolder} to list
	 *
	 * @param legalEntityPartnerHolder {@link LegalEntityPartnerHolder} to be added
	 */
	void addLegalEntityPartnerHolder(@NotNull LegalEntityPartnerHolder legalEntityPartnerHolder);

	/**
	 * Creating identifiable views of {@link LegalEntityPartnerHolder} for RQL attribute details
	 */
	@NotNull
	List<IdentifiableView> createLEPHolderViewList();

	/**
	 * @return an TreeDataNodeView of this element for RQL.
	 */
	@NotNull
	@Override
	LegalEntityPartnerItemTreeDataNode createIdentifiableView();

}
