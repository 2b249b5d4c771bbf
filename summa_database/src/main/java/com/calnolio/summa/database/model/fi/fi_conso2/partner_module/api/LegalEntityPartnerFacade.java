package com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api;

import com.calnolio.identifiable.database.model.Navigatable;
import com.calnolio.identifiable.database.model.ShortIndexedIdentifiableManager;
import com.calnolio.identifiable.database.model.listener.PersistentNotificationKey;
import com.calnolio.identifiable.database.model.search.Searchable;
import com.calnolio.sarah.database.model.attribute.AttributableWorkspace;

import java.util.Iterator;

import ln.base_data.text.NameData;
import ln.base_util.Tree;
import ln.imdb.Persistent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The facade to the partner module.
 */
@Persistent
public interface LegalEntityPartnerFacade
		extends Tree<LegalEntityPartnerElement>, AttributableWorkspace, Navigatable, Searchable {

	String PROPERTY_CHILDREN = "LegalEntityPartnerFacade.property_children";

	/**
	 * @return true if partner granularity is enabled
	 */
	boolean isPartnerDimensionEnabled();

	/**
	 * Includes the query partner. Use getAllLegalEntityPartners(false) to leave it out.
	 */
	@NotNull
	Iterator<LegalEntityPartnerItem> getAllLegalEntityPartner();

	/**
	 * check if there are user defined {@link LegalEntityPartner}
	 */
	boolean hasUserDefinedLegalEntityPartnerItems();

	/**
	 * Walks the whole tree from the root, so groups nested inside folders or other groups are
	 * included.
	 */
	@NotNull
	Iterator<LegalEntityPartnerGroup> getAllLegalEntityPartnerGroups();

	/**
	 * Looked up by a fixed object ID. If that object does not exist, a runtime exception is
	 * thrown, so this never returns null.
	 */
	@NotNull
	LegalEntityPartnerItem getDefaultLegalEntityPartner();

	/**
	 * Looked up by a fixed object ID, like the default partner. getAllLegalEntityPartners(false)
	 * filters out the same ID.
	 */
	@NotNull
	LegalEntityPartnerItem getQueryLegalEntityPartner();

	/**
	 * Creates a new {@link LegalEntityPartnerItem}
	 *
	 * @param nameData name data
	 * @param check flag passed on to the factory
	 * @param parent the parent of the item
	 * @return created item
	 */
	@NotNull
	LegalEntityPartnerItem createLegalEntityPartnerItem(@NotNull NameData nameData, boolean check,
			@Nullable LegalEntityPartnerElement parent);

	/**
	 * Creates a new {@link LegalEntityPartnerGroup}
	 *
	 * @param nameData name data
	 * @param check flag passed on to the factory
	 * @param parent the parent of the group
	 * @return created group
	 */
	@NotNull
	LegalEntityPartnerGroup createLegalEntityPartnerGroup(@NotNull NameData nameData, boolean check,
			@Nullable LegalEntityPartnerElement parent);

	/**
	 * Creates a new {@link LegalEntityPartnerFolder}
	 *
	 * @param nameData name data
	 * @param check flag passed on to the factory
	 * @param parent the parent of the folder
	 * @return created folder
	 */
	@NotNull
	LegalEntityPartnerFolder createLegalEntityPartnerFolder(@NotNull NameData nameData, boolean check,
			@Nullable LegalEntityPartnerElement parent);

	/**
	 * @return an index which contains all {@link LegalEntityPartner}s
	 */
	@NotNull
	ShortIndexedIdentifiableManager<LegalEntityPartner> getIndexedIdentifiableManager();

	/**
	 * Gets all partners
	 *
	 * @param withQueryPartner whether to include the query partner
	 * @return all partners
	 */
	@NotNull
	Iterator<LegalEntityPartnerItem> getAllLegalEntityPartners(boolean withQueryPartner);

	/**
	 * @return {@link PersistentNotificationKey} for this facade
	 */
	@NotNull
	PersistentNotificationKey getPersistentNotificationKey();
}
