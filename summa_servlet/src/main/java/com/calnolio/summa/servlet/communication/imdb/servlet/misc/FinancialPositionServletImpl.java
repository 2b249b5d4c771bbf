/*
 * Creates ledger and statistic positions or folders under a parent, and updates existing ones, by
 * turning client containers into calls on the position model. Every create path builds a new
 * position, attaches it to the parent found by oid, applies the general information, the
 * debit/credit type when a data type container is given, and the dynamic attributes, then returns
 * a view of the new position. The update paths look up the existing position by oid and apply only
 * the parts passed non-null. All lookups go through one helper, which turns a missing object or
 * one of the wrong type into a ServerAccessException.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.ledger.LedgerPosition;
import com.calnolio.summa.database.model.account.saldoswitch.LedgerSaldoSwitchHandler;
import com.calnolio.summa.database.model.position.Position;
import com.calnolio.summa.database.model.statistic.StatisticPosition;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.communication.servlet.imdb.FinancialPositionServlet;
import com.calnolio.summa.shared.container.ParentPositionChangeProperties;
import com.calnolio.summa.shared.container.PositionSaldoSwitchContainer;
import com.calnolio.summa.shared.container.ValuePercentageConfigurationContainer;
import com.calnolio.summa.shared.container.accountupdate.DataTypeContainer;
import com.calnolio.summa.shared.container.positionupdate.GeneralPositionInformationContainer;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates and changes the positions and position folders of ledgers and statistic models.
 */
public class FinancialPositionServletImpl extends AbstractIMDBServlet implements FinancialPositionServlet {

	@Override
	@NotNull
	public IdentifiableView createLedgerPosition(long parentOid, @NotNull GeneralPositionInformationContainer generalInformation,
			@NotNull DataTypeContainer dataTypeContainer, @NotNull Map<String, Object> dynamicAttributesInfo,
			ParentPositionChangeProperties parentPositionChangeProperties) throws ServerAccessException {
		// The container's account type picks the kind of new position. Its debit/credit type is
		// set later, inside create.
		return create(new LedgerPosition(dataTypeContainer.getAccountType()), parentOid, generalInformation, dataTypeContainer,
				dynamicAttributesInfo, parentPositionChangeProperties);
	}

	@Override
	@NotNull
	public IdentifiableView createStatisticPosition(long parentOid, @NotNull GeneralPositionInformationContainer generalInformation,
			@NotNull DataTypeContainer dataTypeContainer, @NotNull Map<String, Object> dynamicAttributesInfo,
			ParentPositionChangeProperties parentPositionChangeProperties) throws ServerAccessException {
		return create(new StatisticPosition(dataTypeContainer.getAccountType()), parentOid, generalInformation, dataTypeContainer,
				dynamicAttributesInfo, parentPositionChangeProperties);
	}

	@Override
	@NotNull
	public IdentifiableView createLedgerPositionFolder(long parentOid, @NotNull GeneralPositionInformationContainer generalInformation,
			@NotNull Map<String, Object> dynamicAttributesInfo, ParentPositionChangeProperties parentPositionChangeProperties)
			throws ServerAccessException {
		// Folders are built with the boolean constructor and pass no data type container, so
		// create skips the debit/credit type for them.
		return create(new LedgerPosition(true), parentOid, generalInformation, null, dynamicAttributesInfo, parentPositionChangeProperties);
	}

	@Override
	@NotNull
	public IdentifiableView createStatisticPositionFolder(long parentOid, @NotNull GeneralPositionInformationContainer generalInformation,
			@NotNull Map<String, Object> dynamicAttributesInfo, ParentPositionChangeProperties parentPositionChangeProperties)
			throws ServerAccessException {
		return create(new StatisticPosition(true), parentOid, generalInformation, null, dynamicAttributesInfo, parentPositionChangeProperties);
	}

