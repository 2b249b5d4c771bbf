/*
 * Counter-booking rule data whose time-dependent parts each carry a sales tax, connected to
 * persistent listeners and deletion vetos. register subscribes to each part's sales tax and
 * accounts, and propertyChange handles the two resulting event kinds: sales-tax changes trigger a
 * rebooking, and account moves are applied to every part. fillKillingVetos,
 * getCustomKillingVetoerMessage and getPurpose report which parts use a given sales tax. The
 * container and XML constructors, createCopy and corrected range adjustments call updateListener,
 * which fires listener and vetoer modification.
 */
package com.calnolio.summa.database.model.automaticbooking;

import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.database.model.listener.PersistentNotificationKey;
import com.calnolio.identifiable.database.model.listener.PersistentPropertyChangeListener;
import com.calnolio.identifiable.database.model.listener.PropertyChangeEvent;
import com.calnolio.lisa.doc.html.MediaContent;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.sarah.database.model.NotIdentifiableKillingVetoer;
import com.calnolio.sarah.server.session.CalnoLioDatabaseUserSession;
import com.calnolio.sarah.server.session.SessionManager;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.AccountUtil;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_salestax.api.SalesTax;
import com.calnolio.summa.database.model.fi.fi_salestax.api.UsageReportSalesTaxHolder;
import com.calnolio.summa.shared.CounterBookingRulesNavigationPoint;
import com.calnolio.summa.shared.container.automaticbooking.AbstractTimeDependentCounterBookingRulesDataContainer;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingContainerValueType;

