/*
 * Models one partner in the consolidation partner tree: a persistent item holding an ordered list
 * of partner holders (organisation elements), with each assignment mirrored on the holder side
 * through addLegalEntityPartner and removeLegalEntityPartner. Two fixed object IDs mark special
 * partners, 4201 as default and 4203 as query, and every other partner counts as user-defined.
 * Only user-defined partners accept holders or can be deleted, and they need the partner dimension
 * to be enabled. Holders arrive through the constructors, XML restore, panel data or the add and
 * remove methods, and changes fire listener modification. The _ln_ methods expose two persistent
 * fields after the superclass's seven, and getLNXMLElement writes holder references in the form
 * restoreFromLNElement reads back.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.partner_module.businesslogic;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListener;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.database.model.util.usage.ElementUser;
import com.calnolio.identifiable.database.model.util.usage.UsageFactory;
import com.calnolio.identifiable.database.model.util.usage.UsageOwner;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.util.Resources;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.accountvalue.database.LNValueStorage;
import com.calnolio.summa.database.model.SummaIndexManager;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.EntryManager;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialConsolidatable;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.iconrowformatsupport.IconRowFormatSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationdimension.ConsolidationDimensionElement;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerElement;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.legalconsolidation.ConsolidationCircle;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

public final class PersistentLegalEntityPartnerItem extends AbstractLegalEntityPartnerElement implements LegalEntityPartnerItem, UsageOwner, PersistentListener, DefaultObjectGraphMember {
   /**
    * Holders assigned to this partner, with no duplicates and in insertion or panel order; the add
    * and remove methods also update the reverse link on the holder, so a plain list edit leaves
    * the two sides out of step.
    */
   private PersistentList<LegalEntityPartnerHolder> legalEntityPartnerHolderList;
   /**
    * Index handed out by the indexed identifiable manager when an instance is constructed,
    * persisted as field 8 under the name "id", and given back by deregister in doKill.
    */
   private short shortID;
   private static int NO_DOMAIN = 0;
   /**
    * Domain given to the partner with object ID 4201 during XML restore.
    */
   private static int DEFAULT_DOMAIN = 1;
   /**
    * Domain given to the partner with object ID 4203 during XML restore.
    */
   private static int QUERY_DOMAIN = 2;

   @Override
   public int getCachingPointCount() {
      return 1;
   }

   @Override
   public boolean isAccountValueCachingActivated() {
      return true;
   }

   @Override
   public boolean equalsOrContains(LegalEntityPartner le) {
      // The query partner answers true for any argument, even null, so it stands for every
      // partner; any other item matches only a partner equal to itself.
      return this.isQuery() ? true : this.equals(le);
   }

   @Override
   @NotNull
   public LegalEntityPartnerItemTreeDataNode createIdentifiableView() {
      return (LegalEntityPartnerItemTreeDataNode)super.createIdentifiableView();
   }

   /**
    * The holder list must exist before registration, and checkPartnerDimensionEnabled relies on
    * the object ID already set by super to tell user-defined partners from the two special ones.
    */
   public PersistentLegalEntityPartnerItem(long id, int domainID, NameData name) {
      super(id, domainID, name);
      this.legalEntityPartnerHolderList = new PersistentArrayList();
      this.shortID = LegalEntityPartnerManager.getCurrent().getIndexedIdentifiableManager().register(this);
      this.checkPartnerDimensionEnabled();
      this.handleDomainID();
   }

   public PersistentLegalEntityPartnerItem(NameData name, boolean hidden) {
      super(name, hidden);
      this.legalEntityPartnerHolderList = new PersistentArrayList();
      this.shortID = LegalEntityPartnerManager.getCurrent().getIndexedIdentifiableManager().register(this);
      this.checkPartnerDimensionEnabled();
      this.handleDomainID();
   }

   /**
    * Holders are restored after the list is created and the short ID registered, because
    * restoreFromLNElement adds them through addLegalEntityPartnerHolder, which appends to that
    * list and links the holder back; restore also sets the domain ID before handleDomainID runs.
    */
   public PersistentLegalEntityPartnerItem(LNElement xmlNode) {
      super(xmlNode);
      this.legalEntityPartnerHolderList = new PersistentArrayList();
      this.shortID = LegalEntityPartnerManager.getCurrent().getIndexedIdentifiableManager().register(this);
      this.restoreFromLNElement(xmlNode);
      this.checkPartnerDimensionEnabled();
      this.handleDomainID();
   }

   /**
    * Gets its own short ID, then re-adds the source's holders through addLegalEntityPartnerHolder,
    * so each copied holder also records the new partner on its side.
    */
   private PersistentLegalEntityPartnerItem(PersistentLegalEntityPartnerItem other) {
      super(other);
      this.legalEntityPartnerHolderList = new PersistentArrayList();
      this.shortID = LegalEntityPartnerManager.getCurrent().getIndexedIdentifiableManager().register(this);
      Iterator iterator = other.legalEntityPartnerHolderList.iterator();

      while(iterator.hasNext()) {
         LegalEntityPartnerHolder lepHolder = (LegalEntityPartnerHolder)iterator.next();

         try {
            // consolidation dimension elements are not copied to the new partner
            if (!(lepHolder instanceof ConsolidationDimensionElement)) {
               this.addLegalEntityPartnerHolder(lepHolder);
            }
         } catch (IllegalUserActionException e) {
            // rethrow hands back the same exception, so this throws the original
            // IllegalUserActionException unchanged.
            throw rethrow(e);
         }
      }

      this.checkPartnerDimensionEnabled();
      this.handleDomainID();
   }

   @NotNull
   public PersistentLegalEntityPartnerItem createCopy_2() {
      return new PersistentLegalEntityPartnerItem(this);
   }

   @Override
   public short getShortID() {
      return this.shortID;
   }

   @Override
   public int getRowFormatID() {
      try {
         // Gray only for a user-defined partner with no holders; the default and query partners
         // are blue even with an empty list, because isUserDefined is false for them.
         return this.legalEntityPartnerHolderList.isEmpty() && this.isUserDefined() ? Resources.FORMAT_CONTENT_GRAY : Resources.FORMAT_CONTENT_BLUE;
      } catch (IllegalUserActionException e) {
         throw rethrow(e);
      }
   }

   @Override
   @NotNull
   public Symbol getSymbol() {
      try {
         // Default partner: partner icon with the default marker; query partner: partner icon with
         // the view overlay; every other partner: the plain partner icon.
         if (this.isDefault()) {
            return Symbol.createCascadingSymbol(new Symbol[]{Symbol.LEGALENTITYPARTNER_16, Symbol.DEFAULT_16});
         }
      } catch (IllegalUserActionException e) {
         throw rethrow(e);
      }

      try {
         return this.isQuery() ? Symbol.createCascadingSymbol(new Symbol[]{Symbol.LEGALENTITYPARTNER_16, Symbol.VIEW_OVERLAY}) : Symbol.LEGALENTITYPARTNER_16;
      } catch (IllegalUserActionException e) {
         throw rethrow(e);
      }
   }

   // the default partner has the fixed object ID 4201
   @Override
   public boolean isDefault() {
      try {
         return this.getObjectID() == 4201L;
      } catch (IllegalUserActionException e) {
         throw rethrow(e);
      }
   }

   // the value query partner has the fixed object ID 4203
   @Override
   public boolean isQuery() {
      try {
         return this.getObjectID() == 4203L;
      } catch (IllegalUserActionException e) {
         throw rethrow(e);
      }
   }

   @Override
   public boolean isUserDefined() {
      // True exactly when the object ID is neither 4201 nor 4203.
      try {
         if (this.isDefault()) {
            return false;
         } else {
            return this.isQuery() ? false : true;
         }
      } catch (IllegalUserActionException e) {
         throw rethrow(e);
      }
   }

   @Override
   @NotNull
   public Map<String, Object> getPanelData() {
      // User-defined partners get their holder views and an account list report, while special
      // partners get an empty list and SimpleTableReport.EMPTY, so both keys are always present;
      // usage data is added in either case.
      Map<String, Object> data = super.getPanelData();
      if (this.isUserDefined()) {
         List<IdentifiableView> lepHolderViews = new ArrayList();
         Iterator iterator = this.legalEntityPartnerHolderList.iterator();

         while(iterator.hasNext()) {
            LegalEntityPartnerHolder lepHolder = (LegalEntityPartnerHolder)iterator.next();
            lepHolderViews.add(lepHolder.createIdentifiableView());
         }

         try {
            data.put("legalEntityPartnerHolder", lepHolderViews);
            if (this.isUserDefined()) {
               data.put("accountList", this.createAccountListReport());
            }
         } catch (IllegalUserActionException e) {
            throw rethrow(e);
         }
      } else {
         data.put("legalEntityPartnerHolder", new ArrayList(0));
         data.put("accountList", SimpleTableReport.EMPTY);
      }

      UsageFactory.addUsageToPanelData(this, data);
      return data;
   }

   @Override
   public void setPanelData(Map<String, Object> panelData) {
      super.setPanelData(panelData);
      // Expects the "legalEntityPartnerHolder" entry to be a list of holders, the same key
      // getPanelData fills; the cast is unchecked.
      this.setAssignedLegalEntityPartnerHolderList((List)panelData.get("legalEntityPartnerHolder"));
   }

   @Override
   public void setAssignedLegalEntityPartnerHolderList(@NotNull List<LegalEntityPartnerHolder> assignedList) {
      // Iterates a copy because removeLegalEntityPartnerHolder shrinks the live list. The first
      // pass drops holders missing from assignedList, refusing to drop a consolidation dimension
      // element; the second adds new non-null holders.
      Iterator iterator = (new ArrayList(this.legalEntityPartnerHolderList)).iterator();

      while(iterator.hasNext()) {
         LegalEntityPartnerHolder lepHolder = (LegalEntityPartnerHolder)iterator.next();

         try {
            if (!assignedList.contains(lepHolder)) {
               if (lepHolder instanceof ConsolidationDimensionElement) {
                  throw new IllegalUserActionException(UIText.textDE("Die Zuordnung kann nicht aufgehoben werden, da der Partner '%1' im Konsolidierungsdimensionselement '%2' verwendet wird!").param("%1", this.getName_2()).param("%2", lepHolder.getName_2()).build());
               }

               this.removeLegalEntityPartnerHolder(lepHolder);
            }
         } catch (IllegalUserActionException e) {
            throw rethrow(e);
         }
      }

      iterator = assignedList.iterator();

      while(iterator.hasNext()) {
         LegalEntityPartnerHolder lepHolder = (LegalEntityPartnerHolder)iterator.next();

         try {
            if (lepHolder != null && !this.legalEntityPartnerHolderList.contains(lepHolder)) {
               this.addLegalEntityPartnerHolder(lepHolder);
            }
         } catch (IllegalUserActionException e) {
            throw rethrow(e);
         }
      }

      // Rebuilds the list in the caller's order without nulls or duplicates. Example: current [A,
      // B], assigned [C, A]: B is removed, C is added giving [A, C], and the rebuild yields [C,
      // A].
      this.legalEntityPartnerHolderList.clear();
      for (LegalEntityPartnerHolder lepHolder : assignedList) {
         if (lepHolder != null && !this.legalEntityPartnerHolderList.contains(lepHolder)) {
            this.legalEntityPartnerHolderList.add(lepHolder);
         }
      }
      this.scheduleModelEditEvent();
      this.fireListenerModified();
   }

   @Override
   public Symbol getDefaultSymbol() {
      return Symbol.LEGALENTITYPARTNER_16;
   }

   @Override
   public int getDefaultRowFormatID() {
      return Resources.FORMAT_CONTENT_GRAY;
   }

   @Override
   public LegalEntityPartnerItemTreeDataNode createTreeDataNode(@NotNull Symbol symbol, int rowFormatID) {
      // Node carries object ID, localised name, class name and URI path; symbol, row format and
      // the change protocol flag are then set before fillTreeDataNode adds the shared fields.
      LegalEntityPartnerItemTreeDataNode treeDataNode = new LegalEntityPartnerItemTreeDataNode(this.getObjectID(), this.getModelLocaleName(), this.getClass().getName(), IdentifiableUtil.getURIPath(this));
      treeDataNode.setSymbol(symbol);
      treeDataNode.setRowFormatID(rowFormatID);
      treeDataNode.setShowChangeEventProtocolEnabled();
      this.fillTreeDataNode(treeDataNode);
      return treeDataNode;
   }

   @Override
   public short getChangeEventCategoryID() {
      return 68;
   }

   @Override
   public void setParent(LegalEntityPartnerElement parent) {
      try {
         // The query partner may not be placed under a partner group.
         if (this.getObjectID() == 4203L && parent instanceof LegalEntityPartnerGroup) {
            throw new IllegalUserActionException(UIText.textDE("Das Element '%1' kann nicht unter einer Partnergruppe eingefügt werden!").param("%1", this.getName_2()).build());
         }
      } catch (IllegalUserActionException e) {
         throw rethrow(e);
      }

      // Parent groups are read before super.setParent changes them, so the update call receives
      // the groups the partner belonged to before the move.
      Collection<LegalEntityPartnerGroup> parentPartnerGroups = this.getParentPartnerGroups();
      super.setParent(parent);
      this.updateSaldoSwitchAndNotifyPartnerParentChange(parentPartnerGroups);
   }

   @Override
   public boolean setName(NameData name, boolean validate) {
      // Accounts are told of the new name only when super reports that the name really changed.
      boolean changed = super.setName(name, validate);

      try {
         if (changed) {
            this.notifyAccountsNameChanged();
         }
      } catch (IllegalUserActionException e) {
         throw rethrow(e);
      }

      return changed;
   }

   @Override
   public void register(ListenerRegistrationHelper helper) {
      // Registers this partner as listener on every assigned holder; when one of them is killed,
      // subjectKilled removes it from this partner.
      helper.registerAll(this.legalEntityPartnerHolderList);
   }

   public void subjectKilled(PersistentListenerSubject subject) {
      // Goes through the normal removal, so the consolidation circle rule and structure check
      // apply and may throw.
      this.removeLegalEntityPartnerHolder((LegalEntityPartnerHolder)subject);
      this.scheduleModelEditEvent();
   }

   @Override
   public boolean containsLegalEntityPartnerHolder(@NotNull LegalEntityPartnerHolder lepHolder) {
      return this.legalEntityPartnerHolderList.contains(lepHolder);
   }

   /**
    * Rejects any holder for the default and query partners and rejects a holder already assigned,
    * before changing anything; then the list and the holder's own partner set are both updated and
    * listeners notified.
    */
   @Override
   public void addLegalEntityPartnerHolder(@NotNull LegalEntityPartnerHolder lepHolder) {
      try {
         if (!this.isUserDefined()) {
            throw new IllegalUserActionException(UIText.textDE("Dem Partner '%1' können keine Organisationselemente zugeordnet werden!").param("%1", this.getName_2()).build());
         }
      } catch (IllegalUserActionException e) {
         throw rethrow(e);
      }

      try {
         if (this.legalEntityPartnerHolderList.contains(lepHolder)) {
            throw new IllegalUserActionException(UIText.textDE("Das Organisationselement '%1' kann dem Partner '%2' nur einmal zugeordnet werden!").param("%1", lepHolder.getName_2()).param("%2", this.getName_2()).build());
         }
      } catch (IllegalUserActionException e) {
         throw rethrow(e);
      }

      this.legalEntityPartnerHolderList.add(lepHolder);
      lepHolder.addLegalEntityPartner(this);
      this.fireListenerModified();
   }

   @Override
   @NotNull
   public List<IdentifiableView> createLEPHolderViewList() {
      List<IdentifiableView> views = new ArrayList(this.legalEntityPartnerHolderList.size());
      Iterator iterator = this.legalEntityPartnerHolderList.iterator();

      while(iterator.hasNext()) {
         LegalEntityPartnerHolder lepHolder = (LegalEntityPartnerHolder)iterator.next();
         views.add(lepHolder.createIdentifiableView());
      }

      return views;
   }

   @Override
   public void removeLegalEntityPartnerHolder(@NotNull LegalEntityPartnerHolder lepHolder) {
      // Computed once, since it does not depend on the consolidatable being checked in the loop.
      boolean heldByOtherPartner = this.isHeldByOtherPartner(this, lepHolder);

      // a holder used in a consolidation circle must stay assigned to at least one partner
      for (FinancialConsolidatable consolidatable : lepHolder.getFinancialConsolidatables()) {
         try {
            // Throws before the list is touched, so a refused removal leaves both sides of the
            // link intact. Example: a holder whose consolidatable sits in a circle and that no
            // other partner holds cannot be removed.
            if (this.isInConsolidationCircle(consolidatable) && !heldByOtherPartner) {
               throw new IllegalUserActionException(UIText.textDE("Die Zuordnung des Organisationselements '%1' kann nicht aufgehoben werden, da das Organisationselement in mindestens einem Konsolidierungskreis verwendet wird und das Organisationselement keinem weiteren Partner zugeordnet ist!").param("%1", lepHolder.getName_2()).build());
            }
         } catch (IllegalUserActionException e) {
            throw rethrow(e);
         }
      }

      this.legalEntityPartnerHolderList.remove(lepHolder);
      lepHolder.getLegalEntityPartnerSupport().removeLegalEntityPartner(this);
      // The consolidation circle structure is checked again after each removal, because circles
      // can depend on which partners hold a holder.
      SummaRoot.current().getLegalConsolidationManager().checkConsolidationCircleStructure();
      this.fireListenerModified();
   }

   @Override
   @NotNull
   public List<LegalEntityPartnerHolder> getLegalEntityPartnerHolderList() {
      // Read-only view; callers must use the add and remove methods so the holder side stays in
      // step.
      return Collections.unmodifiableList(this.legalEntityPartnerHolderList);
   }

   @Override
   protected void addToIndex() {
      super.addToIndex();
      // Keeps the partner class index in step with the superclass index.
      SummaIndexManager.current().getLegalEntityPartnerClassIndex().getOrAdd(this);
   }

   @Override
   protected void removeFromIndex() {
      super.removeFromIndex();
      SummaIndexManager.current().getLegalEntityPartnerClassIndex().remove(this);
   }

   @Override
   protected void doKill(Set<OptionalStructureChangeHint> structureChangeHolder) {
      try {
         // Deletion: removes every holder (iterating a copy, since removal mutates the list),
         // captures the parent groups before super.doKill detaches the item, fires a value change
         // for those groups, then deregisters the short ID. A holder that the circle rule keeps
         // assigned makes the kill throw.
         if (!this.isQuery() && !this.isDefault()) {
            Iterator iterator = (new HashSet(this.legalEntityPartnerHolderList)).iterator();

            while(iterator.hasNext()) {
               LegalEntityPartnerHolder lepHolder = (LegalEntityPartnerHolder)iterator.next();
               this.removeLegalEntityPartnerHolder(lepHolder);
            }

            Collection<LegalEntityPartnerGroup> changedPartnerGroups = Collections.unmodifiableCollection(this.getParentPartnerGroups());
            super.doKill(structureChangeHolder);
            LNValueStorage.current().fireLegalEntityPartnerValueChangedOnly(changedPartnerGroups);
            LegalEntityPartnerManager.getCurrent().getIndexedIdentifiableManager().deregister(this);
         } else {
            // The default and query partners cannot be deleted.
            throw new IllegalUserActionException(UIText.textDE("Das Element '%1' kann nicht gelöscht werden!").param("%1", this.getNameData()).build());
         }
      } catch (IllegalUserActionException e) {
         throw rethrow(e);
      }
   }

   @Override
   protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> killRejectingReasons) {
      // Returns early once the superclass reports reasons, so the checks below, including the
      // default and query messages, only run when super found none.
      try {
         super.fillWithKillRejectingReasons(killRejectingReasons);
         if (!killRejectingReasons.isEmpty()) {
            return;
         }

         // The first call only tests for any business event; a fresh call supplies the full
         // iterator to the dependency list.
         if (EntryManager.getBusinessEvents(this).hasNext()) {
            killRejectingReasons.addAll(EntryManager.createDependencyNotKillableListForBusinessEvents(EntryManager.getBusinessEvents(this)));
         }
      } catch (IllegalUserActionException e) {
         throw rethrow(e);
      }

      try {
         if (this.isDefault()) {
            killRejectingReasons.add(new ParagraphBlock(new TextContent((Data)UIText.DE("Der Standard-Partner kann nicht gelöscht werden."))));
         }
      } catch (IllegalUserActionException e) {
         throw rethrow(e);
      }

      try {
         if (this.isQuery()) {
            killRejectingReasons.add(new ParagraphBlock(new TextContent((Data)UIText.DE("Der Wertabfrage-Partner kann nicht gelöscht werden."))));
         }
      } catch (IllegalUserActionException e) {
         throw rethrow(e);
      }
   }

   @Override
   protected void validate(LegalEntityPartnerElement child) {
      // Partner items are leaves, so any attempt to validate a child is an internal error.
      throw new UnsupportedOperationException("snh: " + this.getClass().getSimpleName() + " can't have children!");
   }

   @Override
   protected UIText getType() {
      try {
         if (this.isDefault()) {
            return UIText.DE("Standard-Partner");
         }
      } catch (IllegalUserActionException e) {
         throw rethrow(e);
      }

      try {
         return this.isQuery() ? UIText.DE("Wertabfrage - Wert des Kontos") : UIText.DE("Partner");
      } catch (IllegalUserActionException e) {
         throw rethrow(e);
      }
   }

   private void checkPartnerDimensionEnabled() {
      try {
         // Only user-defined partners depend on the partner dimension; the default and query
         // partners are allowed either way.
         if (this.isUserDefined() && !SummaRoot.current().getLegalEntityPartnerFacade().isPartnerDimensionEnabled()) {
            throw new IllegalUserActionException((Data)UIText.DE("Die Verwendung der benutzerdefinierten Partner ist nicht gestattet!"));
         }
      } catch (IllegalUserActionException e) {
         throw rethrow(e);
      }
   }

   private SimpleTableReport createAccountListReport() {
      // One-column report with one row per account from EntryManager.getAccounts, each row holding
      // the account's view, its symbol and an internal link built from its object ID.
      SimpleTableReport report = new SimpleTableReport();
      report.addLeftColumn((Data)UIText.DE("Zugeordnete Konten"));
      Iterator accounts = EntryManager.getAccounts(this);

      while(true) {
         if (accounts.hasNext()) {
            SimpleTableReport.Row newRow = report.addRow();
            IdentifiableView acc = ((Account)accounts.next()).createIdentifiableView();
            newRow.addValue(acc, acc.getSymbol(), InternalURL.create(acc.getObjectID()).toString());
            continue;
         }

         return report;
      }
   }

   private void notifyAccountsNameChanged() {
      Iterator accounts = EntryManager.getAccounts(this);

      try {
         while(accounts.hasNext()) {
            Account account = (Account)accounts.next();
            // Each account using this partner is told the name changed.
            account.legalEntityPartnerNameChanged();
         }

      } catch (IllegalUserActionException e) {
         throw rethrow(e);
      }
   }

   /**
    * Scans all partners, skipping withoutPartner, and returns true at the first other partner
    * holding lepHolder; false when no other partner has it, so the cost grows with the number of
    * partners.
    */
   private boolean isHeldByOtherPartner(LegalEntityPartnerItem withoutPartner, LegalEntityPartnerHolder lepHolder) {
      Iterator iterator = SummaRoot.current().getLegalEntityPartnerFacade().getAllLegalEntityPartner();

      LegalEntityPartnerItem partner;
      do {
         if (!iterator.hasNext()) {
            return false;
         }

         partner = (LegalEntityPartnerItem)iterator.next();

         try {
            if (withoutPartner.equals(partner)) {
               continue;
            }

            if (partner.containsLegalEntityPartnerHolder(lepHolder)) {
               return true;
            }
         } catch (IllegalUserActionException e) {
            throw rethrow(e);
         }
      } while(true);
   }

   /**
    * True as soon as any consolidation circle lists the consolidatable among its units; false when
    * there are no circles.
    */
   private boolean isInConsolidationCircle(FinancialConsolidatable consolidatable) {
      Collection<ConsolidationCircle> circles = SummaRoot.current().getLegalConsolidationManager().getConsolidationCircles();
      Iterator iterator = circles.iterator();

      ConsolidationCircle circle;
      do {
         if (!iterator.hasNext()) {
            return false;
         }

         circle = (ConsolidationCircle)iterator.next();

         try {
            if (circle.getConsolidationUnitList().contains(consolidatable)) {
               return true;
            }
         } catch (IllegalUserActionException e) {
            throw rethrow(e);
         }
      } while(true);
   }

   @Override
   Function<LNElement, IconRowFormatSupport> iconRowFormatFactory() {
      // The XML node is ignored; the icon and row format support is built on this partner.
      return (xmlNode) -> {
         return new IconRowFormatSupport(this);
      };
   }

   private void restoreFromLNElement(LNElement xmlNode) {
      List<LNElement> lepHolderChildren = xmlNode.getChildren("LegalEntityPartnerHolder");
      Iterator iterator = lepHolderChildren.iterator();

      while(iterator.hasNext()) {
         LNElement child = (LNElement)iterator.next();
         // Each child carries the holder's object ID in the attribute
         // "LegalEntityPartnerHolderOID", written by getLNXMLElement.
         LegalEntityPartnerHolder lepHolder = (LegalEntityPartnerHolder)XMLRestoreContext.getIdentifiableThrowRuntimeException(child, "LegalEntityPartnerHolderOID");
         this.addLegalEntityPartnerHolder(lepHolder);
      }

      // older data stores consolidation units instead of partner holders
      boolean restoreLegacy;
      try {
         // The legacy path runs only when there are no LegalEntityPartnerHolder children and at
         // least one ConsolidationUnit child, so new-format data never takes it.
         restoreLegacy = lepHolderChildren.isEmpty() && xmlNode.getChild("ConsolidationUnit") != null;
      } catch (IllegalUserActionException e) {
         throw rethrow(e);
      }

      if (restoreLegacy) {
         iterator = xmlNode.getChildren("ConsolidationUnit").iterator();

         while(iterator.hasNext()) {
            LNElement lepHolderChild = (LNElement)iterator.next();
            Identifiable identifiable = XMLRestoreContext.getIdentifiableThrowRuntimeException(lepHolderChild, "consolidationUnitOID");
            // Each legacy unit is resolved to its financial value holder, and that holder is
            // assigned; a unit that is not a FinancialConsolidatable aborts the restore.
            if (identifiable instanceof FinancialConsolidatable) {
               FinancialConsolidatable consolidatable = (FinancialConsolidatable)identifiable;
               this.addLegalEntityPartnerHolder((LegalEntityPartnerHolder)XMLRestoreContext.getIdentifiableThrowRuntimeException(consolidatable.getFinancialValueHolderOID()));
            } else {
               throw new IllegalStateException("snh: legacy failed");
            }
         }
      }

      try {
         // Only the two special partners get a domain here; any other partner keeps the domain it
         // already has.
         if (this.getObjectID() == 4201L) {
            this.setDomainID(DEFAULT_DOMAIN);
         } else if (this.getObjectID() == 4203L) {
            this.setDomainID(QUERY_DOMAIN);
         }
      } catch (IllegalUserActionException e) {
         throw rethrow(e);
      }
   }

   @Override
   @NotNull
   public LNElement getLNXMLElement(@NotNull String tagName) {
      // Each holder becomes a "LegalEntityPartnerHolder" child with its object ID; the legacy
      // ConsolidationUnit form is never written.
      LNElement lnElement = super.getLNXMLElement(tagName);
      Iterator iterator = this.legalEntityPartnerHolderList.iterator();

      while(iterator.hasNext()) {
         LegalEntityPartnerHolder lepHolder = (LegalEntityPartnerHolder)iterator.next();
         LNElement holderRef = new LNElement("LegalEntityPartnerHolder");
         holderRef.setAttribute("LegalEntityPartnerHolderOID", XMLUtil.toString(lepHolder.getObjectID()));
         lnElement.addChild(holderRef);
      }

      return lnElement;
   }

   public Iterator<? extends ElementUser> getPossibleElementUsers() {
      // The assigned holders are the candidate users of this partner for usage reporting; this is
      // a live iterator over the persistent list.
      return this.legalEntityPartnerHolderList.iterator();
   }

   @Override
   @NotNull
   public LegalEntityPartnerElement createCopy() {
      return this.createCopy_2();
   }

   // the first 7 persistent fields belong to the superclass
   @Override
   public Object _ln_getFieldValue(int ix) {
      // Indices 7 and up are local: index 7 is the holder list and index 8 the short ID, for a
      // total count of 9. Example: ix 8 gives 8 - 7 = 1, so the short ID is returned.
      try {
         if (ix < 7) {
            return super._ln_getFieldValue(ix);
         }
      } catch (IllegalUserActionException e) {
         throw rethrow(e);
      }

      try {
         switch (ix - 7) {
            case 0:
               return this.legalEntityPartnerHolderList;
            case 1:
               return this.shortID;
            default:
               throw new IllegalStateException("wrong index: " + ix);
         }
      } catch (IllegalUserActionException e) {
         throw rethrow(e);
      }
   }

   @Override
   public void _ln_setFieldValue(int ix, Object val) {
      try {
         if (ix < 7) {
            super._ln_setFieldValue(ix, val);
            return;
         }
      } catch (IllegalUserActionException e) {
         throw rethrow(e);
      }

      try {
         switch (ix - 7) {
            case 0:
               // Replaces the list reference as the persistence layer restores it, without
               // touching the holders' reverse links.
               this.legalEntityPartnerHolderList = (PersistentList)val;
               return;
            case 1:
               // Unboxes the stored Short back into the primitive field.
               this.shortID = (Short)val;
               return;
            default:
               throw new IllegalStateException("wrong index: " + ix);
         }
      } catch (IllegalUserActionException e) {
         throw rethrow(e);
      }
   }

   @Override
   public int _ln_getFieldCount() {
      return 9;
   }

   @Override
   public String _ln_getFieldName(int ix) {
      try {
         if (ix < 7) {
            return super._ln_getFieldName(ix);
         }
      } catch (IllegalUserActionException e) {
         throw rethrow(e);
      }

      try {
         switch (ix - 7) {
            case 0:
               return "legalEntityPartnerHolderList";
            case 1:
               // The short ID is persisted under the name "id", not under the field name.
               return "id";
            default:
               throw new IllegalStateException("wrong index: " + ix);
         }
      } catch (IllegalUserActionException e) {
         throw rethrow(e);
      }
   }

   @Override
   public boolean _ln_isSwappedField(int ix) {
      try {
         if (ix < 7) {
            return super._ln_isSwappedField(ix);
         }
      } catch (IllegalUserActionException e) {
         throw rethrow(e);
      }

      try {
         switch (ix - 7) {
            case 0:
               // Neither local field is stored as swap data.
               return false;
            case 1:
               return false;
            default:
               throw new IllegalStateException("wrong index: " + ix);
         }
      } catch (IllegalUserActionException e) {
         throw rethrow(e);
      }
   }

   private Object readFieldValue(int i, Transaction t) {
      // Translates the local index into the absolute field index by adding the superclass's seven
      // fields, matching the layout used by _ln_getFieldValue.
      return this._ln_getChangeManager(t).getFieldValue(this, i + 7, t);
   }

   private void writeFieldValue(Object value, int i, Transaction t) {
      this._ln_getChangeManager(t).setFieldValue(this, i + 7, value, t);
   }

   private Object readSwapValue(int i, Transaction t) {
      // The swap helpers offset by super._ln_getFieldCount() rather than a fixed 7.
      return t.readSwapData(this, i + super._ln_getFieldCount());
   }

   private void writeSwapValue(Object value, int i, Transaction t) {
      t.writeSwapData(this, i + super._ln_getFieldCount(), (Data)value);
   }

   /**
    * Rebuilds the item from a persistence log entry through super alone, with no short ID
    * registration, dimension check or domain handling.
    */
   public PersistentLegalEntityPartnerItem(LogConstructorElement element) {
      super(element);
   }

   /**
    * Rebuilds the item from a snapshot element through super alone, like the log constructor.
    */
   public PersistentLegalEntityPartnerItem(InstanceConstructorElement element) {
      super(element);
   }

   /**
    * Returns its argument, so call sites can write throw rethrow(e) and rethrow the original
    * exception unchanged.
    */
   private static IllegalUserActionException rethrow(IllegalUserActionException exc) {
      return exc;
   }
}
