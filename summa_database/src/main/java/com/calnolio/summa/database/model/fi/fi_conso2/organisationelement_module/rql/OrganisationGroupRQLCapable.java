/*
 * Default REST behaviour for organisation groups whose cast instance is an
 * AbstractConsolidatableElement of OrganisationElement. Domain IDs and the parent resource come
 * from the groups manager of the current SummaRoot, which receives the resource itself rather than
 * the cast instance. Implementers supply the currency and child-parent supports and may override
 * getFinancialPositionModel. Read copies name, hierarchy, currency, partners and children into the
 * response. Update writes name, parent, icon, display currency and description back.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.rql;

import com.calnolio.identifiable.server.model.DomainIdentifiable;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.rest.DefaultIdentifableBasedResource;
import com.calnolio.sarah.database.model.skin.SkinUtil;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.sarah.database.model.workspace.rql.RQLParameterUpdateHelper;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.AbstractConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.DefaultChildParentSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.currencysupport.CustomDefaultTransactionCurrencySupport;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.GroupResourceUtil;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.rql._message._OrganisationGroupRQLCapable;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerHolder;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;

import java.util.Collections;

import ln.base_data.Data;
import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Binary;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_data.text.URIPathSegment;
import ln.base_util.Castable;
import ln.base_util.Util;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Delete;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.annotations.Update;
import calnolio.api.rest.exceptions.ResourceException;
import calnolio.api.rest.exceptions.UpdateException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface OrganisationGroupRQLCapable extends DefaultIdentifableBasedResource, Castable<AbstractConsolidatableElement<OrganisationElement>>, DomainIdentifiable {

	default int createDomainID() {
		return SummaRoot.current().getOrganisationGroupsManager().createDomainID(this);
	}

	default void removeDomainID() {
		SummaRoot.current().getOrganisationGroupsManager().removeDomainID(this);
	}

	default void registerDomainID() {
		SummaRoot.current().getOrganisationGroupsManager().registerDomainID(this);
	}

	default URIPathSegment getPathSegment() {
		return URIPathSegment.valueOf(AbstractDynamicRQLResourceManager.encode(this.getCastedInstance().getDomainID()));
	}

	default Resource getParentResource() {
		return SummaRoot.current().getOrganisationGroupsManager();
	}

	@NotNull
	CustomDefaultTransactionCurrencySupport getCurrencySupport();

	@NotNull
	DefaultChildParentSupport<OrganisationElement> getChildParentSupport();

	@Nullable
	default FinancialPositionModel getFinancialPositionModel() {
		return null;
	}

	@Read
	default void read(_OrganisationGroupRQLCapable.Read a_res) throws ResourceException {
		AbstractConsolidatableElement eg = this.getCastedInstance();

		// Unlike folders, groups always send the user-defined name and full NameAndAttributes,
		// with no special case for elements without a parent.
		a_res.setName(SkinUtil.getUserDefinedName(eg));

		NameAndAttributes nameAndAttributes = SkinUtil.createNameAndAttributes(eg);

		a_res.setAnyName(AnyName.valueOf((NameData) nameAndAttributes));
		a_res.setNameAndAttributes(nameAndAttributes);

		a_res.setParent((RQLHierarchyElement) eg.getChildParentSupport().getParent());
		a_res.setLevel(GroupResourceUtil.getLevelInHierarchy(eg));
		a_res.setIcon(eg.getSymbol());
		a_res.setDescription(eg.getDescriptionSupport().toBinary());
		a_res.setDefaultDisplayCurrency(this.getCurrencySupport().getDefaultTransactionCurrency().getDisplayCurrency());
		// Partners are listed only when the resource itself is a LegalEntityPartnerHolder; any
		// other group gets an empty iterator.
		if (this instanceof LegalEntityPartnerHolder) {
			LegalEntityPartnerHolder pHolder = (LegalEntityPartnerHolder) this;
			a_res.setPartnersIterator(pHolder.getLegalEntityPartnerSupport().getLegalEntityPartnerItemSet().iterator());
		} else {
			a_res.setPartnersIterator(Collections.emptyIterator());
		}

		// Elements whose cast instance is not an OrganisationGroup are reported as auto-created.
		a_res.setIsAutoCreated(!(eg instanceof OrganisationGroup));

		a_res.setChildrenIterator(this.getChildParentSupport().getChildIterator());

		a_res.setGeneralLedger(this.getFinancialPositionModel());
		a_res.fillRowData();
	}

	@Update
	default void update(_OrganisationGroupRQLCapable.Update a_update) throws ResourceException {
		AbstractConsolidatableElement eg = this.getCastedInstance();

		NameAndAttributes oldNameAndAttributes = SkinUtil.createNameAndAttributes(eg);
		NameAndAttributes nameAndAttributes = a_update.getNameAndAttributes(oldNameAndAttributes);
		// The name is passed on without comparing it with the old one. Without a name in the
		// update, the old value is passed back in.
		RQLUtil.updateNameAndAttributes(eg, nameAndAttributes);

		Symbol icon = a_update.getIcon(null);
		RQLHierarchyElement parent = a_update.getParent((OrganisationElement) eg.getChildParentSupport().getParent());
		// The display currency defaults to the current one, so an update without a currency still
		// goes through the check below.
		DisplayCurrency oldDisplayCurrency = this.getCurrencySupport().getDefaultTransactionCurrency().getDisplayCurrency();
		DisplayCurrency newDisplayCurrency = (DisplayCurrency) a_update.getDefaultDisplayCurrency(oldDisplayCurrency);
		Binary description = a_update.getDescription(null);

		RQLParameterUpdateHelper.updateParent(parent, () -> eg.getChildParentSupport().setParent((OrganisationElement) parent), eg.getNameAsString());
		
		// This check follows the name and parent updates, so those are already applied when it
		// throws. For example, an icon-only update on a group whose current currency is the
		// default display currency is rejected here.
		if(newDisplayCurrency.isDefaultDisplayCurrency()) {
			throw new UpdateException((Data) UIText.DE("Die Anzeigewährung der Organisationsgruppe muss benutzerdefiniert sein!"));
		}

		RQLParameterUpdateHelper.updateSymbol(icon, () -> eg.setSymbol(icon));

		// The default transaction currency is replaced only when the display currency actually
		// changed, using the transaction currency behind the new display currency.
		if (!Util.equals(oldDisplayCurrency, newDisplayCurrency)) {
			TransactionCurrency transactionCurrency = newDisplayCurrency.getTransactionCurrency();
			assert (transactionCurrency != null);
			this.getCurrencySupport().setDefaultTransactionCurrency(transactionCurrency);
		}

		// A null description means none was sent, so the stored one is kept.
		if (description != null) {
			eg.getDescriptionSupport().setMediaDocument(RQLUtil.toMediaDocument(description));
		}
	}

	@Delete
	default void deleteResource() {
		delete();
	}
}
