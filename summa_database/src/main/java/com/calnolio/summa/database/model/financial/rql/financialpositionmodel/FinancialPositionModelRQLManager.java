/*
 * Serves financial position models as REST resources. A create request goes through a switch on
 * the account hierarchy type, which builds a sub-ledger, a statistic model or a statistical
 * general ledger, each under the given workspace folder. A read request writes every financial
 * position model workspace the caller may read, and child lookup resolves a path segment to a
 * position model. Creation first checks the request inputs against the chosen type, and the
 * FI_BASIS license module must be present for the license check to pass.
 */
package com.calnolio.summa.database.model.financial.rql.financialpositionmodel;

import com.calnolio.identifiable.database.model.util.ObjectUtil;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.workspace.AbstractWorkspaceFolder;
import com.calnolio.sarah.database.model.workspace.rql.RQLParameterUpdateHelper;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.summa.database.model.AccountHierarchyType;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.ledger.AbstractLedger;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedger;
import com.calnolio.summa.database.model.financial.ledger.LedgerFactory;
import com.calnolio.summa.database.model.financial.rql.financialpositionmodel._message._FinancialPositionModelRQLManager;
import com.calnolio.summa.database.model.statistic.StatisticModel;
import com.calnolio.summa.shared.container.TransactionCategoryStatisticModelConfigContainer;
import com.calnolio.summa.shared.ledger.LedgerCreationInfo;

import java.util.List;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.ID;
import ln.base_data.text.NameData;
import ln.base_data.text.URIPathSegment;
import ln.base_locale.BaseLocaleManager;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import lombok.SneakyThrows;
import calnolio.api.rest.annotations.Child;
import calnolio.api.rest.annotations.Create;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.operation.OperationException;

public class FinancialPositionModelRQLManager extends AbstractDynamicRQLResourceManager<FinancialPositionModel> implements LicenseModuleCheckerCapable, FinancialPositionModelStructureWritePermissionable, DefaultObjectGraphMember {
	
	private static int					counter					= 0;
	
	@Override
	@SneakyThrows
	public void checkLicenseModule() {
		// The module is checked against the installed license's module set, and a missing module
		// raises IllegalUserActionException; @SneakyThrows lets this checked exception leave a
		// method declared without throws.
		LicenseModule module = LicenseModule.FI_BASIS;
		if (!LicenseController.getInstance().getLicense().getLicenseModules().contains(module))
			throw new IllegalUserActionException(UIText.textDE("Ihnen fehlt die Lizenz '%1', um Haupt-, Neben- oder Statistikbücher verwenden zu können!")
					.param("%1", module.getTechnicalName()).build());
	}
	
	/**
	 * Passes the fixed term "VT" to the superclass, in the same way the carried-forward resource
	 * passes "P".
	 */
	public FinancialPositionModelRQLManager() {
		super("VT");
	}
	
