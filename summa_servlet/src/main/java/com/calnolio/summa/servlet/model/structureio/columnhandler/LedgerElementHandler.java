/*
 * Exports ledger-like financial position models (general ledgers, sub-ledgers and statistic
 * models) as rows of a structure output, and rejects every attempt to create, move, re-icon or
 * re-format them. getAllIdentifiables supplies every FinancialPositionModel workspace,
 * createOutputElement maps each one to a type string, and createElementColumnWriters attaches
 * writers that fill the extra columns declared in addSpecificColumnsForOutput. Each writer emits a
 * single column block, tracked by a pending flag that the first processNextColumnBlock clears.
 * Read access depends on a section access permission derived from the ledger.
 */
package com.calnolio.summa.servlet.model.structureio.columnhandler;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.lisa.datawrapper.data.DataType;
import com.calnolio.lisa.datawrapper.data.DataTypes;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.sarah.shared.misc.SarahPermissions;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedger;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedgerCarriedForwardConfiguration;
import com.calnolio.summa.database.model.financial.ledger.SubLedger;
import com.calnolio.summa.database.model.statistic.StatisticModel;
import com.calnolio.summa.servlet.model.structureio.read.RowOutputHandler;
import com.calnolio.summa.servlet.web.action.LNActionException;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.positionelement.PositionModelType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

public final class LedgerElementHandler extends ElementHandler<FinancialPositionModel> {

	/**
	 * Package-visible category string, used by getCategory, by every output container and in the
	 * wrong-category error message.
	 */
	static final String LEDGER_TYPE = "Ledger";
	/**
	 * Type strings written per row. STATISTIC_LEDGER_TYPE is shared by statistic general ledgers
	 * and by statistic models that are not transaction-category models.
	 */
	private static final String GENERAL_LEDGER_TYPE = "GeneralLedger";
	private static final String SUB_LEDGER_TYPE = "SubLedger";
	private static final String SCHEDULE_TYPE = "Schedule";
	private static final String STATISTIC_LEDGER_TYPE = "StatisticLedger";

	/**
	 * Keys of the extra output columns; each writer clears and sets only the keys it owns.
	 */
	public static final String COLUMN_LEDGER_CATEGORY = "LedgerCategory";
	public static final String COLUMN_GENERAL_LEDGER_CATEGORY = "GeneralLedgerCategory";
	public static final String COLUMN_TRANSACTION_CATEGORY = "TransactionCategoryOID";
	public static final String COLUMN_TRANSFER_ACCOUNT = "TransferAccountOID";
	public static final String COLUMN_TRANSFER_TRANSACTION_TYPE = "TransferTransactionTypeOID";
	public static final String COLUMN_TRANSFER_INCLUDE_PARTNERS = "TransferIncludePartners";
	public static final String COLUMN_TRANSFER_RETAIN_POSTING_TRANSACTION_TYPE = "TransferRetainPostingTransactionType";
	public static final String COLUMN_DATA_IMPORT_ENABLED = "DataImportEnabled";

	public LedgerElementHandler(Set<String> activeWorkspacesToIncludeInOutput) {
		super(activeWorkspacesToIncludeInOutput);
	}

	@Override
	protected ElementType getElementType() {
		// Ledgers are reported as non-root elements.
		return ElementType.NON_ROOT;
	}

	@Override
	protected Iterator<? extends Identifiable> getAllIdentifiables() {
		// Every element returned here must be a subtype that createOutputElement recognises, or
		// output fails with IllegalStateException.
		return SummaRoot.current().getWorkspaceManager().getAllWorkspaces(FinancialPositionModel.class).iterator();
	}

	@Override
	protected boolean structureColumnMatchesType(@NotNull String structureColumn, @NotNull String type) {
		// Matching columns to a type is part of creation, which this handler never supports, so
		// the method always throws.
		throw new UnsupportedOperationException("Ledger-Elements cannot be created!");
	}

	@Override
	protected void fillDeepIdentifiableList(List<FinancialPositionModel> seenObjects, FinancialPositionModel identifiable) {
		// Ledgers contribute no nested elements: the deep list gains only the ledger itself.
		seenObjects.add(identifiable);
	}

	@Override
	protected FinancialPositionModel doCreateElement(String cmd, @NotNull Name name, String type, String iconID, int reportingClientID, @NotNull StructureColumnHandler columnHandler, @NotNull RowContext<ElementHandler<?>> rowContext) {
		throw new UnsupportedOperationException("Ledger-Elements cannot be created via http!");
	}

	@Override
	protected void moveElement(String id, String coItem, int moveMode, @NotNull RowContext<ElementHandler<?>> rowContext) {
		throw new UnsupportedOperationException("Ledger-Elements cannot be moved via http!");
	}

