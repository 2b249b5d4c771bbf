/*
 * Models a residual-value node in the organisation element tree whose state is kept by a
 * transactional change manager. It adds two persistent fields, a full-value-caching flag and a
 * ReferencePropertySupport, after the superclass's eight fields. The readField14/writeField14
 * helpers and the _ln_ methods must agree on that layout. The display name reads "dimension
 * element in financial area", using the consolidation dimension element and financial area found
 * in scope. While no custom properties are set, change events from those two subjects, which
 * register subscribes to, rebuild the name. Symbol and row format come from the stored property
 * support, which is either the constant default or a custom one chosen through the panel.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.database.model.listener.PersistentNotificationKey;
import com.calnolio.identifiable.database.model.listener.PersistentPropertyChangeListener;
import com.calnolio.identifiable.database.model.listener.PropertyChangeEvent;
import com.calnolio.identifiable.database.model.util.usage.ElementUser;
import com.calnolio.identifiable.database.model.util.usage.UsageOwner;
import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.attribute.AttributableType;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.WorkspaceDelegate;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.currencysupport.CurrencySupport;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialAreaReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnitResidualValue;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.AbstractConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.ChildParentSupportHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.DefaultChildParentSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.propertysupport.ConstantPropertySupport;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.propertysupport.CustomPropertySupport;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.propertysupport.ReferencePropertySupport;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationdimension.ConsolidationDimensionElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.BookingEntryValuationLevelTypeHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.childparentsupport.FinancialUnitResidualValueChildParentSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.childsupport.RetrogradeServerUtil;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.shared.container.consolidation.BookingValuationLevelType;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.organisationelement.OrganisationElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.ResidualValueTreeDataNode;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.other.RowFormat;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;
import ln.base_util.IteratorUtil;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * Also a listener and element user: propertyChange and register form the subscription pair, and
 * setters call notifyElementUserChanged so that users of this element are told about changes.
 */
public final class PersistentResidualValue extends AbstractConsolidatableElement<OrganisationElement> implements FinancialUnitResidualValue, ElementUser, PersistentPropertyChangeListener, BookingEntryValuationLevelTypeHolder, DefaultObjectGraphMember {
   // Field indices relative to the superclass's 8 persistent fields
   private static int fullValueCachingIndex = 0;
   /**
    * Relative index 1 maps to absolute field 9 once writeField14/readField14 add the offset of 8.
    */
   private static int referencePropertySupportIndex = 1;
   private static int spareIndex = 2;

   /**
    * Backing storage that only _ln_setFieldValue writes and only _ln_getFieldValue reads; the
    * public accessors go through the change manager with readField14 instead.
    */
   private boolean fullValueCachingActivated;
   /**
    * Holds either a ConstantPropertySupport (default) or a CustomPropertySupport, and that type
    * decides isUsingCustomProperties and getAttributableType.
    */
   private ReferencePropertySupport referencePropertySupport;

   /**
    * XML import path: caching always starts off, and the property support comes from the XML child
    * if it exists. Otherwise initReferenceFromXML stores the default and defers a name rebuild to
    * the import finalizer.
    */
   public PersistentResidualValue(LNElement xmlElement) {
      super(xmlElement);
      Transaction txn = Transaction.current();
      PersistentResidualValue.this.writeField14(Boolean.valueOf(false), fullValueCachingIndex, txn);
      PersistentResidualValue.this.initReferenceFromXML(xmlElement);
      handleDomainID();
   }

   /**
    * A newly created element always starts with the constant default symbol and row format, so it
    * is not custom and its name follows the scope.
    */
   PersistentResidualValue(NameData nameData, boolean customName) {
      super(nameData, customName);
      Transaction txn = Transaction.current();
      PersistentResidualValue.this.writeField14(Boolean.valueOf(false), fullValueCachingIndex, txn);
      PersistentResidualValue.this.writeField14(PersistentResidualValue.this.createDefaultPropertySupport(), referencePropertySupportIndex, txn);
      handleDomainID();
   }

   /**
    * Copy path used by createCopy: the property support is duplicated with createCopy, so the copy
    * shares no support object with the source, and the caching flag is reset to false, not copied.
    */
   private PersistentResidualValue(PersistentResidualValue source) {
      super(source);
      Transaction txn = Transaction.current();
      PersistentResidualValue.this.writeField14(Boolean.valueOf(false), fullValueCachingIndex, txn);
      PersistentResidualValue.this.writeField14(((ReferencePropertySupport)source.readField14(referencePropertySupportIndex, txn)).createCopy(), referencePropertySupportIndex, txn);
      handleDomainID();
   }

