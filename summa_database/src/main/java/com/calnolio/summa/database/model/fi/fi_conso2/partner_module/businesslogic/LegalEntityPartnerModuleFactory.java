package com.calnolio.summa.database.model.fi.fi_conso2.partner_module.businesslogic;

import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerElement;

import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates the elements of the partner tree and puts them below their parent; without a parent they go below the
 * root folder of the current LegalEntityPartnerManager.
 */
public final class LegalEntityPartnerModuleFactory {

	private LegalEntityPartnerModuleFactory() {
		throw new UnsupportedOperationException("snh: invocation not supported!");
	}

	/**
	 * @param nameToManage whether the name is one the server manages (passed on to setName)
	 */
	@NotNull
	public static PersistentLegalEntityPartnerItem createLegalEntityPartnerItem(@NotNull NameData nameData, boolean nameToManage,
			@Nullable LegalEntityPartnerElement parent) {
		PersistentLegalEntityPartnerItem item = new PersistentLegalEntityPartnerItem(nameData, nameToManage);
		item.setParent(parentOrRoot(parent));
		return item;
	}

	@NotNull
	public static PersistentLegalEntityPartnerGroup createLegalEntityPartnerGroup(@NotNull NameData nameData, boolean nameToManage,
			@Nullable LegalEntityPartnerElement parent) {
		PersistentLegalEntityPartnerGroup group = new PersistentLegalEntityPartnerGroup(nameData, nameToManage);
		group.setParent(parentOrRoot(parent));
		return group;
	}

	@NotNull
	public static PersistentLegalEntityPartnerFolder createLegalEntityPartnerFolder(@NotNull NameData nameData, boolean nameToManage,
			@Nullable LegalEntityPartnerElement parent) {
		PersistentLegalEntityPartnerFolder folder = new PersistentLegalEntityPartnerFolder(nameData, nameToManage);
		folder.setParent(parentOrRoot(parent));
		return folder;
	}

	@NotNull
	private static LegalEntityPartnerElement parentOrRoot(@Nullable LegalEntityPartnerElement parent) {
		return parent != null ? parent : LegalEntityPartnerManager.getCurrent().getRoot();
	}
}
