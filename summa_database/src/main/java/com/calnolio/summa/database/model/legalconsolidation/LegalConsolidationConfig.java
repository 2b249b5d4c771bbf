/*
 * Holds one legal consolidation configuration as a persistent object and turns it into the
 * concrete subclass its stored main and sub type call for. Its seven own fields sit in numbered
 * slots after the three inherited ones, and they are read and written through the current
 * transaction's change manager. getPanelData and setPanelData share a key map with the UI, and
 * getLNXMLElement, readFromXml and createFromElement share attribute names for XML round trips.
 * When the folder's consolidation circle changes, circle-dependent state is cleared. Setters of
 * referenced objects only write on a real change and then signal veto and edit listeners.
 */
package com.calnolio.summa.database.model.legalconsolidation;

import com.calnolio.changeevent.database.model.ChangeEventService;
import com.calnolio.changeevent.database.model.parameter.HiddenNameParameter;
import com.calnolio.changeevent.database.model.parameter.NameParameter;
import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.database.model.folder.FolderElementParentSupport;
import com.calnolio.identifiable.database.model.search.SearchElement;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.identifiable.server.model.PanelDataCapable;
import com.calnolio.identifiable.server.model.PanelDataProvider;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.misc.ObjectIDNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.doc.MediaDocumentProvider;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.util.SearchContext;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.BusinessUnit;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.ConsolidationAccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialConsolidatable;
import com.calnolio.summa.database.model.legalconsolidation.accountconsolidation.AccountConsolidationConfig;
import com.calnolio.summa.database.model.legalconsolidation.icprofiteliminationinstocks.ICProfitEliminationInStocksConfig;
import com.calnolio.summa.database.model.legalconsolidation.intercompanyconsolidation.InterCompanyConsolidationConfig;
import com.calnolio.summa.database.model.legalconsolidation.partneraccountconsolidation.PartnerAccountConsolidationConfig;
import com.calnolio.summa.shared.ConsolidationMainType;
import com.calnolio.summa.shared.ConsolidationSubType;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.accountingarea.AccountingAreaTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.LegalConsolidationConfigTreeDataNode;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.i18n.UIUnicodeBuilder;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;
import ln.base_data.permission.Permission;
import ln.base_data.text.NameData;
import ln.base_data.text.TextBlock;
import ln.base_util.Util;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoableSet;
import ln.imdb.veto.KillingVetoer;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

public abstract class LegalConsolidationConfig extends DefaultIdentifiable implements LegalConsolidationElement, KillingVetoer, MediaDocumentProvider, PanelDataCapable, PanelDataProvider, DefaultObjectGraphMember {
   /**
    * Single-permission set returned unchanged by getWriteAccessPermissions.
    */
   private static Set<Permission> writeAccessPermissions = Set.of(SummaPermissions.LegalConsolidationPermissions.MODIFY_LEGAL_CONSOLIDATION);
   /**
    * Map keys used by getPanelData; setPanelData reads back the base level, target level and
    * business unit under the same keys, while the two parent keys are only written.
    */
   private static String baseValuationLevelKey = "baseValuationLevel";
   private static String targetValuationLevelKey = "targetValuationLevel";
   private static String businessUnitKey = "businessUnit";
   private static String parentConsCircleBenKey = "parentConsCircleBen";
   private static String parentCCBenProfitCentersKey = "parentCCBenProfitCenters";
   /**
    * These instance fields are only touched by the _ln_ accessors below; the rest of the class
    * goes through readField and writeField with the current transaction instead.
    */
   private ConsolidationCircle circle;
   private FolderElementParentSupport<LegalConsolidationConfigFolder, LegalConsolidationConfig> parentSupport;
   private ConsolidationMainType mainType;
   private ValuationLevel baseLevel;
   private ValuationLevelDelta targetLevel;
   private PersistentMediaDocument mediaDocument;
   private BusinessUnit businessUnit;
   /**
    * Slot numbers of this class's own persistent fields. readField and writeField add 3, so
    * circleIndex 0 is overall field 3 and businessUnitIndex 6 is field 9. The order must match the
    * case order in _ln_getFieldValue, _ln_setFieldValue and _ln_getFieldName.
    */
   private static int circleIndex = 0;
   private static int parentSupportIndex = 1;
   private static int mainTypeIndex = 2;
   private static int baseLevelIndex = 3;
   private static int targetLevelIndex = 4;
   private static int mediaDocumentIndex = 5;
   private static int businessUnitIndex = 6;
   private static int spareIndex = 7;