   /**
    * A residual value reports no single transaction currency, whatever its children hold.
    */
   public Optional<TransactionCurrency> getUnambiguousTransactionCurrency() {
      return Optional.empty();
   }

   public Optional<LegalEntityPartnerItem> getUnambiguousPartner() {
      return Optional.empty();
   }

   /**
    * The parent is set on the new copy before the children are cloned into it, so the cloned
    * children attach to a copy that already sits in the tree under newParent.
    */
   @NotNull
   public OrganisationElement createCopy(@NotNull OrganisationElement newParent, Set<OptionalStructureChangeHint> changeHints) {
      PersistentResidualValue result = new PersistentResidualValue(this);
      result.getChildParentSupport().setParent(newParent, changeHints);
      this.getChildParentSupport().cloneChildren(result, changeHints);
      return result;
   }

   /**
    * Installs the residual-value specific child/parent handling; the holder must be a
    * FinancialUnitResidualValue or the cast fails.
    */
   @NotNull
   public DefaultChildParentSupport<OrganisationElement> createChildParentSupport(@NotNull ChildParentSupportHolder<OrganisationElement> holder) {
      return new FinancialUnitResidualValueChildParentSupport((FinancialUnitResidualValue)holder);
   }

   public ConsolidatableElementMetaData getMetaData() {
      return OrganisationElementMetaData.RESIDUAL_VALUE;
   }

   /**
    * Takes the level type from the first child only. For example, a first child reporting
    * CONSOLIDATION_BOOKING gives that value, while an element with no children falls back to the
    * combined individual-statement-and-consolidation level.
    */
   @NotNull
   public BookingValuationLevelType getBookingValuationLevelType() {
      Iterator childIterator = this.getChildParentSupport().getChildIterator();
      if(childIterator.hasNext()) {
         OrganisationElement child = (OrganisationElement)childIterator.next();
         return child.getBookingValuationLevelType();
      } else {
         return BookingValuationLevelType.INDIVIDUAL_FINANCIAL_STATEMENT_AND_CONSOLIDATION_BOOKING;
      }
   }

   protected WorkspaceDelegate<OrganisationElement> getAreaWorkspaceDelegate() {
      return OrganisationElementWorkspaceDelegate.ORGANISATION_ELEMENT_WORKSPACE_DELEGATE;
   }

   public short getChangeEventCategoryID() {
      return 149;
   }

   public Set<? extends UsageOwner> getUsedObjects() {
      return Collections.emptySet();
   }

   /**
    * The node carries ids of the default currency, the financial area and the dimension element.
    * Symbol and row format come from the arguments and not from getSymbol/getRowFormatID, and
    * fillTreeDataNode adds the child information.
    */
   public TreeDataNode createTreeDataNode(@NotNull Symbol defaultSymbol, int defaultRowFormatID) {
      ResidualValueTreeDataNode result = new ResidualValueTreeDataNode(this.getObjectID(), this.getNameData(), this.getClass().getName(), this.getCurrencySupport().getDefaultTransactionCurrency().getObjectID(), this.getFinancialArea().getObjectID(), this.isUsingCustomProperties(), this.getConsolidationDimensionElement().getObjectID(), this.getBookingValuationLevelType(), IdentifiableUtil.getURIPath(this));
      result.setFinancialAreaTargetOIDs(this.getFinancialAreaTargetOIDs());
      this.getChildParentSupport().fillTreeDataNode(result);
      result.setSymbol(defaultSymbol);
      result.setRowFormatID(defaultRowFormatID);
      result.setShowChangeEventProtocolEnabled();
      return result;
   }

   /**
    * On top of the superclass data, the panel gets the custom-properties flag and, under "target",
    * a folder node showing the computed display name.
    */
   @NotNull
   public Map<String, Object> getPanelData() {
      Map panelData = super.getPanelData();
      panelData.put("userDefinedProperties", Boolean.valueOf(this.isUsingCustomProperties()));
      panelData.put("target", this.createFolderTreeDataNode());
      return panelData;
   }

