package com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api;

import com.calnolio.changeevent.database.model.ChangeEventOwner;
import com.calnolio.identifiable.database.model.ManagedNameIdentifiable;
import com.calnolio.identifiable.database.model.search.SearchElement;
import com.calnolio.identifiable.server.model.PanelDataCapable;
import com.calnolio.identifiable.server.model.PanelDataProvider;
import com.calnolio.identifiable.server.model.Sortable;
import com.calnolio.lisa.doc.MediaDocumentProvider;
import com.calnolio.lisa.doc.html.Chapter;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.resources.SymbolOwner;
import com.calnolio.sarah.database.model.attribute.Attributable;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.AccountValueCachingPoint;
import com.calnolio.summa.database.model.legalEntityPartner.rql.RQLLegalEntityPartnerWorkspaceNode;

import java.util.List;

import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.imdb.Persistent;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Persistent
public interface LegalEntityPartnerElement extends ChangeEventOwner, ManagedNameIdentifiable,
		Sortable<LegalEntityPartnerElement>, MediaDocumentProvider, SearchElement, Chapter, Attributable,
		RQLLegalEntityPartnerWorkspaceNode, AccountValueCachingPoint, PanelDataCapable, PanelDataProvider,
		SymbolOwner {

	public static final String NAMESPACE_LEGALENTITY_PARTNER = "namespaceLegalEntityPartner";

	public static final int LEGAL_ENTITY_APRTNER_GROUP_CACHE_LIMIT = 5;

	/**
	 * The manager's XML export calls this on the root folder with "LegalEntityRootFolder", and its
	 * import looks for a child of that name.
	 */
	@NotNull
	LNElement getLNXMLElement(@NotNull String namespaceLegalEntityPartner);

	void setRowFormatID(int attribute);

	void setSymbol(Symbol symbol);

	int getRowFormatID();

	boolean setName(NameData data, boolean b);

	/**
	 * @return the parent element, or null if there is none
	 */
	@Nullable
	@Override
	LegalEntityPartnerElement getParent();

	/**
	 * getParentPartnerGroups follows this parent chain until it hits null or a non-group, so a
	 * cycle of groups would make that loop run forever.
	 */
	void setParent(LegalEntityPartnerElement pParent);

	/**
	 * Never null; an element without children returns an empty list.
	 */
	@NotNull
	@Override
	List<? extends LegalEntityPartnerElement> getChildren();

	/**
	 * Write the media document to this element
	 * 
	 * @param mediaDocument the media document to write
	 */
	void setMediaDocument(@Nullable MediaDocument mediaDocument);

	/**
	 * Checks if this LegalEntityPartnerElement is the same as or contains the other partner
	 *
	 * @param other the other partner
	 * @return true if same or contained, false otherwise
	 */
	boolean equalsOrContains(LegalEntityPartner other);

	/**
	 * creates a copy of this LegalEntityPartnerElement
	 * @return the copied element
	 */
	LegalEntityPartnerElement createCopy();
}