   /**
    * Picks the concrete config class for a stored element. The main type and the sub type are each
    * resolved from several possible attributes, and the combination then selects a subclass
    * constructor. A pair that is not listed throws IllegalArgumentException. For example, an
    * element with no type data at all gets LIABILITIES_CONSOLIDATION and
    * PARTNER_ACCOUNT_CONSOLIDATION and becomes a PartnerAccountConsolidationConfig.
    */
   static LegalConsolidationConfig createFromElement(LNElement configXMLElement, ConsolidationCircle consolidationCircle) {
      LNElement type = configXMLElement.getChild("persistentConsolidationMainType");
      ConsolidationMainType parsedType;
      // The enum-name attribute wins over the child element, which wins over the byte attribute.
      // valueOf throws IllegalArgumentException if the stored name matches no constant.
      if (XMLUtil.containsAttribute(configXMLElement, "consolidationMainType")) {
         parsedType = ConsolidationMainType.valueOf(XMLUtil.getString(configXMLElement, "consolidationMainType"));
      } else if (type != null) {
         parsedType = ConsolidationMainType.legacyInit(XMLUtil.getString(type, "persistentName"));
      } else if (XMLUtil.containsAttribute(configXMLElement, "type")) {
         parsedType = ConsolidationTypeLegacySupport.MainType.getFromLegacy(XMLUtil.getByte(configXMLElement, "type"));
      } else {
         // Used only when none of the three main type sources is present.
         parsedType = ConsolidationMainType.LIABILITIES_CONSOLIDATION;
      }

      LNElement subType = configXMLElement.getChild("persistentConsolidationSubType");
      ConsolidationSubType parsedSubType;
      // If both sub type attributes are present, newConsolidationSubType is the one used.
      if (XMLUtil.containsAttribute(configXMLElement, "newConsolidationSubType")) {
         parsedSubType = ConsolidationSubType.valueOf(XMLUtil.getString(configXMLElement, "newConsolidationSubType"));
      } else if (XMLUtil.containsAttribute(configXMLElement, "consolidationSubType")) {
         parsedSubType = ConsolidationSubType.valueOf(XMLUtil.getString(configXMLElement, "consolidationSubType"));
      } else if (subType != null) {
         parsedSubType = ConsolidationSubType.legacyInit(XMLUtil.getString(subType, "persistentName"));
      } else if (XMLUtil.containsAttribute(configXMLElement, "consolidationType")) {
         parsedSubType = ConsolidationTypeLegacySupport.SubType.getFromLegacy(XMLUtil.getByte(configXMLElement, "consolidationType"));
      } else {
         // Fallback when no sub type source exists.
         parsedSubType = ConsolidationSubType.PARTNER_ACCOUNT_CONSOLIDATION;
      }

      // The sub type only chooses the class here. The main type is resolved again, with the same
      // precedence, by readFromXml inside the chosen constructor.
      if (parsedType == ConsolidationMainType.LIABILITIES_CONSOLIDATION) {
         // Liabilities accept only account and partner account sub types; for example,
         // INTER_COMPANY_CONSOLIDATION under liabilities throws.
         switch (parsedSubType) {
            case ACCOUNT_CONSOLIDATION:
               return new AccountConsolidationConfig(configXMLElement, consolidationCircle);
            case PARTNER_ACCOUNT_CONSOLIDATION:
               return new PartnerAccountConsolidationConfig(configXMLElement, consolidationCircle);
            default:
               throw new IllegalArgumentException("Unknown consolidation type: " + parsedSubType);
         }
      } else if (parsedType == ConsolidationMainType.PROFIT_LOSS_CONSOLIDATION) {
         // Profit and loss additionally accepts the inter-company sub type.
         switch (parsedSubType) {
            case ACCOUNT_CONSOLIDATION:
               return new AccountConsolidationConfig(configXMLElement, consolidationCircle);
            case PARTNER_ACCOUNT_CONSOLIDATION:
               return new PartnerAccountConsolidationConfig(configXMLElement, consolidationCircle);
            case INTER_COMPANY_CONSOLIDATION:
               return new InterCompanyConsolidationConfig(configXMLElement, consolidationCircle);
            default:
               throw new IllegalArgumentException("Unknown consolidation type: " + parsedSubType);
         }
      } else if (parsedType == ConsolidationMainType.IC_PROFIT_ELIMINATION) {
         // IC profit elimination accepts only the in-stocks sub type.
         switch (parsedSubType) {
            case IC_PROFIT_ELIMINATION_IN_STOCKS:
               return new ICProfitEliminationInStocksConfig(configXMLElement, consolidationCircle);
            default:
               throw new IllegalArgumentException("Unknown consolidation type: " + parsedSubType);
         }
      } else {
         // Any other main type value is rejected.
         throw new IllegalArgumentException("Unknown Type: " + parsedType);
      }
   }

   /**
    * Creates a new config inside a folder. The parent support slot must be filled first, because
    * setParent reads it back. The circle is taken from the same folder before setParent, so
    * updateCircleFromFolder finds the circle already equal and clears nothing. The change event is
    * recorded last, once the object is linked.
    */
   public LegalConsolidationConfig(ConsolidationMainType type, LegalConsolidationConfigFolder parent) {
      Transaction transaction = Transaction.current();
      this.writeField(new FolderElementParentSupport(), parentSupportIndex, transaction);
      this.writeField(parent.getConsolidationCircle(), circleIndex, transaction);
      this.writeField(type, mainTypeIndex, transaction);
      this.setParent(parent);
      ChangeEventService.get().create(this, (short)1005);
   }