	/**
	 * Reads all request fields first, with null or ID.NIL passed as defaults for the optional
	 * ones, and then builds a model for the requested type. Each case validates its inputs, builds
	 * the model, applies the icon through RQLParameterUpdateHelper and the UI name through
	 * RQLUtil, and returns the new model.
	 */
	@Create
	@SneakyThrows
	public FinancialPositionModelRQLCapable create(_FinancialPositionModelRQLManager.Create message) throws ResourceException {
		UIName uiName = message.getUiName();
		AbstractWorkspaceFolder parent = (AbstractWorkspaceFolder) message.getParent();
		ID id = message.getId();
		Symbol icon = message.getIcon();
		// Resolving the type up front means a missing type fails with a user-facing message rather
		// than with a null switch.
		AccountHierarchyType type = requireAccountHierarchyType(message);
		ID accountHierarchyGroupID = message.getAccountHierarchyGroupID(ID.NIL);
		FinancialPositionModelRQLCapable generalLedger = message.getGeneralLedger(null);
		TransactionCategory transactionTypeCategory = (TransactionCategory) message.getTransactionTypeCategory(null);
		
		// Input rules per case: SUBLEDGER needs a general ledger and forbids a category; ANALYSIS
		// needs a category and forbids a general ledger; STATISTICAL_LEDGER forbids both.
		switch (type) {
		case SUBLEDGER:
			validateTransactionCategory(transactionTypeCategory, false);
			validateGeneralLedger(generalLedger, true);
			LedgerCreationInfo.Builder subLedgerInfoBuilder = new LedgerCreationInfo.Builder();
			// The sub-ledger is tied to the given general ledger's identifiable view. The builder
			// gets only the default-locale string of the name, with the id string as mnemonic.
			subLedgerInfoBuilder.newSubLedger(generalLedger.createIdentifiableView()).setName(uiName.getDefaultValue(BaseLocaleManager.getDataFormatContext()).stringValue()).setMnemonic(id.stringValue());
			RQLParameterUpdateHelper.updateSymbol(icon, () -> subLedgerInfoBuilder.setSymbol(icon));
			AbstractLedger subLedger = LedgerFactory.createLedger(subLedgerInfoBuilder.build(), parent);
			// Applies the full UIName after creation, because the builder only received its
			// default-locale string.
			RQLUtil.updateUIName(subLedger, uiName);
			return subLedger;
		
		case ANALYSIS:
			validateTransactionCategory(transactionTypeCategory, true);
			validateGeneralLedger(generalLedger, false);
			// The default statistic configuration is looked up by the category's object ID. The
			// name here uses UILocaleManager's data format context, while the ledger branches use
			// BaseLocaleManager's.
			TransactionCategoryStatisticModelConfigContainer configContainer = TransactionCategoryStatisticModelConfigContainer.getDefault(transactionTypeCategory.getObjectID());
			StatisticModel model = new StatisticModel(configContainer, (NameData) uiName.getDefaultValue(UILocaleManager.getInstance().getDataFormatContext()), true, false);
			// Unlike the ledger branches, where LedgerFactory receives the parent, the statistic
			// model gets its parent and mnemonic set after it is constructed.
			model.setParent(parent);
			model.setMnemonic(id.stringValue());
			RQLParameterUpdateHelper.updateSymbol(icon, () -> model.setSymbol(icon));
			RQLUtil.updateUIName(model, uiName);
			return model;
			
		case STATISTICAL_LEDGER:
			validateTransactionCategory(transactionTypeCategory, false);
			validateGeneralLedger(generalLedger, false);
			LedgerCreationInfo.Builder generalLedgerInfoBuilder = new LedgerCreationInfo.Builder();
			// A statistical ledger is built as a general ledger with debit-equals-credit turned
			// off. Its group mnemonic comes from accountHierarchyGroupID, which is ID.NIL when the
			// request leaves it out.
			generalLedgerInfoBuilder.newGeneralLedger().setDebitEqualsCredit(false).setName(uiName.getDefaultValue(BaseLocaleManager.getDataFormatContext()).stringValue()).setMnemonic(id.stringValue())
					.setGsMnemonic(accountHierarchyGroupID.stringValue());
			RQLParameterUpdateHelper.updateSymbol(icon, () -> generalLedgerInfoBuilder.setSymbol(icon));
			AbstractLedger generalLedger1 = LedgerFactory.createLedger(generalLedgerInfoBuilder.build(), parent);
			RQLUtil.updateUIName(generalLedger1, uiName);
			return generalLedger1;
		// A general ledger can never be created through this resource; the message states that
		// only one general ledger may exist.
		case GENERAL_LEDGER:
			throw new IllegalUserActionException(UIText.DE("Es darf nur ein Hauptbuch existieren!"));
		
		}
		// Reached only by an AccountHierarchyType constant that none of the cases handles.
		throw new IllegalStateException("snh: Unknown financial position model!");
	}
	
	@SneakyThrows
	private void validateTransactionCategory(TransactionCategory transactionCategory, boolean mustExist) {
		if (mustExist && transactionCategory == null) {
			throw new IllegalUserActionException(UIText.DE("Bitte geben Sie eine Bewegungsartenkategorie an!"));
		} else if (!mustExist && (transactionCategory != null)) { throw new IllegalUserActionException(UIText.DE("Sie können keine Bewegungsartenkategorie angeben!")); }
	}
	
	@SneakyThrows
	public void validateGeneralLedger(FinancialPositionModelRQLCapable financialPositionModel, boolean mustExist) {
		if (mustExist && !(financialPositionModel instanceof GeneralLedger)) {
			throw new IllegalUserActionException(UIText.DE("Sie haben den falschen Arbeitsbereich angegeben. Bitte geben Sie ein Hauptbuch an!"));
		} else if (!mustExist && financialPositionModel != null) {
			throw new IllegalUserActionException(UIText.DE("Sie können keine Hauptbücher angeben!"));
		}
	}
	
	@Child
	public FinancialPositionModelRQLCapable getChild(URIPathSegment name) throws OperationException {
		return (FinancialPositionModelRQLCapable) readResource(name, this);
	}
	
	private AccountHierarchyType requireAccountHierarchyType(_FinancialPositionModelRQLManager.Create message) throws ResourceException {
		// ObjectUtil.requireNonNull rejects a null type with the given message.
		AccountHierarchyType type = message.getType();
		ObjectUtil.requireNonNull(type, UIText.DE("Bitte geben Sie einen Arbeitsbereichtyp an!"));
		
		return type;
	}
	
	@Read
	@SneakyThrows
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void read(_FinancialPositionModelRQLManager.Read message) {
		// The raw double cast turns the workspace list into FinancialPositionModel elements. The
		// same message is filled and written once per readable model, so with no readable models
		// nothing is written.
		for (FinancialPositionModel positionModel : (List<FinancialPositionModel>) (List) SummaRoot.current().getWorkspaceManager().getAllWorkspaces(FinancialPositionModel.class)) {
			if (positionModel.hasSectionReadAccess()) {
				message.setFinancialPositionModelRQLCapable(positionModel);
				message.write();
			}
		}
	}
	
	@Override
	public String getIdentificationName() {
		return "FinancialPositionModelRQLManager";
	}
	
	public static String	IDENTIFICATION_NAME	= "FinancialPositionModelRQLManager";
	
	/**
	 * Both framework constructors, taking a LogConstructorElement or an
	 * InstanceConstructorElement, pass the element straight to the superclass.
	 */
	public FinancialPositionModelRQLManager(LogConstructorElement element) {
		super(element);
	}
	
	public FinancialPositionModelRQLManager(InstanceConstructorElement element) {
		super(element);
	}
	
}
