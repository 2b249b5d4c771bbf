/*
 * Exposes each financial position model as a REST resource under the financial position model
 * manager. Domain IDs are created, registered and removed through that manager, and the path
 * segment is the encoded domain ID. Reading fills the message with names, placement and a type
 * chosen by the concrete model class; updating writes those fields back and accepts a group
 * mnemonic only for general ledgers. Permission checks use the model's object ID.
 */
package com.calnolio.summa.database.model.financial.rql.financialpositionmodel;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.server.model.DomainIdentifiable;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.rest.DefaultIdentifableBasedResource;
import com.calnolio.sarah.database.model.skin.SkinUtil;
import com.calnolio.sarah.database.model.workspace.rql.RQLParameterUpdateHelper;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.sarah.database.model.workspace.rql.WorkspaceFolderRQLCapable;
import com.calnolio.summa.database.model.AccountHierarchyType;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedger;
import com.calnolio.summa.database.model.financial.ledger.SubLedger;
import com.calnolio.summa.database.model.financial.rql.financialpositionmodel._message._FinancialPositionModelRQLCapable;
import com.calnolio.summa.database.model.statistic.StatisticModel;
import com.calnolio.summa.shared.SummaPermissions;

import ln.base_data.Data;
import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Binary;
import ln.base_data.other.Symbol;
import ln.base_data.text.ID;
import ln.base_data.text.NameData;
import ln.base_data.text.URIPathSegment;
import ln.base_data.text.VarChar;
import ln.base_locale.BaseLocaleManager;
import ln.base_util.Castable;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Child;
import calnolio.api.rest.annotations.Delete;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.annotations.Update;
import calnolio.api.rest.exceptions.ResourceException;