   /**
    * Copies type, circle, both valuation levels and the business unit as shared references. It
    * gives the copy its own new parent support, and its parent is not set here. The description
    * document is duplicated under the new object's ID rather than shared.
    */
   public LegalConsolidationConfig(LegalConsolidationConfig toCopy) {
      Transaction transaction = Transaction.current();
      this.writeField(new FolderElementParentSupport(), parentSupportIndex, transaction);
      this.writeField(toCopy.getConsolidationCircle(), circleIndex, transaction);
      this.writeField(toCopy.readField(mainTypeIndex, transaction), mainTypeIndex, transaction);
      this.writeField(toCopy.readField(baseLevelIndex, transaction), baseLevelIndex, transaction);
      this.writeField(toCopy.readField(targetLevelIndex, transaction), targetLevelIndex, transaction);
      this.writeField(PersistentMediaDocument.createCopy((PersistentMediaDocument)toCopy.readField(mediaDocumentIndex, transaction), this.getObjectID()), mediaDocumentIndex, transaction);
      this.writeField(toCopy.readField(businessUnitIndex, transaction), businessUnitIndex, transaction);
      ChangeEventService.get().create(this, (short)1005);
      // Runs after the creation event, so the name change is recorded through the setName override
      // below whenever the name differs from the copy's current one.
      this.setName(toCopy.getName(), true);
   }

   /**
    * Restores from XML. The parent support and circle are written before readFromXml, whose
    * setters expect both slots to be filled. No parent folder is assigned in this path.
    */
   public LegalConsolidationConfig(LNElement element, ConsolidationCircle circle) {
      super(element);
      Transaction transaction = Transaction.current();
      this.writeField(new FolderElementParentSupport(), parentSupportIndex, transaction);
      this.writeField(circle, circleIndex, transaction);
      this.readFromXml(element);
   }

   /**
    * Passes straight through to the superclass; no own slot is written here.
    */
   public LegalConsolidationConfig(LogConstructorElement element) {
      super(element);
   }

   public LegalConsolidationConfig(InstanceConstructorElement element) {
      super(element);
   }

   /**
    * Builds the editor's data map. Each referenced object is put as its identifiable view when set
    * and as null when unset, so every key is present either way. The consolidation circle is
    * dereferenced without a check, so a config without a circle fails here. The two parent keys
    * describe the circle's consolidation accounting area.
    */
   public @NotNull Map<String, Object> getPanelData() {
      Transaction transaction = Transaction.current();
      Map<String, Object> data = new HashMap();
      data.put("consolidationMainType", this.getConsolidationMainType());
      data.put("typeDescription", this.getTypeDescription());
      data.put("oidKey", this.getObjectID());
      data.put("name", this.getNameData());
      data.put("descriptionMediaDocument", PersistentMediaDocument.toMediaDocument((PersistentMediaDocument)this.readField(mediaDocumentIndex, transaction)));
      data.put(baseValuationLevelKey, this.readField(baseLevelIndex, transaction) == null ? null : ((ValuationLevel)this.readField(baseLevelIndex, transaction)).createIdentifiableView());
      data.put(targetValuationLevelKey, this.readField(targetLevelIndex, transaction) == null ? null : ((ValuationLevelDelta)this.readField(targetLevelIndex, transaction)).createIdentifiableView());
      data.put(businessUnitKey, this.readField(businessUnitIndex, transaction) == null ? null : ((BusinessUnit)this.readField(businessUnitIndex, transaction)).createIdentifiableView());
      ConsolidationCircle consolidationCircle = this.getConsolidationCircle();
      ConsolidationAccountingArea fca = consolidationCircle.getConsolidationConsolidationAccountingArea();
      // The same object, used through its FinancialArea type to build the tree node.
      FinancialArea basicFA = fca;
      data.put("financialArea", basicFA != null ? basicFA.createTreeDataNode() : null);
      // Without an accounting area, the profit-center flag is false rather than null.
      if (fca == null) {
         data.put(parentConsCircleBenKey, null);
         data.put(parentCCBenProfitCentersKey, false);
      } else {
         AccountingAreaTreeDataNode natn = fca.createIdentifiableView();
         data.put(parentConsCircleBenKey, natn);
         data.put(parentCCBenProfitCentersKey, natn.hasProfitCenters());
      }

      // getTransactionCurrency is dereferenced directly, so the circle must have a transaction
      // currency.
      data.put("transactionCurrency", consolidationCircle.getTransactionCurrency().createIdentifiableView());
      return data;
   }

   /**
    * Applies an edited map produced from getPanelData. A key missing from the map reads as null,
    * which the setters treat as clearing. For example, a map without businessUnitKey removes the
    * business unit. The parent keys, financialArea and transactionCurrency are ignored. The main
    * type is written directly without a change check.
    */
   public void setPanelData(Map data) {
      Transaction transaction = Transaction.current();
      this.writeField((ConsolidationMainType)data.get("consolidationMainType"), mainTypeIndex, transaction);
      this.setName((NameData)data.get("name"));
      this.writeField(PersistentMediaDocument.updateBy((PersistentMediaDocument)this.readField(mediaDocumentIndex, transaction), (MediaDocument)data.get("descriptionMediaDocument"), this.getObjectID()), mediaDocumentIndex, transaction);
      this.setBaseValuationLevel((ValuationLevel)data.get(baseValuationLevelKey));
      this.setTargetValuationLevel((ValuationLevelDelta)data.get(targetValuationLevelKey));
      this.setBusinessUnit((BusinessUnit)data.get(businessUnitKey));
      // Both the edit event and the change event are issued even when no value actually changed.
      this.scheduleModelEditEvent();
      ChangeEventService.get().create(this, null, (short)1007);
   }

