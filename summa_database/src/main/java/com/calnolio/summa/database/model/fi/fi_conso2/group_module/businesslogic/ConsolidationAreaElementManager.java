/*
 * Holds the persistent root folder of a tree of groups, consolidation areas, dimensions, units and
 * their folders, and acts as the group facade for that tree. Create requests go to
 * GroupModuleFactory after the interface arguments are cast to their persistent classes. Query
 * methods walk the tree from this manager, a group's fixed folder, an area or a dimension, and
 * keep only the elements of one kind. The root is kept in one field slot that follows the three
 * inherited slots, and it is read and written through the current Transaction's change manager.
 * importXML and exportXML move the root in and out of XML under the same two element names,
 * guarded by a version string.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.listener.PersistentNotificationKey;
import com.calnolio.identifiable.database.model.search.SearchElementStructureManager;
import com.calnolio.identifiable.database.model.search.Searchable;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.util.SearchContext;
import com.calnolio.lisa.util.search.SearchUtil;
import com.calnolio.sarah.database.model.attribute.Attributable;
import com.calnolio.sarah.server.model.xml.XMLFileReader;
import com.calnolio.sarah.server.model.xml.XMLFileWriter;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.ConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.Group;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.GroupFacade;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationArea;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationAreaFolder;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationUnit;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationUnitGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationUnitSubTotal;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationdimension.ConsolidationDimension;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationdimension.ConsolidationDimensionElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationdimension.ConsolidationDimensionElementFolder;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationdimension.ConsolidationDimensionFolder;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea.PersistentConsolidationArea;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea.PersistentConsolidationAreaFolder;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationdimension.PersistentConsolidationDimension;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationdimension.PersistentConsolidationDimensionElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.folder.GroupFolder;
import com.calnolio.summa.database.model.fi.fi_currency2.api.CurrencyConversion;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedger;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.group.ConsolidationAreaElementMetaData;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import ln.base_data.Data;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_util.EqualsAndHashCodeUtil;
import ln.base_util.IteratorUtil;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Facade for the consolidation tree, reachable through getCurrent(). Its only own state is the
 * root folder slot.
 */
public class ConsolidationAreaElementManager extends DefaultIdentifiable implements GroupFacade, PersistentNotificationKey, Searchable, DefaultObjectGraphMember {
  /**
   * Holds one permission and is returned as is by getWriteAccessPermissions. Set.of makes it
   * immutable, so callers cannot add to it or remove from it.
   */
  private static Set<Permission> writeAccessPermissions = Set.of(
      SummaPermissions.ConsolidatonAreaPermissions.MODIFY_CONSOLIDATION_AREA);  

  protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> reasons) {
  }

  /**
   * Each instance built with this constructor gets the same fixed name. Only the object id
   * differs.
   */
  public ConsolidationAreaElementManager(long oid) {
    super(oid, (NameData) Name.valueOf("CorporateGroupModel"));
  }

  public static ConsolidationAreaElementManager getCurrent() {
    // Throws ClassCastException if SummaRoot holds a facade of another class.
    return (ConsolidationAreaElementManager)SummaRoot.current().getGroupFacade();
  }

  @Override
  public PersistentGroupFolder getRoot() {
    // Reads the root through the current transaction's change manager, not from the root field
    // directly.
    Transaction trx = Transaction.current();
    return (PersistentGroupFolder)getFieldValueAt(rootIndex, trx);
  }

  @Override
  public Iterator<? extends ConsolidationAreaElement> getChildren(ConsolidationAreaElement elem) {
    // Lists only the direct children, not the deeper descendants.
    return elem.getChildParentSupport().getChildIterator();
  }

  public void createGroupRootFolder() {
    Transaction trx = Transaction.current();
    // Replaces any existing root with a new folder that has the fixed object id 4601L. A second
    // call discards the previous tree.
    setFieldValueAt(new PersistentGroupFolder(4601L, 1, (NameData) NameAndAttributes.NIL), rootIndex, trx);
    ((PersistentGroupFolder)getFieldValueAt(rootIndex, trx)).setSymbol(Symbol.FOLDER_ROOT_16);
    ((PersistentGroupFolder)getFieldValueAt(rootIndex, trx)).setRowFormatID(Resources.FORMAT_FOLDER_ROOT);
  }

  public void importXML(XMLFileReader reader) {
    Transaction trx = Transaction.current();
    // Only files whose version equals supportedVersion are accepted. Any other version throws
    // IllegalStateException and leaves the current root unchanged.
    if (reader.getVersionID().equals(supportedVersion)) {
      LNElement xml = reader.getRootLNElement();
      // Goes down the same two levels that exportXML writes, then builds the new root from the
      // CorporateGroupRoot element.
      xml = xml.getChild("ConsolidatableElementHolderManager");
      xml = xml.getChild("CorporateGroupRoot");
      setFieldValueAt(new PersistentGroupFolder(xml), rootIndex, trx);
    } else throw new IllegalStateException("snh: unsupported Version!");
  }

  public void exportXML(XMLFileWriter writer) {
    Transaction trx = Transaction.current();
    // Stamps the same version string that importXML requires, so an exported file can be imported
    // again.
    writer.setVersionID(supportedVersion);
    LNElement xml = new LNElement("ConsolidatableElementHolderManager");
    xml.addChild(((PersistentGroupFolder)getFieldValueAt(rootIndex, trx)).getLNXMLElement("CorporateGroupRoot"));
    writer.getRootElement().addChild(xml);
  }

  public Iterator<? extends Attributable> getAllAttributables() {
    // Walks every element under this manager. The walk is wrapped with getUnmodifiableIterator
    // before it is returned.
    return IteratorUtil.getUnmodifiableIterator(
      IteratorUtil.getTreeIterator(this));
  }

  public @NotNull Data getAttributableWorkspaceName() {
    // Returns a fixed German name, whatever the user's locale.
    return (Data) UIName.DE("Konzerne");
  }

  @Override
  public AttributableDimensionType getAttributableDimensionType() {
    // Matches the dimension type that ConsolidationAreaElementWorkspaceDelegate reports for this
    // workspace.
    return AttributableDimensionType.CONSOLIDATIONUNITS;
  }

  /**
   * Starts the walk at the element's parent, so the element itself is never returned. The first
   * ancestor that is a PersistentConsolidationDimension wins.
   */
  public @NotNull PersistentConsolidationDimension findConsolidationDimension(
    @NotNull final PersistentConsolidationDimensionElement ce) {
    ConsolidationAreaElement parent = ce.getChildParentSupport().getParent();
    while(true) {
      if (parent instanceof PersistentConsolidationDimension) {
        return (PersistentConsolidationDimension)parent;
      }
      parent = parent.getChildParentSupport().getParent();
      // The walk reached the top of the tree without finding a dimension.
      if (parent == null) {
        throw new IllegalStateException("snh: no ConsolidationDimension found for '" +
          ce.getNameAsString() + "'");
      }
    }
  }

  /**
   * Unlike findConsolidationDimension, this walk has no check for a null parent. The caller must
   * pass an element that lies below a PersistentConsolidationArea.
   */
  public static @NotNull PersistentConsolidationArea findConsolidationArea(
    @NotNull final ConsolidationAreaElement ce) {
    ConsolidationAreaElement parent = ce.getChildParentSupport().getParent();
    while(true) {
      if (parent instanceof PersistentConsolidationArea) {
        return (PersistentConsolidationArea)parent;
      }
      parent = parent.getChildParentSupport().getParent();
    }
  }

  /**
   * Same upward walk as findConsolidationArea, but it stops at the nearest PersistentGroup. The
   * element must lie below one.
   */
  public @NotNull PersistentGroup findConsolidationGroup(
    @NotNull final ConsolidationAreaElement ce) {
    ConsolidationAreaElement parent = ce.getChildParentSupport().getParent();
    while(true) {
      if (parent instanceof PersistentGroup) {
        return (PersistentGroup)parent;
      }
      parent = parent.getChildParentSupport().getParent();
    }
  }

  @Override
  public @NotNull GroupFolder createGroupFolder(@NotNull NameData nd,
                                                @Nullable GroupFolder parent,
                                                boolean regardLocal) {
    // A null parent passes the cast unchanged, so the factory decides what a missing parent means.
    // A GroupFolder that is not a PersistentGroupFolder throws ClassCastException.
    return GroupModuleFactory.createGroupFolder(nd, (PersistentGroupFolder)parent, regardLocal);
  }
  @Override
  public @NotNull ConsolidationDimensionFolder createConsolidationDimensionFolder(
    @NotNull NameData nd, @NotNull ConsolidationAreaElement parent, boolean regardLocal) {
    return GroupModuleFactory.createConsolidationDimensionFolder(nd, parent, regardLocal);
  }

  @Override
  public @NotNull Group createGroup(@NotNull NameData nd,
                                    @Nullable GroupFolder parent,
                                    boolean regardLocal) {
    // Same cast rule as createGroupFolder: null passes through, and any other implementation
    // fails.
    return GroupModuleFactory.createGroup(nd, (PersistentGroupFolder)parent, regardLocal);
  }
  @Override
  public @NotNull ConsolidationDimension createConsolidationDimension(
    @NotNull NameData nd, @NotNull ConsolidationAreaElement parent, boolean regardLocal) {
    return GroupModuleFactory.createConsolidationDimension(nd, parent, regardLocal);
  }
  @Override
  public @NotNull ConsolidationArea createConsolidationArea(
    @NotNull NameData nd, @NotNull ConsolidationAreaFolder parent, boolean regardLocal,
    int commitLevel, @NotNull TransactionCurrency localCurrency,
    @NotNull GeneralLedger ledger, @NotNull ConsolidationDimensionElement defCU) {
    // The parent folder and the default element defCU must be the persistent implementations, or
    // the casts throw ClassCastException.
    return GroupModuleFactory.createConsolidationArea(
      nd, (PersistentConsolidationAreaFolder)parent, regardLocal, commitLevel, localCurrency, ledger,
      (PersistentConsolidationDimensionElement)defCU);
  }
  @Override
  public @NotNull ConsolidationUnit createConsolidationUnit(
    @NotNull NameData nd, @NotNull ConsolidationAreaElement parent, @NotNull ConsolidationDimensionElement cde) {
    // Takes no regardLocal flag, unlike the other create methods. The dimension element must be a
    // PersistentConsolidationDimensionElement.
    return GroupModuleFactory.createConsolidationUnit(nd, parent, (PersistentConsolidationDimensionElement)cde);
  }
  @Override
  public @NotNull ConsolidationUnitSubTotal createConsolidationUnitSubTotal(
    @NotNull NameAndAttributes naa, @NotNull ConsolidationAreaElement parent, boolean regardLocal) {
    return GroupModuleFactory.createConsolidationUnitSubTotal(naa, parent, regardLocal);
  }
  @Override
  public @NotNull ConsolidationUnitGroup createConsolidationUnitGroup(
    @NotNull NameData nd, @NotNull ConsolidationAreaElement parent, boolean regardLocal) {
    return GroupModuleFactory.createConsolidationUnitGroup(nd, parent, regardLocal);
  }
  @Override
  public @NotNull ConsolidationDimensionElementFolder createConsolidationDimensionElementFolder(
    @NotNull NameData nd, @NotNull ConsolidationAreaElement parent, boolean regardLocal) {
    return GroupModuleFactory.createConsolidationDimensionElementFolder(nd, parent, regardLocal);
  }
  @Override
  public @NotNull ConsolidationAreaFolder createConsolidationAreaFolder(
    @NotNull NameData nd, @NotNull ConsolidationAreaElement parent, boolean regardLocal) {
    return GroupModuleFactory.createConsolidationAreaFolder(nd, parent, regardLocal);
  }
  @Override
  public @NotNull ConsolidationDimensionElement createConsolidationDimensionElement(
    @NotNull NameData nd, @NotNull ConsolidationAreaElement parent,
    boolean dimensionCommit, boolean regardLocal) {
    // the factory takes the two flags in reverse order
    return GroupModuleFactory.createConsolidationDimensionElement(nd, parent, regardLocal, dimensionCommit);
  }

  @Override
  public @NotNull Iterator<ConsolidationArea> getConsolidationAreas() {
    // Scans the whole tree from this manager and selects with instanceof. The mapper yields the
    // element cast to ConsolidationArea, or null for any other element.
    return IteratorUtil.getTypeFilterIterator(
        IteratorUtil.getTreeIterator(this),
        (ConsolidationAreaElement e) -> e instanceof ConsolidationArea ? (ConsolidationArea)e : null);
  }

  @Override
  public @NotNull Iterator<ConsolidationArea> getConsolidationAreas(@NotNull Group group) {
    // Searches only below the group's fixed consolidation area folder, using an explicit child
    // function. It selects by metadata rather than by instanceof.
    return IteratorUtil.getTypeFilterIterator(IteratorUtil.getTreeIterator(
        group.getFixConsolidationAreaFolder(),
        (Function<ConsolidationAreaElement, Iterator>) e -> e.getChildParentSupport().getChildIterator()),
            (ConsolidationAreaElement e) -> e.getMetaData() == ConsolidationAreaElementMetaData.CONSOLIDATION_AREA ?
                (ConsolidationArea)e : null);
  }

  @Override
  public @NotNull Iterator<ConsolidationDimension> getConsolidationDimensions(@NotNull Group group) {
    // Searches only below the group's fixed dimension folder, and picks the elements whose
    // metadata is CONSOLIDATION_DIMENSION.
    return IteratorUtil.getTypeFilterIterator(
        IteratorUtil.getTreeIterator(
            group.getFixConsolidationDimensionFolder(),
    (Function<ConsolidationAreaElement, Iterator>) e -> e.getChildParentSupport().getChildIterator()),
          (ConsolidationAreaElement e) ->
          e.getMetaData() == ConsolidationAreaElementMetaData.CONSOLIDATION_DIMENSION ?
          (ConsolidationDimension)e : null);
  }

  @Override
  public @NotNull Iterator<ConsolidationArea> getConsolidationAreas(@NotNull ConsolidationDimension cd) {
    // Goes through every area in the whole tree and keeps those whose own dimension equals cd. The
    // cost therefore grows with the size of the tree, not with the number of matches.
    return IteratorUtil.getFilterIterator(getConsolidationAreas(),
        (ConsolidationArea ca) -> EqualsAndHashCodeUtil.equals(ca.findConsolidationDimension(), cd));
  }

  @Override
  public Iterator<ConsolidationUnit> getConsolidationUnits(@NotNull ConsolidationArea ca) {
    // The walk starts at the area itself and keeps the elements whose metadata marks them as
    // consolidation units.
    return IteratorUtil.getTypeFilterIterator(
        IteratorUtil.getTreeIterator(ca,
    (Function<ConsolidationAreaElement, Iterator>) e -> e.getChildParentSupport().getChildIterator()),
    (ConsolidationAreaElement e) -> e.getMetaData() == ConsolidationAreaElementMetaData.CONSOLIDATION_UNIT ?
        (ConsolidationUnit)e : null);
  }

  @Override
  public @NotNull Iterator<ConsolidationDimensionElement> getConsolidationDimensionElements(@NotNull ConsolidationDimension cd) {
    // The walk starts at the dimension itself and keeps the elements whose metadata is
    // CONSOLIDATION_DIMENSION_ELEMENT.
    return IteratorUtil.getTypeFilterIterator(
                IteratorUtil.getTreeIterator(cd,
        (Function<ConsolidationAreaElement, Iterator>) e -> e.getChildParentSupport().getChildIterator()),
        (ConsolidationAreaElement e) ->
        e.getMetaData() == ConsolidationAreaElementMetaData.CONSOLIDATION_DIMENSION_ELEMENT ?
                (ConsolidationDimensionElement)e : null);
  }

  @Override
  public Iterator<ConsolidationArea> getConsolidationAreasUsingCurrencyConversion(
    CurrencyConversion conversion) {
    return new IteratorUtil.FilterIterator<ConsolidationArea>(getConsolidationAreas()) {
      @Override
      public boolean accept(ConsolidationArea element) {
        // An area matches when the conversion is in its active conversions. Inactive ones are
        // ignored, and the match uses the collection's contains.
        return element.getCurrencySupport().getActiveCurrencyConversions().contains(conversion);
      }
    };
  }

  @Override
  public Iterator<ConsolidationAreaElement> getAllConsolidationAreaElements() {
    // Not wrapped, unlike getAllAttributables, and not filtered, so every kind of element appears.
    return IteratorUtil.getTreeIterator(this);
  }

  @Override
  public Iterator<Group> getGroups() {
    // Scans the whole tree and keeps the elements that implement Group.
    return IteratorUtil.getTypeFilterIterator(IteratorUtil.getTreeIterator(this),
            (ConsolidationAreaElement g) -> g instanceof Group ? (Group)g : null);
  }

  public Identifiable search(SearchContext context) {
    // Searches from the root folder, and the found element is cast to Identifiable.
    return (Identifiable) SearchUtil.search(context, new SearchElementStructureManager(getRoot()));
  }

  @Override
  public @NotNull Set<Permission> getWriteAccessPermissions() { return writeAccessPermissions; }
  /**
   * The only version that importXML accepts and the one that exportXML writes.
   */
  private static String supportedVersion = "version1";

  /**
   * Read and written directly only by the _ln_ accessors. Other code reaches the root through
   * getFieldValueAt and setFieldValueAt.
   */
  private PersistentGroupFolder root;

  // slot of the root folder, relative to the inherited fields
  private static int rootIndex = 0;
  /**
   * One own field, which together with the three inherited slots makes the count of 4 returned by
   * _ln_getFieldCount.
   */
  private static int ownFieldCount = 1;

  @Override
  public int _ln_getFieldCount() { return 4; }
  @Override
  public String _ln_getFieldName(int index) {
    // Indices 0 to 2 belong to the superclass. Index 3 becomes case 0, the root slot.
    if (index < 3) return super._ln_getFieldName(index);
    switch (index - 3) {
    case 0: return "root";
    }
    throw new IllegalStateException("wrong index: " + index);
  }
  @Override
  public boolean _ln_isSwappedField(int index) {
    if (index < 3) return super._ln_isSwappedField(index);
    switch (index - 3) {
    // The root is not a swapped field, so readSwapValue and writeSwapValue do not apply to it.
    case 0: return false;
    }
    throw new IllegalStateException("wrong index: " + index);
  }
  @Override
  public Object _ln_getFieldValue(int index) {
    if (index < 3) return super._ln_getFieldValue(index);
    switch (index - 3) {
    // Gives the raw field, as opposed to getRoot, which reads through the change manager.
    case 0: return root;
    }
    throw new IllegalStateException("wrong index: " + index);
  }
  @Override
  public void _ln_setFieldValue(int index, Object value) {
    if (index < 3) { super._ln_setFieldValue(index, value); return; }
    switch (index - 3) {
    // The cast throws ClassCastException if the value is not a PersistentGroupFolder.
    case 0: root = (PersistentGroupFolder)value; return;
    }
    throw new IllegalStateException("wrong index: " + index);
  }
  private Object getFieldValueAt(int index, Transaction trx) {
    // Adds 3 to turn an own index into an absolute slot. For example, rootIndex 0 becomes slot 3,
    // which _ln_getFieldValue maps back to case 0, root.
    return _ln_getChangeManager(trx).getFieldValue(this, index + 3, trx);
  }
  private void setFieldValueAt(Object value, int index, Transaction trx) {
    _ln_getChangeManager(trx).setFieldValue(this, index + 3, value, trx);
  }
  private Object readSwapValue(int index, Transaction trx) {
    // The offset comes from the superclass field count rather than the literal 3 used by
    // getFieldValueAt, so both must stay equal.
    return trx.readSwapData(this, index + super._ln_getFieldCount());
  }
  private void writeSwapValue(Object data, int index, Transaction trx) {
    trx.writeSwapData(this, index + super._ln_getFieldCount(), (Data)data);
  }

  /**
   * Rebuilds an instance from persisted data. The superclass restores its state.
   */
  public ConsolidationAreaElementManager(LogConstructorElement ici) { super(ici); }
  public ConsolidationAreaElementManager(InstanceConstructorElement ici) { super(ici); }

  private static IllegalStateException passThroughException(IllegalStateException ex) {
    return ex;
  }

}