public interface FinancialPositionModelRQLCapable
extends DefaultIdentifableBasedResource, Castable<FinancialPositionModel>, DomainIdentifiable,FinancialPositionModelStructureWritePermissionable,
		FinancialPositionModelStructureReadPermissionable {
	/**
	 * Creates a domain id for this model via the financial position model manager.
	 *
	 * @return The created domain id
	 */
	public default int createDomainID() {
		// Each of the domain ID methods hands the underlying model, not this resource, to the
		// financial position model manager.
		return SummaRoot.current().getRestFinancialPositionModelManager().createDomainID(getCastedInstance());

	}

	/**
	 * Removes the domain id of this model via the financial position model manager.
	 *
	 */
	public default void removeDomainID() {
		SummaRoot.current().getRestFinancialPositionModelManager().removeDomainID(getCastedInstance());

	}

	/**
	 * Registers the domain id of this model via the financial position model manager.
	 */
	public default void registerDomainID() {
		SummaRoot.current().getRestFinancialPositionModelManager().registerDomainID(getCastedInstance());
	}

	public default URIPathSegment getPathSegment() {
		// Uses the same encoding as the group resource, so a general ledger and its group share
		// one segment under different parents.
		return URIPathSegment.valueOf(AbstractDynamicRQLResourceManager.encode(getDomainID()));
	}

	public default Resource getParentResource() {

		return SummaRoot.current().getRestFinancialPositionModelManager();
	}

	@Read
	public default void read(final _FinancialPositionModelRQLCapable.Read message) {
		final FinancialPositionModel model = getCastedInstance();

		final UIName uiName = SkinUtil.createUIName(model);
		// The plain name is the UI name's default value in the current data format context, and
		// the same UI name also feeds uiName and anyName.
		message.setName(uiName.getDefaultValue(BaseLocaleManager.getDataFormatContext()));
		message.setUiName(uiName);
		message.setAnyName(AnyName.valueOf((NameData) uiName));

		message.setParent(model.getParent());
		message.setLevel(RQLUtil.calculateLevel(model, false));
		message.setIcon(model.getSymbol());
		message.setDescription(RQLUtil.getBinary(model.getMediaDocument()));
		message.setId((ID) ID.TYPE.convert((Data) VarChar.valueOf(model.getMnemonic())));

		// GeneralLedger is tested first, so a statistic book is reported as STATISTICAL_LEDGER,
		// takes its import flag from isSusaImportEnabled and gets no group.
		if (model instanceof GeneralLedger) {
			if (((GeneralLedger) model).isStatisticBook()) {
				message.setType(AccountHierarchyType.STATISTICAL_LEDGER);
				message.setIsImportTarget(((GeneralLedger) model).isSusaImportEnabled());
			} else {
				// A regular general ledger reports its group mnemonic as the group ID, is always
				// an import target and carries the group built from itself.
				message.setType(AccountHierarchyType.GENERAL_LEDGER);
				/* Only general ledgers carry a group mnemonic. */
				String gsMnemonic = ((GeneralLedger) model).getGsMnemonic();
				assert gsMnemonic != null;
				message.setAccountHierarchyGroupID(ID.valueOf(gsMnemonic));
				message.setIsImportTarget(true);
				message.setAccountHierarchyGroup(new AccountHierarchyGroup((GeneralLedger) model));
			}
		} else if (model instanceof SubLedger) {
			// A sub ledger points at its general ledger and reports that ledger's group, so all
			// sub ledgers of one ledger share the same group.
			message.setGeneralLedger(((SubLedger) model).getGeneralLedger());
			message.setType(AccountHierarchyType.SUBLEDGER);
			message.setAccountHierarchyGroup(new AccountHierarchyGroup(((SubLedger) model).getGeneralLedger()));
			message.setIsImportTarget(true);
		} else if (model instanceof StatisticModel) {
			message.setType(AccountHierarchyType.ANALYSIS);
			// An analysis model is never an import target; its transaction category is looked up
			// by the OID stored in its assignment state config.
			final long oid = ((StatisticModel) model).getPersistentAssignmentStateConfig().getTransactionCategoryOID();
			message.setTransactionTypeCategory((TransactionCategory) IdentifiableManager.current().getIdentifiableThrowRuntimeException(oid));
			message.setIsImportTarget(false);
		} else {
			throw new IllegalStateException("snh: Unknown financial position model!");
		}
		// Root is set last, so it is only written when one of the type branches has succeeded.
		message.setRoot(model.getRoot_2());
	}

	@Update
	public default void update(final _FinancialPositionModelRQLCapable.Update message) throws ResourceException {
		final FinancialPositionModel model = (FinancialPositionModel) getCastedInstance();

		// Each getter takes the current value as its default, so fields absent from the message
		// keep their value; a null parent resource clears the parent.
		WorkspaceFolderRQLCapable workspaceParent = (WorkspaceFolderRQLCapable) message.getParent(model.getParent());
		model.setParent(workspaceParent != null ? (Folder) workspaceParent : null);

		RQLUtil.updateUIName(model, message.getUiName(SkinUtil.createUIName(model)));

		final Symbol icon = message.getIcon(model.getSymbol());
		RQLParameterUpdateHelper.updateSymbol(icon, () -> model.setSymbol(icon));

		// The description is only replaced when the message carries one; a missing description
		// leaves the model's description unchanged.
		final Binary description = message.getDescription(null);
		if (description != null) {
			model.setDescription(RQLUtil.toMediaDocument(description));
		}

		model.setMnemonic(message.getId(ID.valueOf(model.getMnemonic())).stringValue());

		final ID accountHierarchyGroup = message.getAccountHierarchyGroupID(null);
		// For a statistic book the import flag is updated and any group ID is ignored; for any
		// other general ledger the group mnemonic is replaced only when one is sent.
		if (model instanceof GeneralLedger) {
			if (((GeneralLedger) model).isStatisticBook()) {
				((GeneralLedger) model).setSusaImportEnabled(message.isisImportTarget(((GeneralLedger) model).isSusaImportEnabled()));
			} else if (accountHierarchyGroup != null) {
				((GeneralLedger) model).setGsMnemonic(accountHierarchyGroup.stringValue());
			}
		} else {
			// Any other model rejects a group ID, after parent, name, icon, description and
			// mnemonic have already been set on it.
			if (accountHierarchyGroup != null) {
				throw new IllegalUserActionException((Data) UIText.DE("Das Kürzel für 'Kürzel inkl. Nebenbücher' darf nur für Hauptbücher vergeben werden!"));
			}
		}
	}

	@Delete
	public default void deleteResource() {
		delete();
	}

	@Child("P")
	public default GeneralLedgerCarriedForwardRQLInformation getGeneralLedgerCarriedForwardRQLInformation() {

		// A new carried-forward information object wrapping this resource is built on each access
		// of child P.
		return new GeneralLedgerCarriedForwardRQLInformation(this);
	}

	default boolean hasSectionReadAccess() {
		// Checks the section access permission for this object's ID; the group manager's read uses
		// this check to filter ledgers.
		return com.calnolio.permission.SecurityManager.current()
			.hasPermission(SummaPermissions.HierarchyPermissions.createSectionAccessPermission(getObjectID()));
	}

	default boolean hasSectionWriteAccess() {
		return com.calnolio.permission.SecurityManager.current()
			.hasPermission(SummaPermissions.HierarchyPermissions.createSectionModifyPermission(getObjectID()));
	}

	@Override
	default boolean hasValueReadAccess() {
		// Value read access uses the same section access permission as hasSectionReadAccess.
		return com.calnolio.permission.SecurityManager.current()
			.hasPermission(SummaPermissions.HierarchyPermissions.createSectionAccessPermission(getObjectID()));
	}

	@Override
	default boolean hasValueWriteAccess() {
		// Value write access needs the section booking permission, not the modify permission used
		// by hasSectionWriteAccess.
		return com.calnolio.permission.SecurityManager.current()
			.hasPermission(SummaPermissions.HierarchyPermissions.createSectionBookingPermission(getObjectID()));
	}
}