   /**
    * Returns false and records nothing when the name is unchanged. Otherwise it records a change
    * event carrying the new name before the superclass applies it.
    */
   public boolean setName(NameData nameData, boolean withDefaultNameCreation) {
      if (Util.equals(this.getName(), nameData)) {
         return false;
      } else {
         ChangeEventService.get().create(this, null, (short)1007, new NameParameter(nameData));
         return super.setName(nameData, withDefaultNameCreation);
      }
   }

   /**
    * These getters return the value seen by the current transaction. A null base or target level
    * makes isValid return false.
    */
   public ValuationLevel getBaseValuationLevel() {
      Transaction transaction = Transaction.current();
      return (ValuationLevel)this.readField(baseLevelIndex, transaction);
   }

   public ValuationLevelDelta getTargetValuationLevel() {
      Transaction transaction = Transaction.current();
      return (ValuationLevelDelta)this.readField(targetLevelIndex, transaction);
   }

   public BusinessUnit getBusinessUnit() {
      Transaction transaction = Transaction.current();
      return (BusinessUnit)this.readField(businessUnitIndex, transaction);
   }

   public ConsolidationMainType getConsolidationMainType() {
      Transaction transaction = Transaction.current();
      return (ConsolidationMainType)this.readField(mainTypeIndex, transaction);
   }

   /**
    * Invalid configs get the warning overlay, the same one createTreeDataNode uses.
    */
   public @NotNull Symbol getSymbol() {
      return this.isValid() ? Symbol.CONFIG_16 : Symbol.createCascadingSymbol(Symbol.CONFIG_16, Symbol.SMALL_WARNING_16);
   }

