/*
 * Holds a persistent project's closed flag, assigned user groups, optional project lead and
 * transaction currency, and builds the time, expense and travel-expense tables that fillPanelData
 * hands to the editing panel. setPanelData applies panel edits and then rejects removals of users
 * who already have expenses or working time on the project. The combined user list from
 * getAssignedUsersWithUsersFromUserGroups drives both those checks and all three reports, so a
 * change to the group list changes what they see. readFromXml and getLNXMLElement round-trip the
 * same attributes and child elements, while listener and veto hooks keep the lead, groups and
 * currency references consistent when related objects are killed or changed.
 */
package com.calnolio.adam.database.model.project;

import com.calnolio.adam.shared.ExpenseCategoryDataContainer;
import com.calnolio.adam.shared.ExpenseReportRowContainer;
import com.calnolio.adam.shared.timereport.TimeReportProjectAssignmentContainer;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.time.LisaTimeLegacyUtil;
import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.user.database.model.PermissionHolder;
import com.calnolio.user.database.model.User;
import com.calnolio.user.database.model.UserContactDetails;
import com.calnolio.user.database.model.UserGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.num.Decimal2;
import ln.base_data.num.Float64;
import ln.base_data.text.Name;
import ln.base_data.time.TimeUtil;
import ln.base_data.time.period.Days;
import ln.base_data.time.point.Date;
import ln.base_data.time.point.Month;
import ln.base_util.IteratorUtil;
import ln.base_util.Util;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoableSet;
import ln.imdb.veto.KillingVetoer;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DefaultProject extends Project<ProjectNode> implements KillingVetoer {
   private boolean closed;
   /**
    * Groups whose transitive active users count as assigned; kept in sync by
    * setAssignedUserGroups, readFromXml and subjectKilled.
    */
   private PersistentList<UserGroup> assignedUserGroups;
   /**
    * Null when no lead is set or after the lead object was killed (see subjectKilled).
    */
   @Nullable
   private User projectLead;
   private TransactionCurrency transactionCurrency;

   /**
    * Constructor for a new project: open, with no groups and the given currency, which must not be
    * null since other methods dereference it.
    */
   protected DefaultProject(ProjectNode parent, TransactionCurrency defaultCurrency) {
      super(parent);
      Transaction transaction = Transaction.current();
      this.closed = false;
      this.assignedUserGroups = new PersistentArrayList<UserGroup>();
      this.transactionCurrency = defaultCurrency;
   }

   /**
    * Constructor for XML restore: the defaults are set before readFromXml so a missing "closed"
    * attribute leaves the project open, and the group list exists before readFromXml adds to it.
    */
   protected DefaultProject(ProjectNode parent, LNElement xml) {
      super(parent, xml);
      Transaction transaction = Transaction.current();
      this.closed = false;
      this.assignedUserGroups = new PersistentArrayList<UserGroup>();
      this.readFromXml(xml);
   }

   public DefaultProject(LogConstructorElement element) {
      super(element);
   }

   public DefaultProject(InstanceConstructorElement element) {
      super(element);
   }

   @Override
   public void fillPanelData(Map<String, Object> data) {
      Transaction transaction = Transaction.current();
      super.fillPanelData(data);
      // The lead is passed as an identifiable view, or null when no lead is set.
      data.put("projectLead", this.projectLead != null ? this.projectLead.createIdentifiableView() : null);
      data.put("timeReport", this.createTimeReport());
      this.addExpenseReportToPanelData(data);
      data.put("pauschReport", this.createTravelExpenseReport());
      data.put("closed", this.closed);
      data.put("transactionCurrency", this.transactionCurrency.createIdentifiableView());
      // This class always reports false here.
      data.put("isDevProject", false);
   }

   @Override
   public void setPanelData(Map<String, Object> data) {
      Transaction transaction = Transaction.current();
      // Snapshots the effective users (direct plus those from groups) before anything changes, so
      // the removal check below can compare old and new membership.
      List<User> oldAssignedUsers = new ArrayList<User>(this.getAssignedUsersWithUsersFromUserGroups());
      super.setPanelData(data);
      this.projectLead = (User)data.get("projectLead");
      // The cast unboxes, so the map must hold a non-null Boolean under "closed" or a
      // NullPointerException is thrown.
      this.closed = (Boolean)data.get("closed");
      this.setTransactionCurrency((TransactionCurrency)data.get("transactionCurrency"));
      // The "assignedUsers" entry may mix users and groups; only UserGroup entries are kept for
      // the group list here, the rest are dropped by the filter.
      List<UserGroup> newAssignedUserGroups = (List<UserGroup>)((List)data.get("assignedUsers")).stream().filter((o) -> {
         return o instanceof UserGroup;
      }).map((o) -> {
         return (UserGroup)o;
      }).collect(Collectors.toList());
      // Replaces the whole group list; an empty selection clears every group.
      this.setAssignedUserGroups(newAssignedUserGroups);

      // a user may only be removed if no expenses are booked on this project
      for (User removedUser : oldAssignedUsers) {
         // A user counts as removed only if no longer reachable directly or through any group, so
         // dropping a group whose users are also assigned directly removes nobody.
         if (!this.getAssignedUsersWithUsersFromUserGroups().contains(removedUser)) {
            Set<ExpenseReportRowContainer> expenseRows = this.getExpenseReportRows(removedUser);
            if (!expenseRows.isEmpty()) {
               // The message names the month of the first row the set's iterator returns.
               throw new IllegalUserActionException(UIText.textDE("Der Mitarbeiter '%1' kann nicht aus dem Projekt '%2' entfernt werden, da er dem Projekt bereits Spesen (im %3) zugeordnet hat.").param("%1", removedUser.getName_2()).param("%2", this.getName_2()).param("%3", expenseRows.iterator().next().getMonth().toData()).build());
            }
         }
      }

      // an active user may only be removed if no working time is booked on this project
      for (TimeReportProjectAssignment assignmentToRemoved : this.getTimeReportProjectAssignments()) {
         User user = assignmentToRemoved.getOwner().getTimeReport().getUser();
         // Assignments without a user or of deactivated users never block the change.
         if (user == null || !user.isActivated()) {
            continue;
         }
         if (this.getAssignedUsersWithUsersFromUserGroups().contains(user)) {
            continue;
         }
         throw new IllegalUserActionException(UIText.textDE("Der Mitarbeiter '%1' kann nicht aus dem Projekt '%2' entfernt werden, da er dem Projekt bereits Arbeitszeit (im %3) zugeordnet hat.").param("%1", user.getName_2()).param("%2", this.getName_2()).param("%3", assignmentToRemoved.getOwner().getTimeReport().getMonth().toData()).build());
      }
   }

   /** Whether the project books external expenses; only ExternalExpensesProject does. */
   public boolean isExternalExpensesProject() {
      return false;
   }

   @Override
   public boolean isClosed() {
      Transaction transaction = Transaction.current();
      return this.closed;
   }

   @Override
   public List<User> getAssignedUsersWithUsersFromUserGroups() {
      // Starts from the inherited list and appends users from each group in group order, skipping
      // ones already present, so a user in two groups or also assigned directly appears once; the
      // contains check makes this quadratic in the number of users.
      ArrayList<User> users = new ArrayList(super.getAssignedUsersWithUsersFromUserGroups());

      for (UserGroup group : this.assignedUserGroups) {
         group.getTransitiveActiveUsers().stream().filter((user) -> {
            return !users.contains(user);
         }).forEach(users::add);
      }

      return users;
   }

   @Override
   public void register(ListenerRegistrationHelper helper) {
      Transaction transaction = Transaction.current();
      super.register(helper);
      // Registers the lead and every assigned group so that subjectKilled is called when one of
      // them is killed.
      helper.register(this.projectLead);
      helper.registerAll(this.assignedUserGroups);
   }

   @Override
   public void subjectKilled(PersistentListenerSubject subject) {
      Transaction transaction = Transaction.current();
      super.subjectKilled(subject);
      // A killed group is dropped from the assignment; a killed lead leaves the project without a
      // lead rather than holding a dead reference.
      if (subject instanceof UserGroup) {
         UserGroup group = (UserGroup)subject;
         this.assignedUserGroups.remove(group);
      } else if (Util.equals(subject, this.projectLead)) {
         this.projectLead = null;
      }

   }

   @Nullable
   public UserContactDetails getProjectLeadContactDetails() {
      Transaction transaction = Transaction.current();
      // Returns null when no lead is set.
      return this.projectLead != null ? this.projectLead.getContactDetailsDelegate() : null;
   }

   @NotNull
   public TransactionCurrency getTransactionCurrency() {
      Transaction transaction = Transaction.current();
      return this.transactionCurrency;
   }

   /**
    * Adds the project's currency to the veto set; setTransactionCurrency fires fireVetoerModified
    * so the set can be rebuilt after a currency change.
    */
   public void fillKillingVetos(KillingVetoableSet killingVetos) {
      Transaction transaction = Transaction.current();
      killingVetos.add(this.transactionCurrency);
   }

   /**
    * Only the closed flag is copied at this level; groups, lead and currency are left as they are
    * on the target.
    */
   void copyFrom(DefaultProject src) {
      Transaction transaction = Transaction.current();
      super.copyFrom(src);
      this.closed = src.closed;
   }

   @Override
   protected List<PermissionHolder> getAssignedUsersAndUserGroups() {
      // Starts from the inherited effective user list and appends the group objects themselves, so
      // the result mixes users and groups.
      List<PermissionHolder> combinedList = new ArrayList(super.getAssignedUsersWithUsersFromUserGroups());
      combinedList.addAll(this.assignedUserGroups);
      return combinedList;
   }

   private void setTransactionCurrency(TransactionCurrency transactionCurrency) {
      Transaction transaction = Transaction.current();
      // Currencies are compared by object ID; choosing the same currency again fires no event. A
      // null argument throws a NullPointerException.
      if (transactionCurrency.getObjectID() != this.transactionCurrency.getObjectID()) {
         this.transactionCurrency = transactionCurrency;
         this.fireVetoerModified();
      }

   }

   private void setAssignedUserGroups(List<UserGroup> newAssignedUserGroups) {
      this.assignedUserGroups.clear();
      // Duplicates in the new list are not removed.
      this.assignedUserGroups.addAll(newAssignedUserGroups);
      // Signals that the listener registrations may need refreshing, since register covers every
      // assigned group.
      this.fireListenerModified();
   }

   final SimpleTableReport createTimeReport() {
      Transaction transaction = Transaction.current();
      // Eight columns are declared; the second byte argument of addColumn differs between text
      // columns (1), time and rate columns (2) and the amount column (3).
      List<TimeReportProjectAssignment> assignments = this.collectTimeReportProjectAssignments();
      SimpleTableReport report = new SimpleTableReport();
      report.addColumn((byte)1, new Data[]{MONTH}, false);
      report.addColumn((byte)1, new Data[]{DAY}, false);
      report.addColumn((byte)1, new Data[]{TIME_OF_DAY}, false);
      report.addColumn((byte)2, new Data[]{BILLABLE_TIME}, false);
      report.addColumn((byte)2, new Data[]{HOURLY_RATE}, false);
      // The rate unit header is built from the currency name, e.g. a currency named "EUR" gives
      // "EUR/h".
      report.addColumn((byte)2, new Data[]{Name.valueOf(this.transactionCurrency.getName_2().stringValue() + "/h")}, false);
      report.addColumn((byte)3, new Data[]{BILLABLE_AMOUNT}, false);
      report.addColumn((byte)1, new Data[]{TEXT}, false);
      // With no bookings a single placeholder row is returned whose third cell says whether no
      // users are assigned or no times are booked yet; no sum row is added in that case.
      if (assignments.isEmpty()) {
         SimpleTableReport.Row row = report.addRow();
         row.addValue((UIText)null);
         row.addValue((UIText)null);
         row.addValue(this.getAssignedUsersWithUsersFromUserGroups().isEmpty() ? UIText.DE("Keine Mitarbeiter zugeordnet") : UIText.DE("Noch keine Zeiten gebucht"));
         return report;
      } else {
         // Rates and amounts use the currency's decimal digits, e.g. 2 gives values such as
         // 120.00.
         int numDecimalDigits = this.transactionCurrency.getDecimalDigits();

         for (TimeReportProjectAssignment assignment : assignments) {
            String userName = assignment.getOwner().getTimeReport().getUserName().stringValue();
            TimeReportProjectAssignmentContainer container = assignment.createContainer();
            SimpleTableReport.Row row = report.addRow();
            row.addValue(LisaTimeUtil.dateToLisaDay(container.getDay()).toMonth());
            row.addValue(container.getDay());
            row.addValue(userName);
            row.addValue(container.getTimeOfDay());
            row.addValue(container.getBillableTime());
            row.addValue(new FormattedNumber(container.getHourlyRate(), numDecimalDigits, false));
            row.addValue(new FormattedNumber(computeBillableAmount(container).internalValue(), numDecimalDigits, false));
            row.addValue(container.getText());
            // The key combines the owner's name with the assignment's object ID, so each row keeps
            // a distinct key even for the same user.
            row.setKey(userName + "_" + assignment.getObjectID());
         }

         // Keys are set by column index 4 and 5 and the sum row is added only after all data rows
         // exist.
         report.setColumnKey(4, "HFAKT");
         report.setColumnKey(5, "EURH");
         report.addSumRow();
         return report;
      }
   }

   /**
    * A separate protected hook so that an overriding method can supply a different "expenseReport"
    * entry.
    */
   protected void addExpenseReportToPanelData(Map<String, Object> data) {
      data.put("expenseReport", this.createExpenseReport());
   }

   final SimpleTableReport createExpenseReport() {
      SimpleTableReport report = new SimpleTableReport();
      Transaction transaction = Transaction.current();
      report.addColumn((byte)1, new Data[]{MONTH}, false);
      report.addColumn((byte)1, new Data[]{DAY}, false);
      report.addColumn((byte)1, new Data[]{TIME_OF_DAY}, false);
      report.addColumn((byte)3, new Data[]{NET_VALUE}, false);
      report.addColumn((byte)3, new Data[]{AMOUNT}, false);
      report.addColumn((byte)1, new Data[]{TEXT}, false);
      // Only assigned users' expenses are listed; this matches setPanelData refusing to remove
      // users who still have expense rows.
      if (this.getAssignedUsersWithUsersFromUserGroups().isEmpty()) {
         SimpleTableReport.Row row = report.addRow();
         row.addValue((UIText)null);
         row.addValue((UIText)null);
         row.addValue(UIText.DE("Keine Mitarbeiter zugeordnet"));
         return report;
      } else {
         int numDecimalDigits = this.transactionCurrency.getDecimalDigits();

         for (User user : this.getAssignedUsersWithUsersFromUserGroups()) {
            Set<ExpenseReportRowContainer> rows = this.getExpenseReportRows(user);
            if (!rows.isEmpty()) {
               for (ExpenseReportRowContainer row : rows) {
                  SimpleTableReport.Row newRow = report.addRow();
                  newRow.addValue(row.getMonth());
                  // The date is the month's first day plus getDayInMonth days, e.g. a value of 3
                  // gives the fourth day of the month.
                  newRow.addValue(LisaTimeUtil.toDate(row.getMonth().getFirstDay()).add(Days.valueOf(row.getDayInMonth())));
                  newRow.addValue(user.toString());
                  // The net column shows the booked value with the category percentage removed
                  // (see computeNetValue); the next column shows the full booked value.
                  newRow.addValue(new FormattedNumber(computeNetValue(row, row.getExpenseCategory()), numDecimalDigits, false));
                  newRow.addValue(new FormattedNumber(row.getFaktValue(), numDecimalDigits, false));
                  newRow.addValue(row.getName());
                  newRow.setKey(user.getNameAsString() + "_" + row.getObjectID());
               }
            }
         }

         report.setColumnKey(4, "FAKT");
         report.addSumRow();
         return report;
      }
   }

   /**
    * Uses two header rows: the first holds group titles spanning several columns ("Dienstreise"
    * over 3, "gefahrene km" over 4), the second the column titles.
    */
   final SimpleTableReport createTravelExpenseReport() {
      Transaction transaction = Transaction.current();
      Name projectCurrencyName = this.transactionCurrency.getName_2();
      SimpleTableReport report = new SimpleTableReport();
      report.addColumn((byte)1, new Data[]{UIText.NIL, MONTH}, false);
      report.addColumn((byte)1, new Data[]{UIText.NIL, DAY}, false);
      report.addColumn((byte)1, new Data[]{UIText.NIL, TIME_OF_DAY}, false);
      report.addColumn((byte)3, new Data[]{UIText.DE("Dienstreise"), UIText.DE("Kategorie")}, new int[]{3, 1}, false);
      report.addColumn((byte)3, new Data[]{UIText.NIL, projectCurrencyName}, false);
      report.addColumn((byte)3, new Data[]{UIText.NIL, AMOUNT}, false);
      report.addColumn((byte)3, new Data[]{UIText.DE("gefahrene km"), UIText.DE("Dienstwagen")}, new int[]{4, 1}, false);
      report.addColumn((byte)3, new Data[]{UIText.NIL, UIText.DE("Privatwagen")}, false);
      report.addColumn((byte)3, new Data[]{UIText.NIL, projectCurrencyName}, false);
      report.addColumn((byte)3, new Data[]{UIText.NIL, AMOUNT}, false);
      report.addColumn((byte)1, new Data[]{UIText.NIL, TEXT}, false);
      if (this.getAssignedUsersWithUsersFromUserGroups().isEmpty()) {
         SimpleTableReport.Row row = report.addRow();
         row.addValue((UIText)null);
         row.addValue((UIText)null);
         row.addValue(UIText.DE("Keine Mitarbeiter zugeordnet"));
         return report;
      } else {
         // Pairs every user with every assignment and keeps those owned by that user, so rows come
         // out grouped by user in assigned order; the cost grows with users times assignments.
         for (User user : this.getAssignedUsersWithUsersFromUserGroups()) {
            for (TimeReportProjectAssignment assignment : this.getTimeReportProjectAssignments()) {
               TimeReportProjectAssignmentContainer container = assignment.createContainer();
               if (Util.equals(assignment.getOwner().getTimeReport().getUser(), user)) {
                  SimpleTableReport.Row row = report.addRow();
                  row.addValue(LisaTimeLegacyUtil.dataMonthToLisaMonth((Month)Month.TYPE.convert(container.getDay())));
                  row.addValue(container.getDay());
                  row.addValue(user.toString());
                  // addCellsTo fills the cells between the user name and the meal-allowance
                  // column.
                  assignment.addCellsTo(row);
                  row.addValue(new FormattedNumber(container.getBillableMealAllowance(), 2, false));
                  // Kilometres are formatted with no decimal digits, and computeKmAllowance reads
                  // these whole-number values back with intValue.
                  FormattedNumber kmByCompanyCar = new FormattedNumber(container.getKmWithCompanyCar(), 0, false);
                  FormattedNumber kmByPrivateCar = new FormattedNumber(container.getKmWithPrivateCar(), 0, false);
                  row.addValue(kmByCompanyCar);
                  row.addValue(kmByPrivateCar);
                  double kmAllowance = computeKmAllowance(container.getDay(), kmByCompanyCar, kmByPrivateCar);
                  row.addValue(new FormattedNumber(kmAllowance, 2, false));
                  row.addValue(new FormattedNumber(container.getBillableKmAllowance(), 2, false));
                  row.addValue(container.getText());
                  row.setKey(user.toString() + "_" + container.getObjectID());
               }
            }
         }

         // Keys are set for column indices 5 and 9.
         report.setColumnKey(5, "FAKTTRAV");
         report.setColumnKey(9, "FAKTKM");
         report.addSumRow();
         return report;
      }
   }

   // the rate per km is lower for days before 2010-12-01
   private static double computeKmAllowance(Date day, FormattedNumber cmpKm, FormattedNumber privKm) {
      // Sums both kilometre counts before applying one rate, e.g. 100 company km plus 50 private
      // km gives 150 × 0.4 = 60.0, or 150 × 0.36 = 54.0 for a day before the cutoff.
      return day.isBefore(Date.valueOf(2010, 12, 1)) ? (double)(cmpKm.intValue() + privKm.intValue()) * 0.36D : (double)(cmpKm.intValue() + privKm.intValue()) * 0.4D;
   }

   private static Decimal2 computeBillableAmount(TimeReportProjectAssignmentContainer container) {
      // Billable time is turned into hours, e.g. 1 h 30 min is 5400 s / 3600 = 1.5; with a rate
      // whose double value is 80.0 the amount is 120.0, then converted to Decimal2.
      double billableHours = (double)TimeUtil.getTotalSeconds(container.getBillableTime()) / 3600.0D;
      double hourlyRate = (new FormattedNumber(container.getHourlyRate(), 2, false)).doubleValue();
      return (Decimal2)Decimal2.TYPE.convert(Float64.valueOf(billableHours * hourlyRate));
   }

   // strips the category's percentage from the booked value
   private static long computeNetValue(ExpenseReportRowContainer row, ExpenseCategoryDataContainer category) {
      long faktValue = row.getValue(category);
      // A null category yields 0; otherwise the value is divided by (100 + percentage) percent,
      // e.g. a booked 119 with 19 percent gives round(100 × 119 / 119) = 100.
      return category == null ? 0L : Math.round(100.0D * faktValue / (100.0D + (double)category.getPercentage()));
   }

   private void readFromXml(LNElement xml) {
      Transaction transaction = Transaction.current();
      // The attribute is optional; when absent the closed flag keeps the value set by the
      // constructor.
      if (XMLUtil.containsAttribute(xml, "closed")) {
         this.closed = XMLUtil.getBoolean(xml, "closed", false);
      }

      long oid = XMLUtil.getLong(xml, "projectLeadOID");
      // Only positive IDs are resolved; otherwise the lead stays unset.
      if (oid > 0L) {
         this.projectLead = (User)XMLRestoreContext.getIdentifiableThrowRuntimeException(oid);
      }

      if (XMLUtil.containsAttribute(xml, "currencyOID")) {
         long currencyOID = XMLUtil.getLong(xml, "currencyOID");
         // An unknown currency ID fails with a runtime exception rather than leaving the field
         // null.
         this.transactionCurrency = (TransactionCurrency) IdentifiableManager.current().getIdentifiableThrowRuntimeException(currencyOID);
      } else {
         // without a stored currency, EUR is preferred, else the first available one
         Name eurName = Name.valueOf("EUR");
         List<TransactionCurrency> currencies = IteratorUtil.buildList(SummaRoot.current().getCurrencyFacade().getTransactionCurrencyIterator(false, false, false));
         Optional<TransactionCurrency> eur = currencies.stream().filter((currency) -> {
            return currency.getName_2().equals(eurName);
         }).findFirst();
         // The assert is only checked with assertions enabled; otherwise an empty list makes
         // currencies.get(0) throw IndexOutOfBoundsException.
         assert !currencies.isEmpty();

         this.transactionCurrency = eur.orElseGet(() -> {
            return currencies.get(0);
         });
      }

      // Each "AssignedUserGroups" child holds one group's object ID in its "oid" attribute,
      // mirroring what getLNXMLElement writes.
      List<LNElement> assignedUserGroupsElements = (List<LNElement>)(List)xml.getChildren("AssignedUserGroups");

      for (LNElement assignedUserGroupsElement : assignedUserGroupsElements) {
         UserGroup userGroup = (UserGroup)XMLRestoreContext.getIdentifiableThrowRuntimeException(assignedUserGroupsElement, "oid");
         this.assignedUserGroups.add(userGroup);
      }

   }

   @Override
   public LNElement getLNXMLElement(String fieldName) {
      Transaction transaction = Transaction.current();
      LNElement xmlResult = super.getLNXMLElement(fieldName);
      // Writes the attributes readFromXml reads back: "closed", "currencyOID" and, only when a
      // lead is set, "projectLeadOID".
      xmlResult.setAttribute("closed", XMLUtil.toString(this.closed));
      xmlResult.setAttribute("currencyOID", XMLUtil.toString(this.transactionCurrency.getObjectID()));
      if (this.projectLead != null) {
         xmlResult.setAttribute("projectLeadOID", XMLUtil.toString(this.projectLead.getObjectID()));
      }

      for (UserGroup userGroup : this.assignedUserGroups) {
         // One child element per assigned group, in list order.
         LNElement element = new LNElement("AssignedUserGroups");
         element.setAttribute("oid", XMLUtil.toString(userGroup.getObjectID()));
         xmlResult.addChild(element);
      }

      return xmlResult;
   }
}