	@Override
	public LicenseModule getLicenseModule(Identifiable identifiable) {
		// The license module is fixed and ignores the argument.
		return LicenseModule.FI_BASIS;
	}

	@NotNull
	@Override
	protected Permission getModifyPermission() {
		// Changes require the workspace-manager customizing permission, which is the same for
		// every ledger.
		return SarahPermissions.CustomizingPermissions.ConfigureWorkspaceManager;
	}

	@Override
	protected Permission getReadPermission(FinancialPositionModel identifiable) {
		// The read permission is built from the ledger's workspace OID.
		return SummaPermissions.HierarchyPermissions.createSectionAccessPermission(identifiable.getWorkspaceOID());
	}

	@Override
	protected void setRowFormatID(int rowFormatID) throws LNActionException {
		// Always fails, naming the element in the German message.
		throw LNActionException.createInternalError(UIText.textDE("Für das Element '%1' kann die RowFormatID nicht gesetzt werden!").param("%1", getElement().getName()).build());
	}

	@Override
	protected void setSymbol(Symbol symbol) throws LNActionException {
		throw LNActionException.createInternalError(UIText.textDE("Für das Element '%1' kann das Icon nicht gesetzt werden!").param("%1", getElement().getName()).build());
	}

	@Override
	protected void addSpecificColumnsForOutput(Map<String, DataType> structureColumnDefinition) {
		// The two category columns hold mnemonics as unlimited text.
		structureColumnDefinition.put(COLUMN_LEDGER_CATEGORY, DataTypes.VARCHAR_UNLIMITED);
		structureColumnDefinition.put(COLUMN_GENERAL_LEDGER_CATEGORY, DataTypes.VARCHAR_UNLIMITED);

		// OID columns are declared LONG, but the writers fill them with decimal strings from
		// Long.toString.
		structureColumnDefinition.put(COLUMN_TRANSACTION_CATEGORY, DataTypes.LONG);
		structureColumnDefinition.put(COLUMN_TRANSFER_ACCOUNT, DataTypes.LONG);
		structureColumnDefinition.put(COLUMN_TRANSFER_TRANSACTION_TYPE, DataTypes.LONG);
		// Boolean columns receive the strings "true" or "false" from Boolean.toString.
		structureColumnDefinition.put(COLUMN_TRANSFER_INCLUDE_PARTNERS, DataTypes.BOOLEAN);
		structureColumnDefinition.put(COLUMN_TRANSFER_RETAIN_POSTING_TRANSACTION_TYPE, DataTypes.BOOLEAN);
		structureColumnDefinition.put(COLUMN_DATA_IMPORT_ENABLED, DataTypes.BOOLEAN);
	}

	@Override
	@NotNull
	protected OutputElementContainer createOutputElement(@NotNull FinancialPositionModel currentElement) {
		// The type depends on the subtype and is checked in this order. A GeneralLedger with
		// isStatisticBook true gives "StatisticLedger", otherwise "GeneralLedger". A
		// StatisticModel of type TransactionCategory gives "Schedule", and any other statistic
		// model gives "StatisticLedger".
		String type = null;

		if (currentElement instanceof GeneralLedger) {
			GeneralLedger gl = (GeneralLedger) currentElement;
			type = gl.isStatisticBook() ? STATISTIC_LEDGER_TYPE : GENERAL_LEDGER_TYPE;
		} else if (currentElement instanceof SubLedger) {
			type = SUB_LEDGER_TYPE;
		} else if (currentElement instanceof StatisticModel) {
			PositionModelType pmType = ((StatisticModel) currentElement).getPositionModelType();
			type = pmType == PositionModelType.TransactionCategory ? SCHEDULE_TYPE : STATISTIC_LEDGER_TYPE;
		} else {
			// Any other FinancialPositionModel subtype is rejected, so a new subtype needs its own
			// branch here.
			throw new IllegalStateException("unknown ledger type: " + currentElement.getClass().getName());
		}

		// The category argument is always LEDGER_TYPE, so each row carries the fixed category next
		// to its specific type; the icon ID comes from the ledger's symbol.
		return OutputElementContainer.create(currentElement, null, 0, type, LEDGER_TYPE, currentElement.getSymbol().getIconID(), null);
	}