	@Override
	public void updatePositionFolder(long oid, @Nullable GeneralPositionInformationContainer generalInformation,
			@Nullable Map<String, Object> dynamicAttributesInfo, ParentPositionChangeProperties parentPositionChangeProperties)
			throws ServerAccessException {
		// Fails with ServerAccessException unless the oid names a FinancialPosition. After that,
		// only the general information and the dynamic attributes are applied, and each is skipped
		// when null.
		FinancialPosition folder = lookup(oid, FinancialPosition.class);
		applyGeneralInformation(folder, generalInformation);
		applyAttributes(folder, dynamicAttributesInfo);
	}

	/**
	 * Every part given is applied; a part passed as null stays as it is. A move to another parent follows the
	 * parent position change properties.
	 */
	@Override
	public void updatePosition(long oid, @Nullable GeneralPositionInformationContainer generalInformation,
			@Nullable DataTypeContainer dataTypeContainer, @Nullable IdentifiableView newParent,
			@Nullable PositionSaldoSwitchContainer saldoSwitch, @Nullable ValuePercentageConfigurationContainer valuePercentageConfig,
			@Nullable Map<String, Object> dynamicAttributesInfo, ParentPositionChangeProperties parentPositionChangeProperties)
			throws ServerAccessException {
		FinancialPosition position = lookup(oid, FinancialPosition.class);
		// A move happens only when a new parent is given and its object ID differs from the
		// current parent's, or when the position has no parent yet. For example, current parent 7
		// and newParent 7 leave the position where it is.
		if (newParent != null && (position.getParent() == null || position.getParent().getObjectID() != newParent.getObjectID())) {
			// The new parent must resolve to a Position. Null change properties fall back to the
			// defaults.
			position.setParentPosition(lookup(newParent.getObjectID(), Position.class), changeProperties(parentPositionChangeProperties));
		}
		// The position is moved first, so the remaining changes are applied to it in its new
		// place.
		applyGeneralInformation(position, generalInformation);
		applyDataType(position, dataTypeContainer);
		if (valuePercentageConfig != null) {
			position.setValuePercentageConfiguration(valuePercentageConfig);
		}
		// A saldo switch container is applied only to ledger positions and is ignored for any
		// other FinancialPosition.
		if (saldoSwitch != null && position instanceof LedgerPosition) {
			applySaldoSwitch((LedgerPosition) position, saldoSwitch);
		}
		applyAttributes(position, dynamicAttributesInfo);
	}

	@NotNull
	private static IdentifiableView create(@NotNull FinancialPosition position, long parentOid,
			@NotNull GeneralPositionInformationContainer generalInformation, @Nullable DataTypeContainer dataTypeContainer,
			@NotNull Map<String, Object> dynamicAttributesInfo, @Nullable ParentPositionChangeProperties parentPositionChangeProperties)
			throws ServerAccessException {
		// The parent is attached before the name and attributes are set, so they are applied to a
		// position already placed in the tree.
		position.setParentPosition(lookup(parentOid, Position.class), changeProperties(parentPositionChangeProperties));
		applyGeneralInformation(position, generalInformation);
		// Folders pass null here and keep whatever debit/credit type the constructor gave them.
		if (dataTypeContainer != null) {
			position.setDebitCreditType(dataTypeContainer.getDebitCreditType());
		}
		applyAttributes(position, dynamicAttributesInfo);
		return position.createIdentifiableView();
	}

	@NotNull
	private static ParentPositionChangeProperties changeProperties(@Nullable ParentPositionChangeProperties properties) {
		// Lets callers pass null and still hand a non-null value to setParentPosition.
		return properties != null ? properties : ParentPositionChangeProperties.getDefault();
	}