   /**
    * Expects "userDefinedProperties" as a Boolean, and when that is true also "symbol" and
    * "rowFormatID"; a missing Boolean or Integer fails on unboxing. Turning custom on replaces the
    * support only if it is not already custom, so existing custom values survive. Turning it off
    * always restores the default, rebuilds the name and clears attribute values with an empty map.
    */
   public void setPanelData(Map<String, Object> panelData) {
      Transaction txn = Transaction.current();
      super.setPanelData(panelData);
      boolean userDefined = ((Boolean)panelData.get("userDefinedProperties")).booleanValue();
      if(userDefined && !this.isUsingCustomProperties()) {
         this.writeField14(new CustomPropertySupport((Symbol)panelData.get("symbol"), ((Integer)panelData.get("rowFormatID")).intValue()), referencePropertySupportIndex, txn);
      }

      if(!userDefined) {
         this.writeField14(this.createDefaultPropertySupport(), referencePropertySupportIndex, txn);
         this.refreshName();
         ModelRoot.current().getAttributeValueModel().updateAttributeValues(this.getObjectID(), Collections.emptyMap());
      }

      this.notifyElementUserChanged();
   }

   /**
    * Currency handling is inherited from the parent, which must be a FinancialValueHolder or the
    * cast throws.
    */
   @NotNull
   public CurrencySupport getCurrencySupport() {
      return ((FinancialValueHolder)this.getChildParentSupport().getParent()).getCurrencySupport();
   }

   /**
    * Read through the change manager so that the current transaction's value is returned;
    * activateValueCaching is the only writer here that sets it to true.
    */
   public boolean isFullValueCachingActivated() {
      Transaction txn = Transaction.current();
      return ((Boolean)this.readField14(fullValueCachingIndex, txn)).booleanValue();
   }

   /**
    * Lazily wraps the child iterator: only children that are FinancialValueHolders and not
    * organisation subtotals pass, and these are then cast to FinancialValueHolder.
    */
   public Iterator<? extends FinancialValueHolder> getValueChildren() {
      IteratorUtil.FilterIterator filterIterator = new IteratorUtil.FilterIterator<OrganisationElement>(this.getChildParentSupport().getChildIterator()) {
         public boolean accept(OrganisationElement maybeValueElement) {
            return maybeValueElement instanceof FinancialValueHolder && !(maybeValueElement instanceof PersistentOrganisationSubTotal);
         }
      };
      return new IteratorUtil.UnwrapIterator<FinancialValueHolder, OrganisationElement>(filterIterator) {
         public FinancialValueHolder unwrap(OrganisationElement element) {
            return (FinancialValueHolder)element;
         }
      };
   }

   public FinancialValueHolder getValueParent() {
      return (FinancialValueHolder)this.getChildParentSupport().getParent();
   }

   public boolean isPositionSaldoSwitchValueCachingActivated(ValueHolder position) {
      return false;
   }

   /**
    * Custom-property elements keep their name, so events are ignored for them. Otherwise an
    * accounting or consolidation area name event from the scoped financial area, or a dimension
    * element event from the scoped dimension element, rebuilds the display name.
    */
   public void propertyChange(PersistentNotificationKey notificationKey, PropertyChangeEvent e) {
      if(!this.isUsingCustomProperties()) {
         if(notificationKey.equals(this.getFinancialArea()) && (e.getPropertyName().equals("accountingAreaPropertyChangeEventName") || e.getPropertyName().equals("consolidationAreaPropertyChangeEventName"))) {
            this.refreshName();
         } else if(notificationKey.equals(this.getConsolidationDimensionElement()) && e.getPropertyName().equals("consolidationDimensionElementPropertyChangeEventName")) {
            this.refreshName();
         }
      }

   }

   /**
    * Subscribes to exactly the two subjects that buildDisplayName reads, so propertyChange
    * receives their events.
    */
   public void register(ListenerRegistrationHelper helper) {
      helper.register(this.getFinancialArea());
      helper.register(this.getConsolidationDimensionElement());
   }

   public void subjectKilled(PersistentListenerSubject subject) {
   }

   public void activateValueCaching() {
      Transaction txn = Transaction.current();
      this.writeField14(Boolean.valueOf(true), fullValueCachingIndex, txn);
   }

   /**
    * Delegates to the stored property support, so the result is the constant default unless custom
    * properties are in use.
    */
   @NotNull
   public final Symbol getSymbol() {
      Transaction txn = Transaction.current();
      return ((ReferencePropertySupport)this.readField14(referencePropertySupportIndex, txn)).getSymbol();
   }

   public final int getRowFormatID() {
      Transaction txn = Transaction.current();
      return ((ReferencePropertySupport)this.readField14(referencePropertySupportIndex, txn)).getRowFormatID();
   }