   /**
    * Contributes no reasons; subclasses can override to add them.
    */
   protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> warnings) {
   }

   /**
    * The parent must be a LegalConsolidationConfigFolder, or the cast throws. After linking, the
    * config adopts the folder's consolidation circle.
    */
   public void setParent(@NotNull Folder parent) {
      Transaction transaction = Transaction.current();
      ((FolderElementParentSupport)this.readField(parentSupportIndex, transaction)).setParent(parent, this);
      this.updateCircleFromFolder((LegalConsolidationConfigFolder)parent);
   }

   /**
    * Does nothing when the folder has no circle or already has the same circle. When the circle
    * changes, it always stores the new circle. While the model is not yet initialized, it stops
    * there and keeps the loaded references. Otherwise it also drops the business unit and lets the
    * subclass clear its circle-dependent data.
    */
   private void updateCircleFromFolder(@NotNull LegalConsolidationConfigFolder folder) {
      Transaction transaction = Transaction.current();
      ConsolidationCircle consolidationCircle = folder.getConsolidationCircle();
      if (consolidationCircle != null) {
         if (!Util.equals((ConsolidationCircle)this.readField(circleIndex, transaction), consolidationCircle)) {
            this.writeField(consolidationCircle, circleIndex, transaction);
            if (!ModelRoot.isModelInitialized()) {
               return;
            }

            // Written directly rather than through setBusinessUnit, so neither fireVetoerModified
            // nor an edit event is triggered for this reset.
            this.writeField((Object)null, businessUnitIndex, transaction);
            this.clearForDifferentConsolidationCircle();
         }

      }
   }

   /**
    * Valid configs show in blue with the default user object true. Invalid ones get the warning
    * symbol (which overwrites the one just set), gray formatting and false.
    */
   public @NotNull TreeDataNode createTreeDataNode() {
      TreeDataNode node = new TreeDataNode(this.getObjectID(), this.getNameData(), this.getClass().getName(), IdentifiableUtil.getURIPath(this));
      node.setSymbol(this.getSymbol());
      node.setShowChangeEventProtocolEnabled();
      if (this.isValid()) {
         node.setRowFormatID(Resources.FORMAT_CONTENT_BLUE);
         node.setUserObject("defaultUserObject", Boolean.TRUE);
      } else {
         node.setSymbol(Symbol.createCascadingSymbol(Symbol.CONFIG_16, Symbol.SMALL_WARNING_16));
         node.setRowFormatID(Resources.FORMAT_CONTENT_GRAY);
         node.setUserObject("defaultUserObject", Boolean.FALSE);
      }

      return node;
   }

   /**
    * No warning, so the name is shown without a suffix.
    */
   public LegalConsolidationConfigTreeDataNode createLegalConsolidationConfigTreeDataNode() {
      return this.createLegalConsolidationConfigTreeDataNode((String)null);
   }

   /**
    * A non-null warning is appended in parentheses to the displayed name; a config named "A" with
    * warning "x" shows as "A (x)". The symbol and format follow the same valid and invalid split
    * as createTreeDataNode.
    */
   public LegalConsolidationConfigTreeDataNode createLegalConsolidationConfigTreeDataNode(String warning) {
      LegalConsolidationConfigTreeDataNode node = new LegalConsolidationConfigTreeDataNode(this.getObjectID(), this.getNameData(), this.getClass().getName(), this.isValid(), IdentifiableUtil.getURIPath(this));
      node.setSymbol(this.isValid() ? Symbol.CONFIG_16 : Symbol.createCascadingSymbol(Symbol.CONFIG_16, Symbol.SMALL_WARNING_16));
      node.setRowFormatID(this.isValid() ? Resources.FORMAT_CONTENT_BLUE : Resources.FORMAT_CONTENT_GRAY);
      if (warning != null) {
         node.setNameData(UIName.nameGlobal("%1 (" + warning + ")").param("%1", node.getNameData()).build());
      }

      return node;
   }

   /**
    * The navigation point is guarded by the show-legal-consolidations permission.
    */
   public InternalNavigationPoint createNavigationPoint() throws NavigationException {
      return (new ObjectIDNavigationPoint("consolidationCircleSection_", this.getNameData(), this.getObjectID())).checkPermission(SummaPermissions.LegalConsolidationPermissions.SHOW_LEGAL_CONSOLIDATIONS);
   }

   /**
    * Collects one line for each missing permission and throws a single IllegalUserActionException
    * listing them all. The checks are read access to the base level, write access to the target
    * level, and write access to the business unit's accounting area. Unset references are skipped.
    * For example, with an unreadable base level and no business unit set, the message holds
    * exactly one line.
    */
   public void checkCurrentUserPermissions() {
      Transaction transaction = Transaction.current();
      StringBuilder reasons = new StringBuilder();
      UIUnicodeBuilder.TextPart format = UITextBlock.textGlobal("\n - %1");
      // createPermission(false) is the permission checked for the base level, and
      // createPermission(true) the one checked for the target level; the messages label them read
      // and write rights.
      if (this.readField(baseLevelIndex, transaction) != null && !com.calnolio.permission.SecurityManager.current().hasPermission(((ValuationLevel)this.readField(baseLevelIndex, transaction)).createPermission(false))) {
         reasons.append(DisplayDataFormatContextManager.toDisplayString(format.param("%1", UIText.textDE("Leserechte für die Bewertungsebene '%1'").param("%1", ((ValuationLevel)this.readField(baseLevelIndex, transaction)).getNameData()).build()).build()));
      }

      if (this.readField(targetLevelIndex, transaction) != null && !com.calnolio.permission.SecurityManager.current().hasPermission(((ValuationLevelDelta)this.readField(targetLevelIndex, transaction)).createPermission(true))) {
         reasons.append(DisplayDataFormatContextManager.toDisplayString(format.param("%1", UIText.textDE("Schreibrechte für die Bewertungsebene '%1'").param("%1", ((ValuationLevelDelta)this.readField(targetLevelIndex, transaction)).getNameData()).build()).build()));
      }

      if (this.readField(businessUnitIndex, transaction) != null && !com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.createAccountingAreaAccessPermission(((BusinessUnit)this.readField(businessUnitIndex, transaction)).getObjectID(), true))) {
         reasons.append(DisplayDataFormatContextManager.toDisplayString(format.param("%1", UIText.textDE("Schreibrechte für die Kostenstelle '%1'").param("%1", ((BusinessUnit)this.readField(businessUnitIndex, transaction)).getNameData()).build()).build()));
      }

      // Returns normally when every set reference passed its check.
      if (reasons.length() != 0) {
         throw new IllegalUserActionException(UITextBlock.textGlobal("%1%2").param("%1", (Data)UIText.DE("Das Objekt kann nicht angelegt werden, da Ihnen die folgenden Berechtigungen fehlen:")).param("%2", (Data)TextBlock.safeValueOf(reasons.toString())).build(), "KEY_ConsolidationConfigUserPermissionDenied");
      }
   }

   /**
    * A config is valid only when its circle exists and has multiple units, the circle has a
    * consolidation accounting area, and both valuation levels are set. A business unit is also
    * required unless that area has no business units. For example, with an area that has units and
    * no unit selected, the result is false even when both levels are set.
    */
   public boolean isValid() {
      Transaction transaction = Transaction.current();
      ConsolidationCircle circle = this.getConsolidationCircle();
      if (circle != null && circle.hasMultipleUnits()) {
         ConsolidationAccountingArea account = circle.getConsolidationConsolidationAccountingArea();
         if (account == null) {
            return false;
         } else if (!account.getBusinessUnitIterator().hasNext() || this.readField(businessUnitIndex, transaction) != null) {
            if (this.readField(baseLevelIndex, transaction) == null) {
               return false;
            } else {
               return this.readField(targetLevelIndex, transaction) != null;
            }
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Writes and notifies only on a real change; null is accepted and clears the unit.
    */
   public void setBusinessUnit(BusinessUnit currentBusinessUnit) {
      Transaction transaction = Transaction.current();
      if (!Util.equals((BusinessUnit)this.readField(businessUnitIndex, transaction), currentBusinessUnit)) {
         this.writeField(currentBusinessUnit, businessUnitIndex, transaction);
         this.fireVetoerModified();
         this.scheduleModelEditEvent();
      }
   }

   /**
    * Registers all three referenced objects. Each setter for these three slots calls
    * fireVetoerModified when its value changes.
    */
   public void fillKillingVetos(KillingVetoableSet accu) {
      Transaction transaction = Transaction.current();
      accu.add((BusinessUnit)this.readField(businessUnitIndex, transaction));
      accu.add((ValuationLevel)this.readField(baseLevelIndex, transaction));
      accu.add((ValuationLevelDelta)this.readField(targetLevelIndex, transaction));
   }

   public MediaDocument getMediaDocument() {
      Transaction transaction = Transaction.current();
      return PersistentMediaDocument.toMediaDocument((PersistentMediaDocument)this.readField(mediaDocumentIndex, transaction));
   }

   /**
    * The persistent document is updated in place under this object's ID, and an edit event is
    * scheduled even if the content is the same.
    */
   public void setMediaDocument(MediaDocument newMediaDocument) {
      Transaction transaction = Transaction.current();
      this.writeField(PersistentMediaDocument.updateBy((PersistentMediaDocument)this.readField(mediaDocumentIndex, transaction), newMediaDocument, this.getObjectID()), mediaDocumentIndex, transaction);
      this.scheduleModelEditEvent();
   }

   /**
    * The name is checked first. The description document is searched only when the name does not
    * match and a document exists.
    */
   public boolean match(@NotNull SearchContext ctx) {
      Transaction transaction = Transaction.current();
      if (ctx.found(this.getNameAsString())) {
         return true;
      } else if ((PersistentMediaDocument)this.readField(mediaDocumentIndex, transaction) != null) {
         return ((PersistentMediaDocument)this.readField(mediaDocumentIndex, transaction)).search(ctx);
      } else {
         return false;
      }
   }

   /**
    * The stored parent is cast to the config folder type; setParent only accepts that type.
    */
   public LegalConsolidationConfigFolder getParent() {
      Transaction transaction = Transaction.current();
      return (LegalConsolidationConfigFolder)((FolderElementParentSupport)this.readField(parentSupportIndex, transaction)).getParent();
   }

   /**
    * A config is a leaf in search trees.
    */
   public @NotNull List<? extends SearchElement> getChildren() {
      return Collections.emptyList();
   }

   /**
    * Taken from the circle, which must be set.
    */
   public @NotNull NameData getWorkspaceName() {
      return this.getConsolidationCircle().getWorkspaceName();
   }

   public TreeDataNode createIdentifiableView() {
      return this.createTreeDataNode();
   }

   /**
    * The subclass builds the copy. If the copy's circle differs from the target folder's circle,
    * circle-dependent data is cleared, just as on a move.
    */
   public final LegalConsolidationConfig createCopy(LegalConsolidationConfigFolder folder, Object newOID) {
      LegalConsolidationConfig config = this.createCopy();
      if (!Util.equals(config.getConsolidationCircle(), folder.getConsolidationCircle())) {
         config.clearForDifferentConsolidationCircle();
      }

      return config;
   }

   public abstract LegalConsolidationConfig createCopy();

   /**
    * Fixed category number for this class's change events.
    */
   public short getChangeEventCategoryID() {
      return 160;
   }

   public @NotNull Type getLegalConsolidationType() {
      return Type.LEGAL_CONSOLIDATION_CONFIG;
   }

   public @NotNull Set<Permission> getWriteAccessPermissions() {
      return writeAccessPermissions;
   }

   /**
    * setBusinessUnit only schedules an edit event on change; this schedules one more
    * unconditionally.
    */
   void clearBusinessUnit() {
      this.setBusinessUnit((BusinessUnit)null);
      this.scheduleModelEditEvent();
   }

   /**
    * Requires a parent. The result is -1 when the parent's child list does not contain this
    * config, as List.indexOf returns.
    */
   protected int getListIndex() {
      return this.getParent().getChildren().indexOf(this);
   }

   /**
    * Releases all three references through their setters, which signal the vetoer change for each
    * one that was set. It then stores whatever PersistentMediaDocument.delete returns in the
    * description slot. The final event carries the name, which is still readable at this point.
    */
   protected void doKill(Set<OptionalStructureChangeHint> hints) {
      Transaction transaction = Transaction.current();
      this.setBaseValuationLevel((ValuationLevel)null);
      this.setTargetValuationLevel((ValuationLevelDelta)null);
      this.setBusinessUnit((BusinessUnit)null);
      this.writeField(PersistentMediaDocument.delete((PersistentMediaDocument)this.readField(mediaDocumentIndex, transaction)), mediaDocumentIndex, transaction);
      ChangeEventService.get().create(this, null, (short)1008, new HiddenNameParameter(this.getName()));
   }

   /**
    * Skips the write when both values are null or when the new value equals the current one.
    * Current null with new X writes X; current X with new null writes null. equals is only called
    * on a non-null new value.
    */
   protected void setTargetValuationLevel(ValuationLevelDelta newTargetValuationLevel) {
      Transaction transaction = Transaction.current();
      if ((newTargetValuationLevel != null || this.readField(targetLevelIndex, transaction) != null) && (newTargetValuationLevel == null || !newTargetValuationLevel.equals((ValuationLevelDelta)this.readField(targetLevelIndex, transaction)))) {
         this.writeField(newTargetValuationLevel, targetLevelIndex, transaction);
         this.scheduleModelEditEvent();
         this.fireVetoerModified();
      }
   }

   /**
    * Same change test as for the target level: both null, or new equal to current, means no write
    * and no notification.
    */
   protected void setBaseValuationLevel(ValuationLevel newBaseValuationLevel) {
      Transaction transaction = Transaction.current();
      if ((newBaseValuationLevel != null || this.readField(baseLevelIndex, transaction) != null) && (newBaseValuationLevel == null || !newBaseValuationLevel.equals((ValuationLevel)this.readField(baseLevelIndex, transaction)))) {
         this.writeField(newBaseValuationLevel, baseLevelIndex, transaction);
         this.scheduleModelEditEvent();
         this.fireVetoerModified();
      }
   }

   /**
    * Hooks each concrete config implements. Within this class, only getTypeDescription (from
    * getPanelData) and clearForDifferentConsolidationCircle (from updateCircleFromFolder and
    * createCopy) are called.
    */
   protected abstract void transactionCategoryChange(TransactionTypeChangeHelper helper);

   protected abstract void accountPlacementChanged(ValidateConsolidationAccountPlacementHelper helper);

   protected abstract void positionPlacementChanged(ValidateConsolidationPositionPlacementHelper helper);

   protected abstract @NotNull UIText getTypeDescription();

   protected abstract void consolidationUnitAdded(boolean flag);

   protected abstract void consolidationUnitRemoved(boolean flag, FinancialConsolidatable consolidatable);

   protected abstract void clearForDifferentConsolidationCircle();

   /**
    * May return null. isValid checks for that, while getPanelData and getWorkspaceName dereference
    * it directly.
    */
   protected ConsolidationCircle getConsolidationCircle() {
      Transaction transaction = Transaction.current();
      return (ConsolidationCircle)this.readField(circleIndex, transaction);
   }

   /**
    * Re-syncs the circle from the current parent. A parent must be set, since the folder is
    * dereferenced.
    */
   void refreshFromParent() {
      Transaction transaction = Transaction.current();
      this.updateCircleFromFolder((LegalConsolidationConfigFolder)((FolderElementParentSupport)this.readField(parentSupportIndex, transaction)).getParent());
   }

   /**
    * The description document is restored under this object's ID. The main type follows the same
    * precedence as createFromElement. Referenced objects are restored through the setters, so each
    * set reference also fires the vetoer and edit notifications.
    */
   private void readFromXml(LNElement configXMLElement) {
      Transaction transaction = Transaction.current();
      this.writeField(PersistentMediaDocument.fromXMLElement(configXMLElement, "DescriptionMediaDocument", "description", this.getObjectID()), mediaDocumentIndex, transaction);
      LNElement type = configXMLElement.getChild("persistentConsolidationMainType");
      if (XMLUtil.containsAttribute(configXMLElement, "consolidationMainType")) {
         this.writeField(ConsolidationMainType.valueOf(XMLUtil.getString(configXMLElement, "consolidationMainType")), mainTypeIndex, transaction);
      } else if (type != null) {
         this.writeField(ConsolidationMainType.legacyInit(XMLUtil.getString(type, "persistentName")), mainTypeIndex, transaction);
      } else if (XMLUtil.containsAttribute(configXMLElement, "type")) {
         this.writeField(ConsolidationTypeLegacySupport.MainType.getFromLegacy(XMLUtil.getByte(configXMLElement, "type")), mainTypeIndex, transaction);
      } else {
         this.writeField(ConsolidationMainType.LIABILITIES_CONSOLIDATION, mainTypeIndex, transaction);
      }

      // A reference is restored only when its OID attribute is above zero; zero or negative means
      // none.
      if (XMLUtil.getLong(configXMLElement, "businessUnitOID") > 0L) {
         this.setBusinessUnit((BusinessUnit)XMLRestoreContext.getIdentifiableThrowRuntimeException(configXMLElement, "businessUnitOID"));
      }

      if (XMLUtil.getLong(configXMLElement, "baseValuationLevelOID") > 0L) {
         this.setBaseValuationLevel((ValuationLevel)XMLRestoreContext.getIdentifiableThrowRuntimeException(configXMLElement, "baseValuationLevelOID"));
      }

      if (XMLUtil.getLong(configXMLElement, "targetValuationLevelOID") > 0L) {
         this.setTargetValuationLevel((ValuationLevelDelta)XMLRestoreContext.getIdentifiableThrowRuntimeException(configXMLElement, "targetValuationLevelOID"));
      }

   }

   /**
    * Writes the attributes that readFromXml and createFromElement read back. The main type is
    * saved as its enum name for valueOf, and each OID only when the reference is set. The main
    * type slot is dereferenced, so it must be set. No sub type attribute is written here;
    * createFromElement reads one for class selection and otherwise falls back to
    * PARTNER_ACCOUNT_CONSOLIDATION.
    */
   public final LNElement getLNXMLElement(String tag) {
      Transaction transaction = Transaction.current();
      LNElement configXMLElement = super.getLNXMLElement(tag, false);
      PersistentMediaDocument.fillXMLElement(configXMLElement, (PersistentMediaDocument)this.readField(mediaDocumentIndex, transaction), "DescriptionMediaDocument");
      configXMLElement.setAttribute("consolidationMainType", ((ConsolidationMainType)this.readField(mainTypeIndex, transaction)).name());
      if ((ValuationLevel)this.readField(baseLevelIndex, transaction) != null) {
         configXMLElement.setAttribute("baseValuationLevelOID", XMLUtil.toString(((ValuationLevel)this.readField(baseLevelIndex, transaction)).getObjectID()));
      }

      if ((ValuationLevelDelta)this.readField(targetLevelIndex, transaction) != null) {
         configXMLElement.setAttribute("targetValuationLevelOID", XMLUtil.toString(((ValuationLevelDelta)this.readField(targetLevelIndex, transaction)).getObjectID()));
      }

      if ((BusinessUnit)this.readField(businessUnitIndex, transaction) != null) {
         configXMLElement.setAttribute("businessUnitOID", XMLUtil.toString(((BusinessUnit)this.readField(businessUnitIndex, transaction)).getObjectID()));
      }

      configXMLElement.setAttribute("legalConsolidationElementType", XMLUtil.toString(this.getLegalConsolidationType().getPersistentIdentifier()));
      // The subclass adds its own content last, to the element built above.
      this.fillXMLElement(configXMLElement);
      return configXMLElement;
   }

   protected abstract void fillXMLElement(LNElement element);

   /**
    * Indices 0 to 2 belong to the superclass; 3 to 9 map to this class's slots in order. For
    * example, i = 9 gives case 6, the business unit, and i = 10 throws.
    */
   @Override
   public Object _ln_getFieldValue(int i) {
      if (i < 3) {
         return super._ln_getFieldValue(i);
      }
      switch (i - 3) {
         case 0:
            return this.circle;
         case 1:
            return this.parentSupport;
         case 2:
            return this.mainType;
         case 3:
            return this.baseLevel;
         case 4:
            return this.targetLevel;
         case 5:
            return this.mediaDocument;
         case 6:
            return this.businessUnit;
         default:
            throw new IllegalStateException("wrong index: " + i);
      }
   }

   @Override
   public void _ln_setFieldValue(int i, Object o) {
      if (i < 3) {
         super._ln_setFieldValue(i, o);
         return;
      }
      switch (i - 3) {
         case 0:
            this.circle = (ConsolidationCircle)o;
            return;
         case 1:
            this.parentSupport = (FolderElementParentSupport)o;
            return;
         case 2:
            this.mainType = (ConsolidationMainType)o;
            return;
         case 3:
            this.baseLevel = (ValuationLevel)o;
            return;
         case 4:
            this.targetLevel = (ValuationLevelDelta)o;
            return;
         case 5:
            this.mediaDocument = (PersistentMediaDocument)o;
            return;
         case 6:
            this.businessUnit = (BusinessUnit)o;
            return;
         default:
            throw new IllegalStateException("wrong index: " + i);
      }
   }

   @Override
   public int _ln_getFieldCount() {
      return 10;
   }

   @Override
   public String _ln_getFieldName(int i) {
      if (i < 3) {
         return super._ln_getFieldName(i);
      }
      switch (i - 3) {
         case 0:
            return "consolidationCircle";
         case 1:
            return "parentSupport";
         case 2:
            return "consolidationMainType";
         case 3:
            return "baseValuationLevel";
         case 4:
            return "targetValuationLevel";
         case 5:
            return "persistentMediaDocument";
         case 6:
            return "businessUnit";
         default:
            throw new IllegalStateException("wrong index: " + i);
      }
   }

   @Override
   public boolean _ln_isSwappedField(int i) {
      if (i < 3) {
         return super._ln_isSwappedField(i);
      }
      switch (i - 3) {
         case 0:
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
            return false;
         default:
            throw new IllegalStateException("wrong index: " + i);
      }
   }

   // own persistent fields follow the three fields of the superclass
   private Object readField(int index, Transaction transaction) {
      // Both helpers take the transaction explicitly and go through its change manager, never
      // through the instance fields.
      return this._ln_getChangeManager(transaction).getFieldValue(this, index + 3, transaction);
   }

   private void writeField(Object value, int index, Transaction transaction) {
      this._ln_getChangeManager(transaction).setFieldValue(this, index + 3, value, transaction);
   }

   /**
    * These offset by the superclass field count instead of the fixed 3. writeSwapField casts the
    * value to Data, so a non-Data value throws ClassCastException.
    */
   private Object readSwapField(int index, Transaction transaction) {
      return transaction.readSwapData(this, index + super._ln_getFieldCount());
   }

   private void writeSwapField(Object value, int index, Transaction transaction) {
      transaction.writeSwapData(this, index + super._ln_getFieldCount(), (Data)value);
   }

}