import ln.base_data.i18n.UIText;
import ln.base_data.other.UITextBlockGlobalBuilder;
import ln.base_data.text.Text;
import ln.base_util.Util;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.veto.KillingVetoable;
import ln.imdb.veto.KillingVetoableSet;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractSalesTaxHolderCounterBookingData extends AbstractTimeDependentCounterBookingData implements UsageReportSalesTaxHolder,
      PersistentPropertyChangeListener, NotIdentifiableKillingVetoer, DefaultObjectGraphMember {

   protected AbstractSalesTaxHolderCounterBookingData(AbstractTimeDependentCounterBookingRulesDataContainer container) {
      super(container);
      updateListener();
   }

   protected AbstractSalesTaxHolderCounterBookingData(LNElement xmlElement, TimeLevel timeLevel, 
         FinancialArea financialArea, CounterBookingOwner owner) {
      super(xmlElement, timeLevel, financialArea, owner);
      updateListener();
   }

   protected AbstractSalesTaxHolderCounterBookingData(LNElement xmlElement, FinancialArea financialArea) {
      super(xmlElement, financialArea);
      updateListener();
   }

   @Override
   public CounterBookingData createCopy(FinancialArea financialArea, TimeLevel timeLevel, CounterBookingContainerValueType valueType) {
      // The subclass's createClone supplies the copy. Its parts are retargeted only when the
      // target time level or financial area differs from this rule's own.
      AbstractSalesTaxHolderCounterBookingData result = ((AbstractSalesTaxHolderCounterBookingData) createClone(valueType));

      TimeLevel currentLevel = getCounterBooking().getTimeLevel();
      FinancialArea currentArea = getCounterBooking().getFinancialArea();

      if (!Util.equals(currentLevel, timeLevel) || !Util.equals(currentArea, financialArea)) {

         for (SalesTaxHolderPartData part : result.getParts()) {

            SalesTax currentSalesTax
                  = part.getSalesTax();

            if (currentSalesTax != null) {

               Journal targetJournal = timeLevel.getJournal(financialArea);

               // Looks up the target journal's sales tax that equals the part's current one. Parts
               // without a sales tax are left unchanged.
               SalesTax
                     salesTax = SummaRoot.current().getSalesTaxFacade().getEqualSalesTax(currentSalesTax, targetJournal);

               if (salesTax == null) {

                  // If the target journal has no equal sales tax, its configuration is copied over
                  // from the source journal. The current session must be a
                  // CalnoLioDatabaseUserSession, or the cast fails.
                  SalesTaxConfigsTransferHandler configsTransferHandler = SalesTaxConfigsTransferHandler.ofSingleTransfer(
                        currentSalesTax, currentLevel.getJournal(currentArea), targetJournal,
                        (CalnoLioDatabaseUserSession) SessionManager.currentSession());

                  // The transfer returns the created sales taxes and the first one is used.
                  // orElseThrow throws NoSuchElementException if the transfer returned none.
                  salesTax = configsTransferHandler.transfer().stream().findFirst()
                        .orElseThrow();

                  part.setSalesTax(salesTax);

               } else {

                  part.setSalesTax(salesTax);
               }
            }
         }

         // Fits the copy's parts to the target level's usable month range. The base method returns
         // early when that range equals this rule's current level range. Passing isCorrected false
         // means the override does not call updateListener here; the line after the if block calls
         // it unconditionally.
         result.adjustToMonthRange(timeLevel, getCounterBooking().getTimeLevel().getUsableMonthRange(), false);
      }
      result.updateListener();
      return result;
   }

   @Override
   public void register(final ListenerRegistrationHelper helper) {
      // Each part's sales tax, when set, is registered as a listener subject, and each part
      // registers its accounts. These are the subjects whose events propertyChange handles.
      for (final AbstractTimeDependentPartData part : getParts()) {

         SalesTax salesTax = ((SalesTaxHolderPartData) part).getSalesTax();
         if (salesTax != null) {

            helper.register(salesTax);
         }
         part.registerAccounts(helper);
      }
   }

   @Override
   public void subjectKilled(final PersistentListenerSubject source) {
      // nothing to do here.
   }

   @Override
   public void fillKillingVetos(final KillingVetoableSet veto) {

      // Each part adds its sales tax to the veto set, so a sales tax used by any part cannot be
      // deleted without a veto.
      for (final AbstractTimeDependentPartData part : getParts()) {
         ((SalesTaxHolderPartData) part).collectSalesTax(veto);
      }
   }

   @Override
   public void propertyChange(final PersistentNotificationKey subject, final PropertyChangeEvent e) {

      // A change to a registered sales tax rebooks the counter booking's auto-complete business
      // events, because their amounts may depend on it.
      if (e.getPropertyName().equals("SalesTax.property_changed")) {
         getCounterBooking().rebookAutoCompleteBEs();

      } else
         if (Util.equals(e.getPropertyName(), "ParentPositionChangeProperties.property_parentPositionChange")) {

         // umgehängtes Konto

         final CounterBooking counterBooking = getCounterBooking();
         // For example, owner "Rule A", level "Plan" and area "Group" give "Rule A [Plan|Group]"
         // followed by a newline. The prefix labels the move for this rule.
         final String prefix = counterBooking.getOwner().getNameAsString() + " [" +
               counterBooking.getTimeLevel().getNameAsString() + "|" + counterBooking.getFinancialArea().getNameAsString() + "]\n";

         // The event subject is cast to Account. A subject of another type sending this property
         // name would throw ClassCastException.
         final Account changedAccount = (Account) subject;
         final AccountUtil.UserMoveAccountHelper helper = new AccountUtil.UserMoveAccountHelper( changedAccount, prefix );

         for (final AbstractTimeDependentPartData part : getParts()) {
            part.applyUserMove( helper );
         }
      }
   }

   @Override
   public MediaContent getCustomKillingVetoerMessage(final KillingVetoable va) {
      // Starts with the counter booking's name and appends " - " plus the month range name of each
      // part matching the vetoed object. For example, two matching parts R1 and R2 give "Name - R1
      // - R2".
      final UITextBlockGlobalBuilder sb = UITextBlockGlobalBuilder.create(getCounterBooking().getName());
      for (final AbstractTimeDependentPartData part : getParts()) {

         if (((SalesTaxHolderPartData) part).matchesSalesTax(va)) {
            sb.append(" - ").append(part.getMonthRange().getName());
         }
      }

      return new TextContent(sb.toUITextBlock());
   }

   @Override
   @NotNull
   public UIText getPurpose(@NotNull final SalesTax salesTax) {
      // Joins with ", " the month range names of parts whose sales tax equals the argument. If no
      // part matches, an empty text is substituted for %1.
      final StringBuilder sb = new StringBuilder();
      for (final AbstractTimeDependentPartData part : getParts()) {
         if (Util.equals(((SalesTaxHolderPartData) part).getSalesTax(), salesTax)) {

            if (sb.length() != 0) {
               sb.append(", ");
            }
            sb.append(part.getMonthRange().getName());
         }
      }

      return UIText.textDE("Buchungsregel (%1)").param("%1", Text.safeValueOf(sb.toString())).build();
   }

   @Override
   @NotNull
   public Object getSource() {
      final CounterBooking counterBooking = getCounterBooking();
      // The navigation target is built from the object IDs of the financial area and time level
      // plus an identifiable view of the owner.
      return new CounterBookingRulesNavigationPoint(counterBooking.getFinancialArea().getObjectID(),
            counterBooking.getTimeLevel().getObjectID(), counterBooking.getOwner().createIdentifiableView());
   }

   @Override
   public void updateListener() {
      // Called wherever the parts or their sales taxes may have changed, so that the registrations
      // from register and fillKillingVetos are re-read.
      this.fireListenerModified();
      this.fireVetoerModified();
   }

   @Override
   protected boolean adjustToMonthRange(final TimeLevel timeLevel, final MonthRange newMonthRange, final boolean isCorrected) {
      // Notifications fire only for corrected adjustments that changed the parts. Uncorrected
      // callers such as createCopy fire them themselves.
      final boolean changed = super.adjustToMonthRange(timeLevel, newMonthRange, isCorrected);
      if (changed && isCorrected) {
         updateListener();
      }
      return changed;
   }

   /**
    * The persistence-layer constructors pass straight to the superclass and do not call
    * updateListener.
    */
   public AbstractSalesTaxHolderCounterBookingData(final LogConstructorElement e) {
      super( e );
   }

   public AbstractSalesTaxHolderCounterBookingData(final InstanceConstructorElement e) {
      super(e);
   }
}
