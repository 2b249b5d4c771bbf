/*
 * Counter-booking rule data split into parts, each covering a month range and kept sorted by
 * range. Constructors build the parts from a data container or from TimeDependentPart XML children
 * and then sort them. getXMLElement writes those children back in the same order.
 * calculateBookings assigns each booking unit to the part whose month range contains its day, lets
 * each part compute its bookings, and then fails if any unit fell outside all ranges.
 * adjustToMonthRange trims and stretches the parts to a time level's usable range. The _ln_
 * accessors expose the parts as persistent field index 2, after the superclass's two fields.
 */
package com.calnolio.summa.database.model.automaticbooking;

import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.shared.container.automaticbooking.AbstractTimeDependentCounterBookingRulesDataContainer;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingContainerValueType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_util.Util;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractTimeDependentCounterBookingData extends CounterBookingData implements DefaultObjectGraphMember {

   /**
    * Element name used when writing parts. loadPartsFromXml reads the same name as a literal
    * string, so the two must stay equal.
    */
   static String timeDependentPartElementName = "TimeDependentPart";

   /**
    * Ordered by month range after every load via sortParts. The persistent field name is
    * "sortedParts".
    */
   private PersistentList<SalesTaxHolderPartData> parts;

   /**
    * Builds the parts through the subclass's createNewPart. A container with no parts leaves this
    * list empty.
    */
   protected AbstractTimeDependentCounterBookingData(final AbstractTimeDependentCounterBookingRulesDataContainer container) {
      super(container);
      parts = new PersistentArrayList<>();
      loadParts(container);
   }

   /**
    * The legacy format is unsupported: loadLegacyParts always throws
    * UnsupportedOperationException, so this constructor never completes.
    */
   protected AbstractTimeDependentCounterBookingData(final LNElement xmlElement, final TimeLevel timeLevel, final FinancialArea financialArea,
                                                     final CounterBookingOwner owner) {
      super(xmlElement);
      parts = new PersistentArrayList<>();
      loadLegacyParts(xmlElement, timeLevel, financialArea, owner);
   }

   /**
    * At least one TimeDependentPart child is required, otherwise IllegalStateException is thrown.
    */
   protected AbstractTimeDependentCounterBookingData(final LNElement xmlElement, final FinancialArea financialArea) {
      super(xmlElement);
      parts = new PersistentArrayList<>();
      loadPartsFromXml(xmlElement, financialArea);
   }

   @Override
   public final void validateProperties(@NotNull final List<Data> issues) {
      // The month range prefix is added only when there is more than one part. Two parts give each
      // issue a "<range name>: " prefix; a single part gives none.
      final boolean printMonthRange = parts.size() > 1;
      for (final AbstractTimeDependentPartData part : parts) {
         final String prefixText = printMonthRange ? part.getMonthRange().getName() + ": " : "";
         part.validateProperties(issues, prefixText);
      }
   }

   public final Collection<SalesTaxHolderPartData> getParts() {
      return Collections.unmodifiableCollection(parts);
   }

   public AbstractTimeDependentPartData findFirstPart() {
      // Throws IndexOutOfBoundsException when there are no parts. After sorting, this is the part
      // with the lowest month range.
      return parts.get(0);
   }

   @Override
   public boolean isEqualTo(final CounterBookingData otherRule) {
      if (this == otherRule) {
         return true;
      }
      // Requires the exact same runtime class, so rules of different subclasses are never equal
      // even when their parts match.
      if (otherRule == null || getClass() != otherRule.getClass()) {
         return false;
      }

      final AbstractTimeDependentCounterBookingData that = (AbstractTimeDependentCounterBookingData) otherRule;

      // True when both lists are null, or when parts.equals(that.parts) holds.
      return !(parts != null ? !parts.equals(that.parts) : that.parts != null );

   }

   protected final void fillDataContainer(final AbstractTimeDependentCounterBookingRulesDataContainer container) {
      for (final AbstractTimeDependentPartData part : parts) {
         // Adds one container part per part, in list order, which is the sorted month range order
         // after loading.
         final AbstractTimeDependentCounterBookingRulesDataContainer.TimeDependentPartContainer partContainer = part.createDataContainer();
         container.addPart(partContainer);
      }
   }

   protected abstract CounterBookingData createClone(CounterBookingContainerValueType valueType);

   @Override
   protected boolean adjustToMonthRange(final TimeLevel timeLevel, final MonthRange newMonthRange, final boolean isCorrected) {

      // This level's usable range is the one the parts are fitted to. newMonthRange is used only
      // for the early return when the two ranges are equal.
      final MonthRange oldMonthRange = timeLevel.getUsableMonthRange();
      if (Util.equals(oldMonthRange, newMonthRange)) {
         return false;
      }

      // this is a limitation: we expect that there is only one padding part below
      final SalesTaxHolderPartData paddingPart = parts.get(0);

      // remove unused parts in the line ranges (but leave the padding part if possible)
      for (final Iterator<SalesTaxHolderPartData> it = parts.iterator(); it.hasNext(); ) {

         final SalesTaxHolderPartData otherPart = it.next();
         // Keeps each part that shares at least one month with the target range.
         if (!otherPart.getMonthRange().intersects(oldMonthRange)) {
            it.remove();
         }
      }

      // line range now empty -> create new padding part
      if (parts.isEmpty()) {
         // If no part overlapped, the former first part is reinserted covering the whole target
         // range. For example, target Apr–Dec with parts Jan–Mar yields one part Apr–Dec.
         paddingPart.setMonthRange(oldMonthRange);
         parts.add(paddingPart);
         return true;
      }

      // first line range: extend to start with old month range
      final AbstractTimeDependentPartData firstPart = parts.get(0);
      // Stretches or clips the first part so it starts where the target range starts. For example,
      // target Apr–Dec with remaining parts Mar–Jun and Jul–Nov gives Apr–Jun and Jul–Dec; the
      // last part is stretched on the next lines.
      final MonthRange firstMonthRange = PeriodFactory.createMonthRange(oldMonthRange.getFirstMonth(), firstPart.getMonthRange().getLastMonth());
      firstPart.setMonthRange(firstMonthRange);

      // last line range: extend to end with old month range
      final AbstractTimeDependentPartData lastPart = parts.get(parts.size() - 1);
      final MonthRange lastRange = PeriodFactory.createMonthRange(lastPart.getMonthRange().getFirstMonth(), oldMonthRange.getLastMonth());
      lastPart.setMonthRange(lastRange);

      return true;
   }

   @Override
   protected final void calculateBookings(final BookingHandler bookingHandler) {

      // Keyed by month range, so if two parts share a range only the last one put receives rows.
      final Map<MonthRange, AbstractTimeDependentPartData> monthRange2Parts = new HashMap<>();
      for (final AbstractTimeDependentPartData part : parts) {
         monthRange2Parts.put(part.getMonthRange(), part);
      }

      final Map<AbstractTimeDependentPartData, List<BookingHandler.BookingUnit>> part2Rows = new HashMap<>();
      final List<BookingHandler.BookingUnit> lostRows = new ArrayList<>();

      // Each unit's day is converted and tested against the ranges. The first containing range
      // wins.
      for (final BookingHandler.BookingUnit row : bookingHandler) {
         boolean found = false;
         for (final Map.Entry<MonthRange, AbstractTimeDependentPartData> entry : monthRange2Parts.entrySet()) {
            final MonthRange monthRange = entry.getKey();
            if (monthRange.contains(LisaTimeUtil.dateToLisaDay(row.getDay()))) {
               found = true;

               List<BookingHandler.BookingUnit> rows = part2Rows.get(entry.getValue());
               if (rows == null) {
                  rows = new ArrayList<>();
                  part2Rows.put(entry.getValue(), rows);
               }

               rows.add(row);

               // Abbruch da jede BE nur einen MonthRange betreffen darf
               break;
            }
         }

         if (!found) {
            lostRows.add(row);
         }
      }

      for (final Map.Entry<AbstractTimeDependentPartData, List<BookingHandler.BookingUnit>> entry : part2Rows.entrySet()) {
         // Iteration is in HashMap order, so the order in which parts compute their bookings is
         // unspecified.
         entry.getKey().calculateBookings(bookingHandler, entry.getValue());
      }

      // Units outside every range make the call fail. This happens only after the matched parts
      // have already computed their bookings.
      if (!lostRows.isEmpty()) {
         final IllegalStateException illegalStateException = new IllegalStateException(
               DisplayDataFormatContextManager.toDisplayString(
                     UIText.DE("Es existieren Buchungen, die außerhalb des für die Buchungsregel festgelegten Zeitraums " +
                           "liegen!")));
         throw illegalStateException;
      }
   }

   protected abstract SalesTaxHolderPartData createNewPart(final AbstractTimeDependentCounterBookingRulesDataContainer.TimeDependentPartContainer partContainer);

   private void loadParts(final AbstractTimeDependentCounterBookingRulesDataContainer container) {
      // The iterator is raw, so each element is cast to TimeDependentPartContainer; any other
      // element type throws ClassCastException.
      Iterator iterator = container.getPartIterator();
      while (iterator.hasNext()) {
         AbstractTimeDependentCounterBookingRulesDataContainer.TimeDependentPartContainer partContainer = (AbstractTimeDependentCounterBookingRulesDataContainer.TimeDependentPartContainer) iterator.next();
         SalesTaxHolderPartData
               part = createNewPart(partContainer);
         parts.add(part);
      }

      sortParts();
   }

   private void loadLegacyParts(LNElement xmlElement, TimeLevel timeLevel, FinancialArea financialArea, CounterBookingOwner owner) {
      throw new UnsupportedOperationException("snh: this legacy case is not supported! Try earlier release, please.");
   }

   private void loadPartsFromXml(final LNElement xmlElement, final FinancialArea financialArea) {
      // Must match timeDependentPartElementName, which getXMLElement uses to write the parts.
      final List<LNElement> partElements = xmlElement.getChildren("TimeDependentPart");
      if (partElements.isEmpty()) {
         throw new IllegalStateException("snh: no time dependent parts");
      }
      for (final LNElement partElement : partElements) {
         SalesTaxHolderPartData part = createPartByXML(partElement, financialArea);
         parts.add(part);
      }

      sortParts();
   }

   protected abstract SalesTaxHolderPartData createPartByXML(final LNElement xmlElement, final FinancialArea financialArea);

   @Override
   protected final LNElement getXMLElement(final String elementName) {
      // Parts are appended as children in sorted order, and loadPartsFromXml re-sorts them on
      // reading.
      final LNElement result = super.getXMLElement(elementName);

      for (final AbstractTimeDependentPartData part : parts) {
         result.addChild(part.createXMLElement(timeDependentPartElementName));
      }

      return result;
   }

   private void sortParts() {
      // The TreeMap orders parts by MonthRange's natural ordering, and parts with equal ranges
      // collapse to the last one. clear and addAll then rewrite the persistent list in place.
      final Map<MonthRange, SalesTaxHolderPartData> partMap = new TreeMap<>();
      for (final SalesTaxHolderPartData part : parts) {
         partMap.put(part.getMonthRange(), part);
      }
      parts.clear();
      parts.addAll(partMap.values());
   }

   @Override
   public Object _ln_getFieldValue(int fieldID) {
      // Field IDs 0 and 1 belong to the superclass, and ID 2 is the parts list. Any other ID
      // throws IllegalStateException.
      if (fieldID < 2) {
         return super._ln_getFieldValue(fieldID);
      }
      if (fieldID == 2 + 0) {
         return this.parts;
      }
      throw new IllegalStateException("wrong index: " + fieldID);
   }

   @Override
   public void _ln_setFieldValue(int fieldID, Object value) {
      if (fieldID < 2) {
         super._ln_setFieldValue(fieldID, value);
      } else {
         if (fieldID == 2 + 0) {
            this.parts = (PersistentList) value;
         } else {
            throw new IllegalStateException("wrong index: " + fieldID);
         }
      }
   }

   @Override
   public int _ln_getFieldCount() {
      // Two superclass fields plus the parts field.
      return 2 + 1;
   }

   @Override
   public String _ln_getFieldName(int fieldID) {
      if (fieldID < 2) {
         return super._ln_getFieldName(fieldID);
      }
      if (fieldID == 2 + 0) {
         return "sortedParts";
      }
      throw new IllegalStateException("wrong index: " + fieldID);
   }

   @Override
   public boolean _ln_isSwappedField(int fieldID) {
      if (fieldID < 2) {
         return super._ln_isSwappedField(fieldID);
      }
      if (fieldID == 2 + 0) {
         // The parts field is kept in the object itself, not in swapped storage.
         return false;
      }
      throw new IllegalStateException("wrong index: " + fieldID);
   }

   private Object readPartsField(int fieldID, Transaction tx) {
      // Adds 2 to a local field index to reach the global persistent field ID.
      return this._ln_getChangeManager(tx).getFieldValue(this, fieldID + 2, tx);
   }

   private void writePartsField(Object value, int fieldID, Transaction tx) {
      this._ln_getChangeManager(tx).setFieldValue(this, fieldID + 2, value, tx);
   }

   private Object readSwappedField(int fieldID, Transaction tx) {
      // Offsets by the superclass field count, which _ln_getFieldCount of this class also builds
      // on.
      return tx.readSwapData(this, fieldID + super._ln_getFieldCount());
   }

   private void writeSwappedField(Object value, int fieldID, Transaction tx) {
      tx.writeSwapData(this, fieldID + super._ln_getFieldCount(), (Data) value);
   }
   /**
    * Persistence-layer constructors do not assign the parts field themselves.
    */
   public AbstractTimeDependentCounterBookingData(LogConstructorElement e) {
      super(e);
   }

   public AbstractTimeDependentCounterBookingData(InstanceConstructorElement e) {
      super(e);
   }
}