	@Override
	protected List<ElementColumnWriter<?>> createElementColumnWriters(FinancialPositionModel sourceElement) {
		// Every element gets the mnemonic writer first, plus at most one more. Sub-ledgers get the
		// carried-forward writer, statistic general ledgers the data-import writer, and
		// transaction-category statistic models the transaction-category writer. Plain general
		// ledgers and other statistic models get only the mnemonic.
		List<ElementColumnWriter<?>> elementColumnWriters = new ArrayList<>();
		elementColumnWriters.add(new LedgerCategoryWriter(sourceElement));
		if (sourceElement instanceof SubLedger) {
			elementColumnWriters.add(new CarriedForwardWriter((SubLedger) sourceElement));
		} else if (sourceElement instanceof GeneralLedger && ((GeneralLedger) sourceElement).isStatisticBook()) {
			elementColumnWriters.add(new DataImportWriter((GeneralLedger) sourceElement));
		} else if (sourceElement instanceof StatisticModel) {
			StatisticModel statisticModel = (StatisticModel) sourceElement;
			PositionModelType pmType = statisticModel.getPositionModelType();
			if (pmType == PositionModelType.TransactionCategory) {
				elementColumnWriters.add(new TransactionCategoryWriter(statisticModel));
			}
		}
		return elementColumnWriters;
	}

	@Override
	@NotNull
	public UIName getWorkspaceName() {
		return UIName.DE("Kontenhierarchien");
	}

	@Override
	protected FinancialPositionModel checkAccessibility(Identifiable identifiable, boolean readAccessShouldBeChecked) throws LNActionException {
		// Any identifiable that is not a FinancialPositionModel is reported as an internal error
		// naming the ledger category.
		if (identifiable instanceof FinancialPositionModel) {
			FinancialPositionModel ledger = (FinancialPositionModel) identifiable;
			// When no read check is requested, the cast ledger is returned unchecked.
			if (!readAccessShouldBeChecked) {
				return ledger;
			}
			// This check builds the permission from the ledger's object ID, whereas
			// getReadPermission uses its workspace OID.
			boolean hasPermission = SecurityManager.current().hasPermission(SummaPermissions.HierarchyPermissions.createSectionAccessPermission(ledger.getObjectID()));
			if (!hasPermission) {
				throwReadDenied(ledger);
			}
			return ledger;
		}
		throw LNActionException.createInternalError(
			UIText.textDE("Das Objekt mit der oid '%1' ist nicht Teil der Category '%2'!").param("%1", identifiable.getObjectID()).param("%2", Text.valueOf(LEDGER_TYPE)).build()
		);
	}

	@Override
	protected AttributableDimensionType getAttributableDimensionType() {
		// No attributable dimension, which agrees with supportsAttributables returning false.
		return null;
	}

	@Override
	protected boolean supportsAttributables() {
		return false;
	}

	@Override
	public long getWorkspaceOID() {
		// Ledgers have no single workspace OID, so any caller asking for one fails.
		throw new UnsupportedOperationException("no workspace oid for ledgers!");
	}

	@Override
	public String getCategory() {
		return LEDGER_TYPE;
	}

	/**
	 * Writes the ledger's mnemonic into the LedgerCategory column as one block.
	 */
	private static class LedgerCategoryWriter extends ElementColumnWriter<FinancialPositionModel> {
		/**
		 * True until the single block is written; each writer serves only one element.
		 */
		private boolean pending = true;

		private LedgerCategoryWriter(FinancialPositionModel element) {
			super(element);
		}

		@Override
		protected boolean hasNextColumnBlock() {
			return pending;
		}

		@Override
		protected void clearColumnValues(RowOutputHandler rowOutputHandler) {
			rowOutputHandler.clearValue(COLUMN_LEDGER_CATEGORY);
		}

		@Override
		protected void processNextColumnBlock(RowOutputHandler rowOutputHandler) throws RowOutputHandler.OutputRowFilteredException {
			// A second call breaks the iterator-style contract and throws NoSuchElementException.
			if (!hasNextColumnBlock()) {
				throw new NoSuchElementException("snh: iterator has no elements.");
			}
			// The flag is cleared before setValue, so the writer counts as exhausted even if
			// setValue throws OutputRowFilteredException.
			pending = false;
			rowOutputHandler.setValue(COLUMN_LEDGER_CATEGORY, getElement().getMnemonic());
		}
	}

	/**
	 * Writes the sub-ledger's carry-forward settings into the transfer columns and its general
	 * ledger's mnemonic into GeneralLedgerCategory.
	 */
	private static class CarriedForwardWriter extends ElementColumnWriter<SubLedger> {

		private boolean pending = true;

		private CarriedForwardWriter(SubLedger element) {
			super(element);
		}

		@Override
		protected boolean hasNextColumnBlock() {
			return pending;
		}

