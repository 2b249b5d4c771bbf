package com.calnolio.summa.database.model.fi.fi_salestax.businesslogic;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.listener.IdentifiableDependencyManager;
import com.calnolio.identifiable.database.model.listener.PersistentListener;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.database.notification.SortChildrenEvent;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.sarah.database.modelaccess.NotificationHandler;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_salestax.api.SalesTax;
import com.calnolio.summa.database.model.fi.fi_salestax.api.SalesTaxFacade;
import com.calnolio.summa.database.model.fi.fi_salestax.api.UsageReportSalesTaxHolder;
import com.calnolio.summa.database.model.fi.fi_salestax.businesslogic.xmlimport.SalesTaxModelXMLImporterExporter;
import com.calnolio.summa.shared.notification.SalesTaxKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_util.IteratorUtil;
import ln.base_util.Util;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps each journal's sales taxes as an ordered list. That order is the display order, and the
 * indexes in insert and remove events refer to it.
 */
public class SalesTaxModel extends DefaultIdentifiable implements SalesTaxFacade, PersistentListenerSubject, DefaultObjectGraphMember {

  /**
   * The cast assumes the root's sales tax facade is this class.
   */
  public static SalesTaxModel getInstance() {
    return (SalesTaxModel) SummaRoot.current().getSalesTaxFacade();
  }

  // attributes
  private PersistentMap<Journal, PersistentList<PersistentSalesTax>> journalSalesTaxMapList;
  // end attributes

  // static attributes
  private static int ZERO_INDEX = 0;
  private static int ONE_INDEX = 1;

  // end static attributes

  public SalesTaxModel(long sequenceNumber) {
    super(sequenceNumber, Name.valueOf("SalesTaxModel"));

    journalSalesTaxMapList = new PersistentHashMap<Journal, PersistentList<PersistentSalesTax>>();
  }

  /**
   * Creates the journal's list when its first tax arrives. Registering the same tax twice throws.
   */
  public void register(@NotNull PersistentSalesTax salesTax) {
    PersistentList<PersistentSalesTax> list = journalSalesTaxMapList.get(salesTax.getJournal());
    if (list == null) {
      list = new PersistentArrayList<PersistentSalesTax>();
      journalSalesTaxMapList.put(salesTax.getJournal(), list);
    } else {
      if (list.contains(salesTax)) {
        throw new IllegalArgumentException("snh: sales tax added twice.");
      }
    }
    list.add(salesTax);
    // The index is the new last position, so a journal's third tax is reported at index 2.
    salesTax.getJournal().scheduleModelInsertEvent(salesTax, list.size() - 1);
  }

  public void deregister(@NotNull PersistentSalesTax salesTax) {
    Journal journal;
    journal = salesTax.getJournal();
    List<PersistentSalesTax> list;
    list = journalSalesTaxMapList.get(journal);
    int index;
    // The position is taken before removal so that the remove event reports where the tax stood.
    index = list.indexOf(salesTax);
    if (index == -1) {
      throw new IllegalArgumentException("snh: sales tax object " + salesTax.getNameAsString() + " is unknown.");
    }
    list.remove(salesTax);
    // An emptied list is dropped, so a journal without taxes has no entry in the map.
    if (list.isEmpty()) {
      journalSalesTaxMapList.remove(journal);
    }
    journal.scheduleModelRemoveEvent(salesTax, index);
  }

  /**
   * Never returns null. A journal without an entry gives an empty iterator.
   */
  public java.util.Iterator<PersistentSalesTax> getSalesTaxIterator(Journal journal) {
    List<PersistentSalesTax> list;
    list = journalSalesTaxMapList.get(journal);
    return list == null ? IteratorUtil.<PersistentSalesTax> getEmptyIterator() : list.iterator();
  }

  /**
   * Yields only the dependency listeners of the tax that are usage report holders.
   */
  public java.util.Iterator<UsageReportSalesTaxHolder> createSalesTaxHolderIterator(PersistentSalesTax salesTax) {
    return new IteratorUtil.TypeFilterIterator<UsageReportSalesTaxHolder, PersistentListener>(
        IdentifiableDependencyManager.current().getListeners(salesTax)) {
          @Override
          public UsageReportSalesTaxHolder filter(PersistentListener listener) {
            return listener instanceof UsageReportSalesTaxHolder ? (UsageReportSalesTaxHolder) listener : null;
          }
        };
  }

  public void sort(Journal journal, List<PersistentSalesTax> taxes) {
    // The new order must hold exactly the journal's current taxes. Both sides are compared as
    // sets.
    if (!Util.equals(new HashSet<PersistentSalesTax>(new ArrayList<PersistentSalesTax>(journalSalesTaxMapList.get(journal))),
        new HashSet<PersistentSalesTax>(taxes))) {
      throw new IllegalArgumentException("sales taxes not match");
    }
    List<PersistentSalesTax> list;
    list = journalSalesTaxMapList.get(journal);
    // The list is refilled in place, so the map keeps the same persistent list instance.
    list.clear();
    list.addAll(taxes);
    // A single sort event covers the whole journal. It is keyed by the IDs of the financial area
    // and the time level.
    NotificationHandler.current().schedule(new SalesTaxSortEvent(new SalesTaxKey(journal.getFinancialArea().getObjectID(), journal
        .getTimeLevel().getObjectID()), journal));
  }