   /**
    * Changes the stored support object in place, with no new writeField14, then queues a model
    * edit event and notifies element users.
    */
   public void setSymbol(Symbol newSymbol) {
      Transaction txn = Transaction.current();
      ((ReferencePropertySupport)this.readField14(referencePropertySupportIndex, txn)).setSymbol(newSymbol);
      this.scheduleModelEditEvent();
      this.notifyElementUserChanged();
   }

   public void setRowFormatID(int newFormatID) {
      Transaction txn = Transaction.current();
      ((ReferencePropertySupport)this.readField14(referencePropertySupportIndex, txn)).setRowFormatID(newFormatID);
      this.scheduleModelEditEvent();
      this.notifyElementUserChanged();
   }

   /**
    * Only a custom-property element is attributable, which matches setPanelData clearing attribute
    * values when custom properties are switched off.
    */
   public AttributableType getAttributableType() {
      Transaction txn = Transaction.current();
      return this.readField14(referencePropertySupportIndex, txn) instanceof CustomPropertySupport?AttributableType.ATTRIBUTE_BASED_ATTRIBUTABLE:AttributableType.NOT_AN_ATTRIBUTABLE;
   }

   @NotNull
   public FinancialArea getFinancialArea() {
      // The financial area is not stored here; it is the target of the financial area reference
      // found in this element's scope, so moving the element can change it.
      return (FinancialArea)RetrogradeServerUtil.findFinancialAreaReferenceInScope(this).getTarget();
   }

   /**
    * Always uses the default folder format and residual-value symbol, whatever custom properties
    * are set.
    */
   private TreeDataNode createFolderTreeDataNode() {
      TreeDataNode result = new TreeDataNode(this.getObjectID(), (NameData)this.buildDisplayName(), (String)null, URIPath.NIL);
      result.setRowFormatID(RowFormat.FORMAT_FOLDER_4_STANDARD.getRowFormatID());
      result.setSymbol(Symbol.RESIDUAL_VALUE_DOUBLE_BLUE_RING_RED_ARROW);
      return result;
   }

   private boolean isUsingCustomProperties() {
      Transaction txn = Transaction.current();
      return this.readField14(referencePropertySupportIndex, txn) instanceof CustomPropertySupport;
   }

   private void refreshName() {
      UIName displayName = this.buildDisplayName();
      this.forceName((NameData)displayName);
   }

   private UIName buildDisplayName() {
      // Fills the "%1 in %2" pattern: a dimension element named A in a financial area named B
      // gives "A in B".
      return (UIName)UIName.nameDE("%1 in %2").param("%1", this.getConsolidationDimensionElement().getNameData()).param("%2", this.getFinancialArea().getNameData()).build();
   }

   private ConsolidationDimensionElement getConsolidationDimensionElement() {
      return RetrogradeServerUtil.findConsolidationDimensionElement(this);
   }

   /**
    * Collects the financial area ids of all sub references with the same consolidation dimension
    * plus the scoped reference's own target id; the Set merges duplicate ids.
    */
   private Set<Long> getFinancialAreaTargetOIDs() {
      FinancialAreaReference ref = RetrogradeServerUtil.findFinancialAreaReferenceInScope(this);

      assert ref != null : "snh: residual value needs a financial area reference";

      Set refOIDs = (Set)IteratorUtil.buildStream(RetrogradeServerUtil.findSubFinancialAreaReferencesWithSameConsolidationDimension(ref)).map((fin) -> {
         return Long.valueOf(fin.getTarget().getFinancialArea().getObjectID());
      }).collect(Collectors.toSet());
      refOIDs.add(Long.valueOf(ref.getTarget().getObjectID()));
      return refOIDs;
   }

   private ConstantPropertySupport createDefaultPropertySupport() {
      return new ConstantPropertySupport(RowFormat.FORMAT_FOLDER_4_STANDARD.getRowFormatID(), Symbol.RESIDUAL_VALUE_DOUBLE_BLUE_RING_RED_ARROW);
   }

   /**
    * Exports the property support under the child tag "ReferencePropertySupport", the same tag
    * initReferenceFromXML reads back on import.
    */
   @NotNull
   public LNElement getLNXMLElement(@NotNull String tagName) {
      Transaction txn = Transaction.current();
      LNElement xmlElement = super.getLNXMLElement(tagName);
      xmlElement.addChild(((ReferencePropertySupport)this.readField14(referencePropertySupportIndex, txn)).getXMLElement("ReferencePropertySupport"));
      return xmlElement;
   }