	private static void applyGeneralInformation(@NotNull FinancialPosition position, @Nullable GeneralPositionInformationContainer information) {
		if (information == null) {
			return;
		}
		// When a container is given, the name is always written. Symbol and row format are written
		// only when non-null, so this path cannot clear them.
		position.setName(information.getName(), true);
		if (information.getSymbol() != null) {
			position.setSymbol(information.getSymbol());
		}
		if (information.getRowFormatID() != null) {
			position.setRowFormatID(information.getRowFormatID());
		}
	}

	private static void applyDataType(@NotNull FinancialPosition position, @Nullable DataTypeContainer dataType) {
		if (dataType == null) {
			return;
		}
		// Account types are compared with equals, and changeAccountType is called only when they
		// differ. Resending the same type leaves the position untouched.
		if (!dataType.getAccountType().equals(position.getAccountType())) {
			position.changeAccountType(dataType.getAccountType(), false, false);
		}
		if (dataType.getDebitCreditType() != position.getDebitCreditType()) {
			position.setDebitCreditType(dataType.getDebitCreditType());
		}
	}

	/** Switches the saldo switch on, changes it or switches it off, as the container says. */
	private static void applySaldoSwitch(@NotNull LedgerPosition position, @NotNull PositionSaldoSwitchContainer saldoSwitch) {
		// The current state is read first, which gives four cases. Requested and already active
		// modifies the switch. Requested and inactive enables it. Not requested and active
		// disables it. Neither leaves it alone.
		boolean active = LedgerSaldoSwitchHandler.getInstance().isSaldoSwitchPosition(position);
		if (saldoSwitch.isSaldoSwitchActivated()) {
			if (active) {
				position.modifySaldoSwitch(saldoSwitch);
			} else {
				position.enableSaldoSwitch(saldoSwitch);
			}
		} else if (active) {
			position.disableSaldoSwitch();
		}
	}

	/** Whether values are shown while the position is expanded, and a ledger position's transaction category, come with the dynamic attributes. */
	private static void applyAttributes(@NotNull FinancialPosition position, @Nullable Map<String, Object> attributes)
			throws ServerAccessException {
		if (attributes == null) {
			return;
		}
		// Works on a copy, so removing the two special keys does not change the caller's map. It
		// also keeps those keys away from the generic attribute model.
		Map<String, Object> dynamicAttributes = new HashMap<>(attributes);
		Object showExpandedValues = dynamicAttributes.remove(SummaKeys.DPSectionParams.PropertiesDPSection.SHOW_EXPANDED_VALUES);
		if (showExpandedValues != null) {
			// The value must be a Boolean, otherwise the cast throws ClassCastException.
			position.setShowValuesWhileExpanded((Boolean) showExpandedValues);
		}
		Object category = dynamicAttributes.remove(SummaKeys.DPSectionParams.PropertiesDPSection.TRANSACTION_CATEGORY);
		// The category arrives as an IdentifiableView and is resolved to a TransactionCategory
		// through lookup. For non-ledger positions it is dropped, but it has already been removed
		// from the map.
		if (category != null && position instanceof LedgerPosition) {
			((LedgerPosition) position).validateAndSetTransactionCategory(lookup(((IdentifiableView) category).getObjectID(), TransactionCategory.class),
					true, false);
		}
		// The attribute model is called only when other keys remain. A map holding only
		// SHOW_EXPANDED_VALUES makes no call.
		if (!dynamicAttributes.isEmpty()) {
			SummaRoot.current().getAttributeValueModel().updateAttributeValues(position, dynamicAttributes);
		}
	}

	@NotNull
	private static <T> T lookup(long oid, @NotNull Class<T> type) throws ServerAccessException {
		try {
			Object found = IdentifiableManager.current().getIdentifiable(oid);
			// isInstance is false for null as well, so an object of the wrong class and a null
			// result both end as ServerAccessException.
			if (!type.isInstance(found)) {
				throw new ServerAccessException(new IdentifiableNotFoundException(oid));
			}
			return type.cast(found);
		} catch (IdentifiableNotFoundException e) {
			throw new ServerAccessException(e);
		}
	}
}