  @Override
  public void cloneAllSalesTaxes(@NotNull Journal sourceJournal, @NotNull Journal destJournal) {
    // Copies are made in the order of the source list.
    Iterator<PersistentSalesTax> it = getSalesTaxIterator(sourceJournal);
    while (it.hasNext()) {
      it.next().createCopy(destJournal);
    }
  }

  @Override
  @Nullable
  public SalesTax getEqualSalesTax(@NotNull SalesTax salesTax, @NotNull Journal journal) {
    Iterator<PersistentSalesTax> it = getSalesTaxIterator(journal);
    while (it.hasNext()) {
      PersistentSalesTax equalSalesTax = it.next();
      // The argument must be a PersistentSalesTax, or the cast fails. The first match in list
      // order wins.
      if (((PersistentSalesTax) salesTax).hasSameSettings(equalSalesTax)) {
        return equalSalesTax;
      }
    }
    return null;
  }

  @Override
  @Nullable
  public SalesTax getEqualSalesTaxByName(@NotNull SalesTax salesTax, @NotNull Journal journal) {
    Iterator<PersistentSalesTax> it = getSalesTaxIterator(journal);
    while (it.hasNext()) {
      PersistentSalesTax equalSalesTax = it.next();
      // Names are compared as display strings, not with equals on the name objects.
      if (DisplayDataFormatContextManager.equalDisplayStrings(salesTax.getName(), equalSalesTax.getName())) {
        return equalSalesTax;
      }
    }
    return null;
  }

  @Override
  public void killAllSalesTaxes(Journal journal) {
    List<PersistentSalesTax> list;
    list = journalSalesTaxMapList.get(journal);
    if (list == null) {
      return;
    }
    // Always takes the current first element, because each kill must take the tax out of this
    // list. Otherwise the loop would never end.
    while (!list.isEmpty()) {
      PersistentSalesTax salesTax;
      salesTax = list.iterator().next();
      salesTax.kill();
    }
  }

  protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> reasons) {

  }

  @NotNull
  @Override
  public Set<Permission> getWriteAccessPermissions() {

    // Writing to this model requires no permission.
    return Collections.emptySet();
  }

  /**
   * Expects the journal to have a list. The index is the same one used in insert and remove
   * events.
   */
  int indexOfTax(PersistentSalesTax salesTax) {
    return journalSalesTaxMapList.get(salesTax.getJournal()).indexOf(salesTax);
  }

  @Override
  public void initializeSalesTaxesFor(@NotNull Journal journal) {
    SalesTaxModelXMLImporterExporter.initializeSalesTaxesFor(journal);
  }

  public Set<Map.Entry<Journal, PersistentList<PersistentSalesTax>>> getPersistentEntrySet() {
    return journalSalesTaxMapList.entrySet();
  }

  /**
   * Returns null for a journal without sales taxes.
   */
  public PersistentList<PersistentSalesTax> getPersistentList(Journal journal) {
    return journalSalesTaxMapList.get(journal);
  }

  /**
   * Replaces any list already stored for the journal.
   */
  public void addPersistentEntry(Journal journal, PersistentList<PersistentSalesTax> list) {
    journalSalesTaxMapList.put(journal, list);
  }

  @Override
  public SalesTax getSalesTax(@NotNull LNElement xmlTax, @NotNull String name, @NotNull FinancialArea fa) {
    return SalesTaxModelXMLImporterExporter.getSalesTax(xmlTax, name, fa);
  }

  /**
   * Tells views to rebuild a journal's child nodes after its taxes were reordered.
   */
  public static class SalesTaxSortEvent extends SortChildrenEvent {

    SalesTaxSortEvent(NotificationKey key, Journal parent) {
      super(key, parent);
    }

    @Override
    public Journal getParent() {
      return (Journal) getObject();
    }

    @Override
    public List<TreeDataNode> getNewChildren() {
      // The children are built from the list as it is when the event is read, not when it was
      // scheduled.
      List<PersistentSalesTax> taxes = IteratorUtil.buildList(SalesTaxModel.getInstance().getSalesTaxIterator(getParent()));
      List<TreeDataNode> res = new ArrayList<TreeDataNode>(taxes.size());
      for (PersistentSalesTax tax : taxes) {
        res.add(tax.createIdentifiableView());
      }
      return res;
    }

  }

  /**
   * Returns the value of a given field in the defined field order. The field order is defined by field numbers from 0 and following.
   * These numbers have to form a consecutive sequence.
   * 
   * @param fieldNo
   *          the number of the field. The value must be a valid number between 0 and the number of fields - 1.
   * @return the field value.
   */
  public Object _ln_getFieldValue(int fieldNo) {
    // Fields 0 to 2 belong to the superclass. This class adds only the map, at absolute index 3.
    if (fieldNo < 3) {
      return super._ln_getFieldValue(fieldNo);
    } else {
      switch (fieldNo - 3) {
      case 0:
        return journalSalesTaxMapList;
      default:
        throw new IllegalStateException("wrong index: " + fieldNo);
      }
    }
  }

  /**
   * Sets the value of a given field in the defined field order. The field order is defined by field numbers from 0 and following. These
   * numbers have to form a consecutive sequence.
   * 
   * @param fieldNo
   *          the number of the field. The value must be a valid number between 0 and the number of fields - 1.
   * @param value
   *          the new field value.
   */
  public void _ln_setFieldValue(int fieldNo, Object value) {
    if (fieldNo < 3) {
      super._ln_setFieldValue(fieldNo, value);
    } else {
      switch (fieldNo - 3) {
      case 0:
        this.journalSalesTaxMapList = (ln.imdb.persistent.maps.PersistentMap<Journal, PersistentList<PersistentSalesTax>>) value;
        break;
      default:
        throw new IllegalStateException("wrong index: " + fieldNo);
      }
    }
  }

  /**
   * Returns the count of fields in this instance wrt. the index-field mapping.
   * 
   * @return the field count of this instance.
   */
  public int _ln_getFieldCount() {
    // Three inherited fields plus journalSalesTaxMapList.
    return 4;
  }

  /**
   * Returns the name of the field with the given number.
   * 
   * @param fieldNo
   *          the number of the field. The value must be a valid number between 0 and the number of fields - 1.
   * @return the name of the field.
   */
  public String _ln_getFieldName(int fieldNo) {
    if (fieldNo < 3) {
      return super._ln_getFieldName(fieldNo);
    } else {
      switch (fieldNo - 3) {
      case 0:
        return "journalSalesTaxMapList";
      default:
        throw new IllegalStateException("wrong index: " + fieldNo);
      }
    }
  }

  /**
   * Returns the information, whether the given field contains swapped data. Swapped fields should be treated special: either during
   * calculation or when constructing an object graph of this object.
   * 
   * @param fieldNo
   *          the number of the field, to check fro swapping.
   * @return true, if the field is swapped, false otherwise.
   */
  public boolean _ln_isSwappedField(int fieldNo) {
    if (fieldNo < 3) {
      return super._ln_isSwappedField(fieldNo);
    } else {
      switch (fieldNo - 3) {
      case 0:
        return false;
      default:
        throw new IllegalStateException("wrong index: " + fieldNo);
      }
    }
  }

  /**
   * Returns the value of a given field in the defined field order within a transaction. The field order is defined by field numbers from
   * 0 and following. These numbers have to form a consecutive sequence.
   * 
   * @param fieldNo
   *          the number of the field. The value must be a valid number between 0 and the number of fields - 1.
   * @param tx
   *          the transaction within which the field value should be returned.
   * @return the field value.
   */
  private Object readFieldInTransaction(int fieldNo, Transaction tx) {
    // The local field number is shifted by 3 to give the absolute number used by the change
    // manager. Local 0 becomes 3.
    return (Object) _ln_getChangeManager(tx).getFieldValue(this, fieldNo + 3, tx);
  }

  /**
   * Sets the value of a given field within a transaction.
   * 
   * @param value
   *          the new field value.
   * @param fieldNo
   *          the field number as used within the ChangeManager
   * @param tx
   *          the transaction in which this field should be set.
   */
  private void writeFieldInTransaction(Object value, int fieldNo, Transaction tx) {
    _ln_getChangeManager(tx).setFieldValue(this, fieldNo + 3, value, tx);
  }

  /**
   * Returns the value of a given field in the defined field order. The field order is defined by field numbers from 0 and following.
   * These numbers have to form a consecutive sequence. This method should be called only for swapped fields.
   * 
   * @param fieldNo
   *          the number of the swapped field. The value must be a valid number between 0 and the number of fields - 1.
   * @return a Data instance that represents the field value or null of there is none.
   */
  private Object readSwapField(int fieldNo, Transaction tx) {
    // The offset is the superclass field count, which turns the local number into an absolute one.
    return tx.readSwapData(this, fieldNo + super._ln_getFieldCount());
  }

  /**
   * Writes the value of a given field in the defined field order. The field order is defined by field numbers from 0 and following. These
   * numbers have to form a consecutive sequence. This method should be called only for swapped fields.
   * 
   * @param value
   *          a Data instance that represents the field value.
   * @param fieldNo
   *          the number of the swapped field. The value must be a valid number between 0 and the number of fields - 1.
   */
  private void writeSwapField(Object value, int fieldNo, Transaction tx) {
    tx.writeSwapData(this, fieldNo + super._ln_getFieldCount(), (Data) value);
  }

  /**
   * Unlike the sequence-number constructor, the constructors used when restoring from a log or a
   * snapshot do not create the map here.
   */
  public SalesTaxModel(LogConstructorElement in) {
    super(in);
  }

  public SalesTaxModel(InstanceConstructorElement instanceConstructorElement) {
    super(instanceConstructorElement);
  }

  private static java.lang.IllegalArgumentException rethrowIllegalArgument(java.lang.IllegalArgumentException iae) {
    return iae;
  }
}
