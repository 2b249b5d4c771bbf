/*
 * Defines a financial position model whose own state, an assignment-state configuration, a
 * creatable-elements configuration, a reference-restriction flag and a debit-equals-credit flag,
 * is kept in four transactional fields at indices 9 to 12, after the nine inherited ones, and read
 * and written through the current Transaction's change manager. A model is built either from a
 * configuration container, which also creates and names a root StatisticPosition, or from XML that
 * getLNXMLElement writes. createCopy duplicates a model under a workspace-unique name in three
 * passes: copy the position tree with its accounts, copy the root's accounts, then walk original
 * and copy in parallel to point same-model references and formula variables at the copied
 * positions.
 */
package com.calnolio.summa.database.model.statistic;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.NameManager;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.SectionClass;
import com.calnolio.lisa.doc.html.MediaContent;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.util.Resources;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.workspace.AbstractWorkspaceFolder;
import com.calnolio.sarah.database.model.workspace.WorkspaceElement;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.sarah.shared.misc.TreeSectionClass;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.account.PositionAccount;
import com.calnolio.summa.database.model.financial.CreatableElementsConfiguration;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.database.model.financial.calculated.CalculatedPosition;
import com.calnolio.summa.database.model.financial.calculated.FormulaCalculationDelegate;
import com.calnolio.summa.database.model.financial.reference.ReferencePosition;
import com.calnolio.summa.database.model.position.Position;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.container.CreatableWorkspaceElement;
import com.calnolio.summa.shared.container.FinancialPositionModelConfigContainer;
import com.calnolio.summa.shared.container.StatisticModelAssignmentSet;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.container.calculatedposition.FormulaCalculationDelegateContainer;
import com.calnolio.summa.shared.container.referencePosition.ReferencePositionContainer;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.positionelement.PositionModelType;
import com.calnolio.summa.shared.positionelement.TypeOwnerTreeDataNode;
import com.calnolio.user.database.model.UserModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_log.Logger;
import ln.base_util.Util;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoable;
import ln.imdb.veto.KillingVetoableSet;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StatisticModel extends FinancialPositionModel
   implements PersistentListenerSubject, PersistentAssignmentStateConfigOwner, DefaultObjectGraphMember
{

	/**
	 * Written as the versionID attribute by getLNXMLElement.
	 */
	private static String VERSION_ID = "1.0";
	/**
	 * Prefix for getPositionNamespace. The model's object ID is appended to it, so a model with ID
	 * 42 gets "statPosition_42".
	 */
	private static String POSITION_NAMESPACE_PREFIX = "statPosition_";
	/**
	 * Prefix for getAccountNamespace. It is built the same way as the position namespace, e.g.
	 * "statAccount_42".
	 */
	private static String ACCOUNT_NAMESPACE_PREFIX = "statAccount_";
	/**
	 * Namespace for mnemonics of statistic models. createCopy uses it to make the copy's mnemonic
	 * unique, and getNamespace returns it.
	 */
	public static String STATISTIC_MODEL_MNEMONIC_NAMESPACE =
         "statisticModelMnemonicNameSpace";
	
	/**
	 * Plain holders for the four own fields. _ln_setFieldValue fills them and _ln_getFieldValue
	 * returns them. Other code reads them through getStoredField, so the current transaction's
	 * view is used.
	 */
	private PersistentAssignmentStateConfig config;
	
	private CreatableElementsConfiguration creatableElementsConfiguration;
	private boolean referenceSelectionRestricted;
	/** <code>true</code> if debit equals credit */
	private boolean debitEqualsCredit;
	/**
	 * Field indices relative to this class. getStoredField and setStoredField add 9, so
	 * CONFIG_FIELD_INDEX 0 is persistent field 9 and DEBIT_EQUALS_CREDIT_FIELD_INDEX 3 is field
	 * 12.
	 */
	private static int CONFIG_FIELD_INDEX = 0;
	private static int CREATABLE_ELEMENTS_FIELD_INDEX = 1;
	private static int REFERENCE_RESTRICTED_FIELD_INDEX = 2;
	private static int DEBIT_EQUALS_CREDIT_FIELD_INDEX = 3;
	private static int SPARE_FIELD_INDEX = 4;
	

	/** The message shown to a user who may not change or delete this workspace. */
	@NotNull
	public ln.base_data.i18n.UIText getKillPermissionErrorMessage() {
		return ln.base_data.i18n.UIText.DE("Sie haben keine Berechtigung, diesen Arbeitsbereich zu bearbeiten oder zu löschen.");
	}

	/**
	 * The order of steps matters here. The config is stored before resetCreatableElements runs,
	 * because that method reads it back from the stored field. The root position is created and
	 * named before the model's own setName, so the override can compare the old model name with
	 * the root's name. Permissions are only registered once the model root is initialized.
	 */
	private StatisticModel(FinancialPositionModelConfigContainer container, @Nullable
	                       StatisticModelAssignmentSet assignmentSet, @NotNull NameData nameData,
	                       boolean forceName, boolean debitEqualsCredit) {
		Transaction txn = Transaction.current();
		creatableElementsConfiguration = new CreatableElementsConfiguration(this);
		setStoredField(debitEqualsCredit, DEBIT_EQUALS_CREDIT_FIELD_INDEX, txn);

		setSymbol(Symbol.PAWN_YELLOW_16);
		setStoredField(new PersistentAssignmentStateConfig(this, container, assignmentSet),
		               CONFIG_FIELD_INDEX, txn);
		initRootPosition(container, nameData, forceName);
		setName(nameData, forceName);

		if (ModelRoot.isModelInitialized()) {
			PersistentAssignmentStateController.getInstance().checkPersistentAssignmentConfigOwner(
			   getObjectID());
			UserModel.currentUser().addCreationPermission(this, SummaPermissions.
			   HierarchyPermissions.createSectionModifyPermission(getObjectID()));
		}
		resetCreatableElements();
		handleDomainID();
	}

	/**
	 * Creates a model with no assignment set. handleDomainID runs in the delegated constructor and
	 * once more here.
	 */
	public StatisticModel(FinancialPositionModelConfigContainer container,
	                      @NotNull NameData nameData, boolean forceName,
	                      boolean debitEqualsCredit) {
		this(container, null, nameData, forceName, debitEqualsCredit);
		handleDomainID();
	}

	/**
	 * Same as the constructor above with debitEqualsCredit set to false.
	 */
	public StatisticModel(FinancialPositionModelConfigContainer container,
	                      @NotNull NameData nameData, boolean forceName) {
		this(container, null, nameData, forceName, false);
		handleDomainID();
	}

	/**
	 * Restores a model from XML. The superclass reads its part of the element, and
	 * initFromXMLElement reads the rest. The creatable-elements configuration must exist before
	 * initFromXMLElement, which fills it.
	 */
	public StatisticModel(LNElement element) {
		super(element);
		creatableElementsConfiguration = new CreatableElementsConfiguration(this);
		initFromXMLElement(element);
		handleDomainID();
	}

	/**
	 * Builds a model from an element that describes the root position. The config is stored
	 * without an assignment set, and the root StatisticPosition is read from the same element.
	 */
	StatisticModel(LNElement element, FinancialPositionModelConfigContainer config) {
		Transaction txn = Transaction.current();
		creatableElementsConfiguration = new CreatableElementsConfiguration(this);
		setStoredField(new PersistentAssignmentStateConfig(this, config, null), CONFIG_FIELD_INDEX, txn);
		setRoot(new StatisticPosition(this, element));
		handleDomainID();
	}

	/**
	 * Adds the vetoes of the creatable-elements configuration to the given set.
	 */
	public void fillKillingVetos(KillingVetoableSet vetos) {
		creatableElementsConfiguration.fillKillingVetos(vetos);
	}

	@Override
    public MediaContent getCustomKillingVetoerMessage(KillingVetoable v) {
	    return new TextContent(getNameAsString());
    }

	@Override
    protected void doKill(Set<OptionalStructureChangeHint> hints) {
		Transaction txn = Transaction.current();
		super.doKill(hints);
		getCreatableElementsConfiguration().setPossibleReferences(null, false);
		((PersistentAssignmentStateConfig)getStoredField(CONFIG_FIELD_INDEX, txn)).fireVetoerKilled();
    }
	
	/**
	 * Gets the {@link PositionModelType} for this <code>StatisticModel</code>.
	 * 
	 * @return the model type for the StatisticModel
	 */
	@Override
    public PositionModelType getPositionModelType() {
		Transaction txn = Transaction.current();
		return ((PersistentAssignmentStateConfig)getStoredField(CONFIG_FIELD_INDEX, txn)).getType();
	}

	/**
	 * Gets the basic panel data. This does NOT include the account and position models.
	 */
	@NotNull
	public Map<String, Object> getPanelData() {
		Transaction txn = Transaction.current();
		Map<String, Object> map = new HashMap<>();
		try {
			map.put("name", getNameData());
			map.put("symbol", getSymbol());
			map.put("key_mnemonic", getMnemonic());
			map.put("assignmentSet", getPersistentAssignmentStateConfig().getAssignmentSet());
			map.put("container", getPersistentAssignmentStateConfig().createDataContainer());
			map.put("debitEqualsCredit", isDebitEqualsCredit());
			map.put("elementsPerWorkspaceEditable", false);
			boolean isEditable =
			   ((PersistentAssignmentStateConfig)getStoredField(CONFIG_FIELD_INDEX, txn)).getType() == 
			      PositionModelType.TransactionCategory;
			map.put("referencesElementsEditable", isEditable);
		} catch (IllegalStateException e) {
			throw toStateException(e);
		}
		getCreatableElementsConfiguration().fillPanelDataMap(map);
		map.put("isReferenceSelectionRestricted", ((Boolean)getStoredField(REFERENCE_RESTRICTED_FIELD_INDEX, txn)).booleanValue());
		
		// include attributes as generic attribute value map
		map.put("attributeValueMap", new HashMap<>(ModelRoot.current().getAttributeValueModel().getAttributeValueMap(this)));
		
		return map;
	}
	
	@Override
	public boolean isReferenceSelectionRestricted() {
		Transaction txn = Transaction.current();
		return (Boolean)getStoredField(REFERENCE_RESTRICTED_FIELD_INDEX, txn);
	}
	
	/**
	 * Writes the flag and schedules a model edit event only when the value changes. Setting the
	 * same value twice fires one event.
	 */
	public void setReferenceSelectionRestricted(boolean isResticted) {
		Transaction txn = Transaction.current();
		try {
			if(isResticted != (Boolean)getStoredField(REFERENCE_RESTRICTED_FIELD_INDEX, txn)) {
				setStoredField(isResticted, REFERENCE_RESTRICTED_FIELD_INDEX, txn);
				scheduleModelEditEvent();
			}
		} catch (IllegalStateException e) {
			throw toStateException(e);
		}
	}
	
	/**
	 * Passes the current restriction flag to the creatable-elements configuration. Whatever that
	 * call returns becomes the new flag, through the change check in
	 * setReferenceSelectionRestricted.
	 */
	public void setPossibleReferences(List<FinancialPositionModel> references) {
		Transaction txn = Transaction.current();
		setReferenceSelectionRestricted(creatableElementsConfiguration.setPossibleReferences(references, (Boolean)getStoredField(REFERENCE_RESTRICTED_FIELD_INDEX, txn)));
	}
	
	@Override
	public CreatableElementsConfiguration getCreatableElementsConfiguration() {
		return creatableElementsConfiguration;
	}
	
	/**
	 * Searches the workspace tree depth-first for an element whose global name equals toBeChecked.
	 * It returns false at the first match, recursing into the children of each
	 * AbstractWorkspaceFolder. Every child is cast to WorkspaceElement.
	 */
	private boolean isNameAvailable(Name toBeChecked, WorkspaceElement ws) {
		try {
			if (ws.getNameData().getGlobalName().equals(toBeChecked)) {
				return false;
			}
		} catch (IllegalStateException e) {
			throw toStateException(e);
		}
		if (ws instanceof AbstractWorkspaceFolder) {
			for (FolderElement child : ((AbstractWorkspaceFolder)ws).getChildren()) {
				try {
					if (!isNameAvailable(toBeChecked, (WorkspaceElement)child)) {
						return false;
					}
				} catch (IllegalStateException e) {
					throw toStateException(e);
				}
			}
		}
		return true;
	}
	
	/**
	 * Appends a counter to the base name until no workspace element carries it. The suffix is
	 * always built from the original base name: if "Budget" and "Budget (1)" are taken, the loop
	 * tries "Budget (1)" and then returns "Budget (2)".
	 */
	private Name makeUniqueName(Name basename) {
		Name toBeChecked = basename;
		int i = 1;
		while(!isNameAvailable(toBeChecked, ModelRoot.current().getWorkspaceManager().getRootFolder())) {
			toBeChecked = basename.concat(" (", String.valueOf(i), ")");
			i++;
		}
		return toBeChecked;
	}

	@Override
    public StatisticModel createCopy() {
		Transaction txn = Transaction.current();
	    Name uniqueName = makeUniqueName(getNameData().getGlobalName());
	    StatisticModel tmp = new StatisticModel(((PersistentAssignmentStateConfig)getStoredField(CONFIG_FIELD_INDEX, txn)).createDataContainer(), 
                                               ((PersistentAssignmentStateConfig)getStoredField(CONFIG_FIELD_INDEX, txn)).getAssignmentSet(), (NameData) NameAndAttributes
                                                                      .valueOf(uniqueName), false,
                                                               ((Boolean)getStoredField(DEBIT_EQUALS_CREDIT_FIELD_INDEX, txn)).booleanValue());

		try {
			if (ModelRoot.isModelInitialized()) {
				tmp.setMnemonic(NameManager.createUniqueName(getMnemonic(),
				                                             STATISTIC_MODEL_MNEMONIC_NAMESPACE));
			} else {
				throw new IllegalStateException(
				   "can not copy - currently no model access!");
			}
		} catch (IllegalStateException e) {
			throw toStateException(e);
		}

		tmp.setSymbol(getSymbol());
		tmp.setDescription(getMediaDocument());
		// kopiere die Positionsbäume unterhalb der Wurzel samt ihren Konten
		for (Position topLevel : getRoot().getChildren()) {
			copyPositionTree(topLevel, tmp.getRoot());
		}
		// kopiere die Konten der Wurzelposition
		copyAccounts(getRoot(), tmp.getRoot());
		// Referenzen und Formelvariablen werden korrigiert, d.h. sie referenzieren auf die gerade kopierten Positionen. 
		copyPositionSubtree(getRoot(), tmp.getRoot(), tmp);
		return tmp;
	}

	/**
	 * Points a copied ReferencePosition at the copy of its target, but only when the target lies
	 * in this model. A cross-model reference, or a value holder that is neither Account nor
	 * Position, returns early and leaves the copy unchanged. Position exceptions and individual
	 * settings are translated from original to copied object IDs.
	 */
	private void copyReferencePosition(ReferencePosition origRefPos, ReferencePosition copiedRefPos, StatisticModel copyModel) {
		// Liegt die Position, auf die die ReferencePosition zeigt, im kopierten Modell? Dann kopiere Referenz
		ValueHolder refVH = origRefPos.getValueHolder();
		long modelIDofRefVH;
		// The owning model of an account is the model of its parent position.
		if (refVH instanceof Account) {
			modelIDofRefVH = ((Account)refVH).getParentPosition().getPositionModel().getObjectID();
		} else if (refVH instanceof Position) {
			modelIDofRefVH = ((Position)refVH).getPositionModel().getObjectID();
		} else {
			Logger.fatal(Text.safeValueOf("Referenced Valueholder is not position or account: "+refVH));
			return;
		}
		try {
			if (modelIDofRefVH != getObjectID()){
				return; // Referenz über Modellgrenze hinweg -> nicht kopieren
			}
		} catch (IllegalStateException e) {
			throw toStateException(e);
		}
		// jetzt kopiere Referenz:
		ReferencePositionContainer container = copiedRefPos.createContainer();
		ReferencePositionContainer origContainer = origRefPos.createContainer();
		
		// Finds the copied counterpart by walking this model's tree and the copy's tree in
		// parallel from their roots.
		IdentifiableView viewToFind = refVH.createIdentifiableView();
		IdentifiableView viewOfCopiedRefVH = findCopiedView(viewToFind, copyModel.getRoot(), this.getRoot());
		ValueHolder copiedRefVH = (ValueHolder)IdentifiableManager.current().getIdentifiableThrowRuntimeException(viewOfCopiedRefVH.getObjectID());
		// jetzt referenzieren wir statt das Original die Kopie im neuen Modell
		container.setReferencePositionModelOID(copyModel.getObjectID());
		container.setReferenceValueHolderOID(copiedRefVH.getObjectID());
		
		List<Long> posOIDS = origContainer.getPositionExceptionOIDs();
		// Maps original object IDs to copied ones. It covers the referenced holder and, when that
		// holder is a Position, its direct children. Individual settings are re-keyed with this
		// map.
		Map<Long, Long> posMap = new HashMap<>();
		posMap.put(refVH.getObjectID(), copiedRefVH.getObjectID());
		
		List<Long> positionsToExcludeFromReference = new ArrayList<>();
		// wenn sich ValueHolder nicht auf Position bezieht, dann gibt es keine PositionExceptions
		try {
			if (copiedRefVH instanceof Position && refVH instanceof Position){
				Position copiedRefPos2 = (Position)copiedRefVH;
				Position refPos = (Position)refVH;
				List<Position> copiedChildren = copiedRefPos2.getChildren(); 
				List<Position> origChildren = refPos.getChildren();
				// Children are paired by index, which holds because copyPositionTree copies
				// children in order. Each excluded position is found by its index among the
				// original children, and the copied child at the same index is excluded instead.
				for (int i = 0; i < origChildren.size(); i++) {
					posMap.put(origChildren.get(i).getObjectID(), copiedChildren.get(i).getObjectID());
				}
				for (Long posOID : posOIDS) {
					positionsToExcludeFromReference.add(copiedChildren.get(origChildren.indexOf(
					   IdentifiableManager.current().getIdentifiableThrowRuntimeException(posOID))).getObjectID());
				}
				
			}
		} catch (IllegalStateException e) {
			throw toStateException(e);
		}
				
		
		container.setPositionExceptionOIDList(positionsToExcludeFromReference);
		

		// Each individual setting is copied and stored under the copied ID of its key.
		List<Long> keyOIDs = origContainer.getKeyOIDs();
		ReferencePositionContainer.IndividualSettings copiedSettings = 
			ReferencePositionContainer.createNewIndividualSettings();
		for (Long key : keyOIDs) {
			ReferencePositionContainer.IndividualSetting origSetting = origContainer.getIndividualSetting(key);
			copiedSettings.setIndividualSetting(posMap.get(key),
					origSetting.createCopy());
		}
		container.setIndividualSettings(copiedSettings);

		copiedRefPos.setContainer(container);
	}

	/**
	 * Kopiere für Summen mit Formeln die Formeln 
	 */
	private void adaptFormulaVariables(List oldFormulaVariables, CalculatedPosition copedFormulaPosition, StatisticModel copyModel) {
		FormulaCalculationDelegateContainer container = (FormulaCalculationDelegateContainer) (copedFormulaPosition.getCalculationDelegate().createContainer());
		List myVariables = container.getVariableList();
		for (int i = 0; i < oldFormulaVariables.size(); i++) {
			FormulaCalculationDelegateContainer.MyVariable oldVariable = (FormulaCalculationDelegateContainer.MyVariable) oldFormulaVariables.get(i);
			TypeOwnerTreeDataNode ownerNode = oldVariable.getTypeOwner();
			long modelID = ownerNode.getPositionModelOID();
			try {
				if (modelID != getObjectID()) {
					continue;
				}
			} catch (IllegalStateException e) {
				throw toStateException(e);
			}
			FormulaCalculationDelegateContainer.MyVariable myVar = (FormulaCalculationDelegateContainer.MyVariable) myVariables.get(i);
			IdentifiableView foundView = findCopiedView(ownerNode, copyModel.getRoot(), this.getRoot());
			try {
				if (foundView != null && myVar != null) {
					myVar.setTypeOwner((TypeOwnerTreeDataNode)foundView);
				} else {
					Logger.fatal(Text.safeValueOf("SNH: Node not found - can not adapt formula after copying: "+ownerNode));
				}
			} catch (IllegalStateException e) {
				throw toStateException(e);
			}
		}
		copedFormulaPosition.setCalculationDelegate(container);
	}

	/**
	 * Walks the original and copied trees in lockstep, matching children by index. If a position's
	 * ID matches, it returns the copy's view. Otherwise it searches the children first, then, for
	 * an AccountTreeDataNode target, the accounts of the current FinancialPosition by index. It
	 * returns null when the object is in neither tree.
	 */
	private IdentifiableView findCopiedView(IdentifiableView toFind, Position copiedPos, Position orig) {
		try {
			if (orig.getObjectID() == toFind.getObjectID()) {
				return copiedPos.createIdentifiableView();
			}
		} catch (IllegalStateException e) {
			throw toStateException(e);
		}
		List<Position> origChildren = orig.getChildren();
		List<Position> newChildren = copiedPos.getChildren();
		for (int i = 0; i < origChildren.size(); i++) {
			Position origChild = origChildren.get(i);
			Position copiedChild = newChildren.get(i);
			IdentifiableView view = findCopiedView(toFind, copiedChild, origChild);
			try {
				if (view != null) {
					return view;
				}
			} catch (IllegalStateException e) {
				throw toStateException(e);
			}
		}
		try {
			if (toFind instanceof AccountTreeDataNode && orig instanceof FinancialPosition) {
				FinancialPosition o = (FinancialPosition)orig;
				FinancialPosition c = (FinancialPosition)copiedPos;
				List<Account> origAccs = o.getAccounts();
				for (int i = 0; i < origAccs.size(); i++) {
					Account origAcc = origAccs.get(i);
					Account copiedAcc = c.getAccounts().get(i);
					if (origAcc.getObjectID() == toFind.getObjectID()) {
						return copiedAcc.createIdentifiableView();
					}
				}
			}
		} catch (IllegalStateException e) {
			throw toStateException(e);
		}
		
		return null;
	}
	
	/**
	 * Copies one position and its accounts, then names the copy after the original, then recurses
	 * into the children in order. The result is a pre-order copy with the same shape as the
	 * original.
	 */
	private Position copyPositionTree(Position original, Position newParentPosition) {
		Position tmp = original.createCopy(false, newParentPosition);
		copyAccounts(original, tmp);
		tmp.setName(original.getNameData());
		for (Position child : original.getChildren()) {
			copyPositionTree(child, tmp);
		}
		return tmp;
	}

	/**
	 * Second pass over original and copy together. It fixes reference positions and formula-based
	 * calculated positions at every level, pairing children by index.
	 */
	private void copyPositionSubtree(Position origPos, Position copiedPos, StatisticModel copyModel) {
		if (origPos instanceof ReferencePosition) {
			copyReferencePosition((ReferencePosition)origPos, (ReferencePosition)copiedPos, copyModel);
		}
		try {
			if (origPos instanceof CalculatedPosition && ((CalculatedPosition)origPos).getCalculationDelegate() instanceof FormulaCalculationDelegate) {
				adaptFormulaVariables(
				      ((FormulaCalculationDelegateContainer) ((CalculatedPosition)origPos).getCalculationDelegate().createContainer()).
				         getVariableList(), (CalculatedPosition)copiedPos, copyModel);
			}
		} catch (IllegalStateException e) {
			throw toStateException(e);
		}
		List<Position> origChildren = origPos.getChildren();
		List<Position> copiedChildren = copiedPos.getChildren();
		for (int i = 0; i < origChildren.size(); i++) {
			copyPositionSubtree(origChildren.get(i), copiedChildren.get(i), copyModel);
		}
	}
	
	/**
	 * Copies only PositionAccount and BookableAccount. A PositionAccount is created from the
	 * target position's config, with the same account type and description. A BookableAccount gets
	 * type, color, description and name, and is then attached to the new position. Other account
	 * kinds are not copied, and positions that are not FinancialPositions get no accounts.
	 */
	private void copyAccounts(Position original, Position newParentPosition) {
		if (original instanceof FinancialPosition) {
			FinancialPosition p = (FinancialPosition)original;
			FinancialPosition np = (FinancialPosition)newParentPosition;
			for (Account account : p.getAccounts()) {
				if (account instanceof PositionAccount) {
					PositionAccount copiedAccount = PositionAccount.createPositionAccountUsingPositionConfig(np, account.getAccountType());
					copiedAccount.setDescription(((PositionAccount)account).getDescription());
				} else if (account instanceof BookableAccount) {
					BookableAccount copiedAcc = new BookableAccount(account.getAccountType());
					copiedAcc.setColor(((BookableAccount)account).getColor());
					copiedAcc.setDescription(account.getDescription());
					copiedAcc.setName(account.getNameData());				
					copiedAcc.setParentPosition(np, true);
				}
			}
		}
	}

	@Override
	public String getNamespace() {
		return STATISTIC_MODEL_MNEMONIC_NAMESPACE;
	}

	@Override
	public PersistentAssignmentStateConfig getPersistentAssignmentStateConfig() {
		Transaction txn = Transaction.current();
		return (PersistentAssignmentStateConfig)getStoredField(CONFIG_FIELD_INDEX, txn);
	}
	
	public void setConfig(FinancialPositionModelConfigContainer container, StatisticModelAssignmentSet assignmentSet) {
		Transaction txn = Transaction.current();
		((PersistentAssignmentStateConfig)getStoredField(CONFIG_FIELD_INDEX, txn)).update(container, assignmentSet);
		scheduleModelEditEvent();
	}

	@Override
	public String getPositionNamespace() {
		// Unique per model because it includes the object ID.
		return POSITION_NAMESPACE_PREFIX + getObjectID();
	}

	@Override
	public String getAccountNamespace() {
		return ACCOUNT_NAMESPACE_PREFIX + getObjectID();
	}


	    /**
	     * Uses the model's own symbol for the tree node.
	     */
	    public TreeDataNode createTreeDataNode(int calls) {
		return createTreeDataNode(getSymbol(), calls);
	}

	@Override
	protected FinancialPositionModelConfigContainer createFinancialPositionModelConfigContainer() {
		// A new data container built from the stored config.
		Transaction txn = Transaction.current();
		return ((PersistentAssignmentStateConfig)getStoredField(CONFIG_FIELD_INDEX, txn)).createDataContainer();
	}


	public byte getWorkspaceType() {
		return 2;
	}
	
	@Override
	public SectionClass getSectionClass() {
		// The license's FI-basis flag is handed to the section class, together with the generator
		// class name, description and symbol.
		boolean fiBasis = LicenseController.getInstance().getLicense().isFIBasis();
		return new TreeSectionClass(getObjectID(), getNameData(), "com.calnolio.summa.client.sections.position.sectiongenerator.StatisticSectionGenerator", getMediaDocument(), 
				getSymbol(), fiBasis);
	}

	@Override
	public boolean setName(NameData name, boolean forceName) {
		NameData origName = getNameData();
		boolean ret = super.setName(name, forceName);
		try {
			if (Util.equals(origName, name)) {
				return false;
			}
			
			// During construction the root may not be set yet.
			if (getRoot() == null) {
				return ret;
			}
			if (!Util.equals(origName, getRoot().getNameData())) {
				return false;
			}
			if (forceName) {
				getRoot().forceName(getNameData());
			} else {
				getRoot().setName(getNameData());
			}
		} catch (IllegalStateException e) {
	        throw toStateException(e);
        }
		return ret;
	}
	
	public boolean isDebitEqualsCredit() {
		Transaction txn = Transaction.current();
	    return (Boolean)getStoredField(DEBIT_EQUALS_CREDIT_FIELD_INDEX, txn);
    }
	
	/**
	 * Reset all creatable workspace elements. Only the types which are configurable in the
	 * current configuration are added.
	 */
	private void resetCreatableElements() {
		Transaction txn = Transaction.current();
		creatableElementsConfiguration.clear();
		for (CreatableWorkspaceElement type : CreatableWorkspaceElement.values()) {
			try {
				if (((PersistentAssignmentStateConfig)getStoredField(CONFIG_FIELD_INDEX, txn)).
                    createDataContainer().isCreatableWokrspaceElementConfigurable(type)) {

	                creatableElementsConfiguration.addCreatableElement(type);
                }
			} catch (IllegalStateException e) {
				throw toStateException(e);
			}
		}
		creatableElementsConfiguration.sortCreatableWorkspaceElements();
		setStoredField(false, REFERENCE_RESTRICTED_FIELD_INDEX, txn);
	}

	private void initRootPosition(FinancialPositionModelConfigContainer container,
	                              @NotNull NameData nameData, boolean forceName) {
		StatisticPosition rootPosition = new StatisticPosition(this);
		try {
			rootPosition.setDebitCreditType(DebitCreditType.DEBIT);
			if (forceName) {
				rootPosition.forceName(nameData);
			} else {
				rootPosition.setName(nameData);
			}
		} catch (IllegalStateException e) {
			throw toStateException(e);
		}
		rootPosition.setSymbol(Symbol.FOLDER_BLUE_16);
		rootPosition.setRowFormatID(Resources.FORMAT_FOLDER_1_BLUE);
		setRoot(rootPosition);
		AccountType rootAccountType = container.getRootAccountType();
		try {
			rootPosition.changeAccountType(rootAccountType, false);
			if (container.getPositionModelType() == PositionModelType.TransactionCategory) {
			  	rootPosition.setName(nameData);
			  	rootPosition.setDebitCreditType(DebitCreditType.DEBIT);
			}
		} catch (IllegalStateException e) {
			throw toStateException(e);
		}
	}

	@Override
	public LNElement getLNXMLElement(String tagName) {
		Transaction txn = Transaction.current();
		LNElement element = super.getLNXMLElement(tagName);
		element.setAttribute("versionID", XMLUtil.toString(VERSION_ID));		
		element.setAttribute("referenceSelectionRestricted", XMLUtil.toString(((Boolean)getStoredField(REFERENCE_RESTRICTED_FIELD_INDEX, txn)).booleanValue()));
		
		element.addChild(creatableElementsConfiguration.getXMLElement("creatableElementsConfiguration"));
		element.addChild(((PersistentAssignmentStateConfig)getStoredField(CONFIG_FIELD_INDEX, txn)).getLNXMLElement("StatisticModelConfig"));
		return element;
	}
	
	/**
	 * Reads the restriction flag (default false) and the stored config from XML. The creatable
	 * elements are read if their element is present; otherwise they are rebuilt from the config.
	 * In that case resetCreatableElements also writes false over the restriction flag read just
	 * before.
	 */
	private void initFromXMLElement(LNElement element) {
		Transaction txn = Transaction.current();
		//make sure finalizer is initialized
		FinancialPositionModel.getOrCreateFinancialPositionModelFinalizer();

		configureByWorkspaceElement(element);
		setStoredField(XMLUtil.getBoolean(element, "referenceSelectionRestricted", false), REFERENCE_RESTRICTED_FIELD_INDEX, txn);
		setStoredField(new PersistentAssignmentStateConfig(this, element.getChild("StatisticModelConfig")), CONFIG_FIELD_INDEX, txn);
		LNElement creatableElementsElement = element.getChild("creatableElementsConfiguration");
		try {
			if (creatableElementsElement != null) {
				creatableElementsConfiguration.initByXMLElement(creatableElementsElement);
			} else {
				resetCreatableElements();
			}
		} catch (IllegalStateException e) {
			throw toStateException(e);
		} 
	}

	/**
	 * Builds the root from XML and sets it before its children are configured. Then the
	 * debit/credit cache is updated for the whole root tree, using each value holder's own
	 * debit/credit type.
	 */
	public void initPositionsByXMLElement(LNElement xmlElement, String namespace) {
		StatisticPosition rootPosition = new StatisticPosition(this, xmlElement);
		setRoot(rootPosition);
		rootPosition.configureChildrenByXMLElement(xmlElement, namespace);
		SummaRoot.current().getFinancialPositionDebitCreditCache().updateDebitCreditCache(rootPosition, ValueHolder::getDebitCreditType);
	}

	@Override
	public Object _ln_getFieldValue(int index) {
	    try {
	        if (index < 9) {
	            return super._ln_getFieldValue(index);
	        }
        } catch (IllegalStateException e) {
			throw toStateException(e);
		}
	    switch (index - 9) {
	    case 0: return config;
	    case 1: return creatableElementsConfiguration;
	    case 2: return referenceSelectionRestricted;
	    case 3: return debitEqualsCredit;
	    default: throw new IllegalStateException("wrong index: "+index);
	    }
	}
	
	@Override
	public void _ln_setFieldValue(int index, Object value) {
	    try {
	        if (index < 9) {
	            super._ln_setFieldValue(index, value);
	            return;
	        }
		} catch (IllegalStateException e) {
			throw toStateException(e);
		}
	    switch (index - 9) {
	    case 0: this.config = 
	        (PersistentAssignmentStateConfig)value; return;
	    case 1: this.creatableElementsConfiguration = 
	        (CreatableElementsConfiguration)value; return;
	    case 2: this.referenceSelectionRestricted = 
	        (Boolean)value; return;
	    case 3: this.debitEqualsCredit = 
	        (Boolean)value; return;
	    default: throw new IllegalStateException("wrong index: "+index);
	    }
	}
	
	@Override
	public int _ln_getFieldCount() {
		return 13;
	}
	
	@Override
	public String _ln_getFieldName(int index) {
	    try {
	        if (index < 9) {
	            return super._ln_getFieldName(index);
	        }
	    } catch (IllegalStateException e) {
			throw toStateException(e);
		}
	    switch (index - 9) {
	    case 0: return "config";
	    case 1: return "creatableElementsConfiguration";
	    case 2: return "referenceSelectionRestricted";
	    case 3: return "debitEqualsCredit";
	    default: throw new IllegalStateException("wrong index: "+index);
	    }
	}
	
	@Override
	public boolean _ln_isSwappedField(int index) {
	    try {
	        if (index < 9) {
	            return super._ln_isSwappedField(index);
	        }
		} catch (IllegalStateException e) {
			throw toStateException(e);
		}
	    switch (index - 9) {
	    case 0: return false;
	    case 1: return false;
	    case 2: return false;
	    case 3: return false;
	    default: throw new IllegalStateException("wrong index: "+index);
	    }
	}	

    
    /**
     * Reads a field of this class through the transaction's change manager, offsetting the local
     * index by the nine inherited fields.
     */
    private Object getStoredField(int index, Transaction txn) {
        return _ln_getChangeManager(txn).getFieldValue(
                this,
                index + 9,
                txn);
    }
    
    /**
     * Writes through the change manager with the same offset of 9.
     */
    private void setStoredField(Object value, int index, Transaction txn) {
        _ln_getChangeManager(txn).setFieldValue(
                this,
                index + 9,
                value, 
                txn);
    }
    
    
    /**
     * Swap data is addressed at the local index plus the superclass's field count.
     */
    private Object getSwapField(int index, Transaction txn) {
        return txn.readSwapData
        (this, index + super._ln_getFieldCount());
    }
    
    private void setSwapField(Object value, int index, Transaction txn) {
        txn.writeSwapData
        (this, index + super._ln_getFieldCount(), (Data)value);
    }    
	
	@SuppressWarnings("unused")
    public StatisticModel(LogConstructorElement e) {
    	super(e);
    }

    @SuppressWarnings("unused")
    public StatisticModel(InstanceConstructorElement e) {
    	super(e);
    }
    
	/**
	 * Returns its argument unchanged, so every catch block that uses it rethrows the original
	 * exception.
	 */
	private static IllegalStateException toStateException(IllegalStateException e) {
    	 return e;
     }
}