   /**
    * When the XML has no property support child, the default is stored and the name rebuild is
    * handed to the global import finalizer instead of being done during construction.
    */
   private void initReferenceFromXML(LNElement xmlElement) {
      Transaction txn = Transaction.current();
      LNElement referenceElement = xmlElement.getChild("ReferencePropertySupport");
      if(referenceElement == null) {
         this.writeField14(this.createDefaultPropertySupport(), referencePropertySupportIndex, txn);
         XMLImportFinalizer.getGlobalXMLImportFinalizer().addFinalizer(new PersistentResidualValue.MyFinalizer(this));
      } else {
         this.writeField14(ReferencePropertySupport.Factory.createFromXMLElement(referenceElement), referencePropertySupportIndex, txn);
      }

   }

   @NotNull
   public NameData getType() {
      return super.getType();
   }

   /**
    * Adds 8 to move past the superclass fields: relative 0 becomes absolute 8 and relative 1
    * becomes absolute 9, matching the _ln_ switches.
    */
   private void writeField14(Object fieldFieldValue, int index, Transaction txn) {
      _ln_getChangeManager(txn).setFieldValue(this, index + 8, fieldFieldValue, txn);
   }

   private Object readField14(int index, Transaction txn) {
      return _ln_getChangeManager(txn).getFieldValue(this, index + 8, txn);
   }

   /**
    * Swap slots are placed after super._ln_getFieldCount(); no field of this class is marked as
    * swapped.
    */
   private void writeSwapField22(Object swapValue, int index, Transaction txn) {
      txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data)swapValue);
   }

   private Object readSwapField22(int index, Transaction txn) {
      return txn.readSwapData(this, index + super._ln_getFieldCount());
   }

   /**
    * Indices below 8 belong to the superclass; 8 and 9 map to the two local fields, and anything
    * else throws.
    */
   public Object _ln_getFieldValue(int index) {
      if(index < 8) {
         return super._ln_getFieldValue(index);
      } else {
         switch(index - 8) {
         case 0:
            return Boolean.valueOf(this.fullValueCachingActivated);
         case 1:
            return this.referencePropertySupport;
         default:
            throw new IllegalStateException("wrong index: " + index);
         }
      }
   }

   public void _ln_setFieldValue(int index, Object fieldValue) {
      if(index < 8) {
         super._ln_setFieldValue(index, fieldValue);
      } else {
         switch(index - 8) {
         case 0:
            this.fullValueCachingActivated = ((Boolean)fieldValue).booleanValue();
            break;
         case 1:
            this.referencePropertySupport = (ReferencePropertySupport)fieldValue;
            break;
         default:
            throw new IllegalStateException("wrong index: " + index);
         }
      }

   }

   /**
    * Eight superclass fields plus the two declared here.
    */
   public int _ln_getFieldCount() {
      return 10;
   }

   public String _ln_getFieldName(int index) {
      if(index < 8) {
         return super._ln_getFieldName(index);
      } else {
         switch(index - 8) {
         case 0:
            return "isFullValueCachingActivated";
         case 1:
            return "referencePropertySupport";
         default:
            throw new IllegalStateException("wrong index: " + index);
         }
      }
   }

   /**
    * Both local fields are kept in the normal field store, not in swap data.
    */
   public boolean _ln_isSwappedField(int index) {
      if(index < 8) {
         return super._ln_isSwappedField(index);
      } else {
         switch(index - 8) {
         case 0:
            return false;
         case 1:
            return false;
         default:
            throw new IllegalStateException("wrong index: " + index);
         }
      }
   }

   /**
    * Restoration constructors only pass the element to the superclass and, unlike the other
    * constructors, write no field of their own.
    */
   public PersistentResidualValue(LogConstructorElement element) {
      super(element);
   }

   public PersistentResidualValue(InstanceConstructorElement element) {
      super(element);
   }

   /**
    * Keeps only the object ID, not the instance, and looks the element up again through
    * IdentifiableManager when the import finalizers run, so that its name can be rebuilt.
    */
   private static class MyFinalizer implements XMLImportFinalizer.Finalizer {
      private final long objectID;

      public MyFinalizer(PersistentResidualValue resVal) {
         this.objectID = resVal.getObjectID();
      }

      public void execute() {
         PersistentResidualValue resVal = (PersistentResidualValue)IdentifiableManager.current().getIdentifiableThrowRuntimeException(this.objectID);
         resVal.refreshName();
      }
   }
}