		@Override
		protected void clearColumnValues(RowOutputHandler rowOutputHandler) {
			// Clears exactly the five columns that processNextColumnBlock sets, so no value from a
			// previous row is left behind.
			rowOutputHandler.clearValue(COLUMN_GENERAL_LEDGER_CATEGORY);
			rowOutputHandler.clearValue(COLUMN_TRANSFER_ACCOUNT);
			rowOutputHandler.clearValue(COLUMN_TRANSFER_TRANSACTION_TYPE);
			rowOutputHandler.clearValue(COLUMN_TRANSFER_INCLUDE_PARTNERS);
			rowOutputHandler.clearValue(COLUMN_TRANSFER_RETAIN_POSTING_TRANSACTION_TYPE);
		}

		@Override
		protected void processNextColumnBlock(RowOutputHandler rowOutputHandler) throws RowOutputHandler.OutputRowFilteredException {
			if (!hasNextColumnBlock()) {
				throw new NoSuchElementException("snh: iterator has no elements.");
			}
			pending = false;

			SubLedger subLedger = getElement();
			// The configuration is dereferenced without a null check, but its account and
			// transaction type may each be null.
			GeneralLedgerCarriedForwardConfiguration carriedForwardConfiguration = subLedger.getGeneralLedgerCarriedForwardConfiguration();
			BookableAccount wantedAccount = carriedForwardConfiguration.getAccount();
			TransactionType wantedTransactionType = carriedForwardConfiguration.getTransactionType();

			rowOutputHandler.setValue(COLUMN_GENERAL_LEDGER_CATEGORY, subLedger.getGeneralLedger().getMnemonic());
			// A null account gives a null cell; an account with object ID 4711 gives "4711".
			rowOutputHandler.setValue(COLUMN_TRANSFER_ACCOUNT, wantedAccount == null ? null : Long.toString(wantedAccount.getObjectID()));
			rowOutputHandler.setValue(COLUMN_TRANSFER_TRANSACTION_TYPE, wantedTransactionType == null ? null : Long.toString(wantedTransactionType.getObjectID()));
			// The flags for keeping the original partner and the original transaction type are
			// written as "true" or "false".
			rowOutputHandler.setValue(COLUMN_TRANSFER_INCLUDE_PARTNERS, Boolean.toString(carriedForwardConfiguration.useOriginalPartner()));
			rowOutputHandler.setValue(COLUMN_TRANSFER_RETAIN_POSTING_TRANSACTION_TYPE, Boolean.toString(carriedForwardConfiguration.usesOriginalTransactionType()));
		}

	}

	/**
	 * Only attached to transaction-category statistic models; writes the transaction category OID
	 * from the persistent assignment-state configuration.
	 */
	private static class TransactionCategoryWriter extends ElementColumnWriter<StatisticModel> {
		private boolean pending = true;

		private TransactionCategoryWriter(StatisticModel element) {
			super(element);
		}

		@Override
		protected boolean hasNextColumnBlock() {
			return pending;
		}

		@Override
		protected void clearColumnValues(RowOutputHandler rowOutputHandler) {
			rowOutputHandler.clearValue(COLUMN_TRANSACTION_CATEGORY);
		}

		@Override
		protected void processNextColumnBlock(RowOutputHandler rowOutputHandler) throws RowOutputHandler.OutputRowFilteredException {
			if (!hasNextColumnBlock()) {
				throw new NoSuchElementException("snh: iterator has no elements.");
			}
			pending = false;

			StatisticModel statisticModel = getElement();
			// The OID is always written as a decimal string; this writer has no null branch.
			rowOutputHandler.setValue(COLUMN_TRANSACTION_CATEGORY, Long.toString(statisticModel.getPersistentAssignmentStateConfig().getTransactionCategoryOID()));
		}

	}

	/**
	 * Only attached to general ledgers with isStatisticBook true; reports whether data import is
	 * enabled.
	 */
	private static class DataImportWriter extends ElementColumnWriter<GeneralLedger> {
		private boolean pending = true;

		private DataImportWriter(GeneralLedger element) {
			super(element);
		}

		@Override
		protected boolean hasNextColumnBlock() {
			return pending;
		}

		@Override
		protected void clearColumnValues(RowOutputHandler rowOutputHandler) {
			rowOutputHandler.clearValue(COLUMN_DATA_IMPORT_ENABLED);
		}

		@Override
		protected void processNextColumnBlock(RowOutputHandler rowOutputHandler) throws RowOutputHandler.OutputRowFilteredException {
			if (!hasNextColumnBlock()) {
				throw new NoSuchElementException("snh: iterator has no elements.");
			}
			pending = false;

			GeneralLedger generalLedger = getElement();
			// The DataImportEnabled value comes from isSusaImportEnabled, written as "true" or
			// "false".
			rowOutputHandler.setValue(COLUMN_DATA_IMPORT_ENABLED, Boolean.toString(generalLedger.isSusaImportEnabled()));
		}
	}

}
