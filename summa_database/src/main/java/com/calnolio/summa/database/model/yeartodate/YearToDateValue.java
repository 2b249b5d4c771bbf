/*
 * Models one persistent year-to-date value: a month number and a description document, where month
 * 0 marks the current value and a positive month a year-to-date from that month. Both are stored
 * as persistent fields 3 and 4, after the three superclass fields. Getters and setters reach them
 * through readField and writeField against Transaction.current(), while the _ln_ methods give the
 * persistence layer raw access to the backing Java fields. Constructors create a new current or
 * monthly value, rebuild one from XML, or restore one from log or snapshot elements. The same
 * object also acts as tree view, navigation target, search leaf, documentation chapter and
 * change-event owner.
 */
package com.calnolio.summa.database.model.yeartodate;

import com.calnolio.changeevent.database.model.ChangeEventOwner;
import com.calnolio.changeevent.database.model.ChangeEventService;
import com.calnolio.changeevent.database.model.parameter.NameParameter;
import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.database.model.ManagedNameIdentifiable;
import com.calnolio.identifiable.database.model.Navigatable;
import com.calnolio.identifiable.database.model.search.SearchElement;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.misc.ObjectIDNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.doc.html.Chapter;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.locale.UILocale;
import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.lisa.locale.spi.UITranslationService;
import com.calnolio.lisa.util.SearchContext;
import com.calnolio.sarah.database.model.attribute.Attributable;
import com.calnolio.sarah.database.model.attribute.AttributableType;
import com.calnolio.sarah.database.model.attribute.AttributableUtil;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.treedatanodes.YearToDateTreeDataNode;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.time.point.MonthOfYear;
import ln.base_util.FormatUtil;
import ln.base_util.Util;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

public final class YearToDateValue
    extends DefaultIdentifiable
    implements Attributable, Navigatable, ChangeEventOwner, ManagedNameIdentifiable, Chapter, SearchElement, DefaultObjectGraphMember {
  
  /**
   * Holds the same string that getNamespace returns, but getNamespace returns its own literal
   * rather than this field.
   */
  public static String NAMESPACE_YEAR_TO_DATE = "namespaceYearToDate";
  static String ELEMENT_NAME = "YearToDateValue";
 
  /**
   * Returned by getWriteAccessPermissions: only MODIFY_YEAR_TO_DATE_VALUES is required to write.
   * Reading through navigation is checked separately against SHOW_YEAR_TO_DATE_VALUES.
   */
  private static Set<Permission> writePermissions = Set.of(
      SummaPermissions.YearToDatePermissions.MODIFY_YEAR_TO_DATE_VALUES);

  /**
   * Backing fields touched only by _ln_getFieldValue and _ln_setFieldValue. Everything else reads
   * and writes the values through the transaction's change manager.
   */
  private int month;
  private PersistentMediaDocument descriptionDocument; 
  
  /**
   * Indices are relative to this class's own fields; readField and writeField add 3 to them, so
   * MONTH_INDEX maps to absolute field 3 and DESCRIPTION_INDEX to field 4.
   */
  private static int MONTH_INDEX = 0;
  private static int DESCRIPTION_INDEX = 1;
  private static int RESERVED_INDEX = 2;
  
  /**
   * Creates the current value, month 0. Names are set with setNameWithoutFiring, so no rename
   * change event is raised during construction, unlike a later setName call.
   */
  YearToDateValue() {
    super(4001L, (NameData) Name.NIL);
    Transaction txn = Transaction.current();
    writeField(new PersistentMediaDocument() , DESCRIPTION_INDEX, txn);
    if(UILocaleManager.getTranslationService().equals(UILocale.German)) {
      setNameWithoutFiring(NameAndAttributes.valueOf(Name.valueOf("aktuell")));
    } else {
      setNameWithoutFiring(NameAndAttributes.valueOf(Name.valueOf("actual")));
    }
    
    writeField(0, MONTH_INDEX, txn);
  }
  
  /**
   * Rejects a month below 1, so every value built here reports isYearToDate as true; no upper
   * limit is checked. The empty description is written before the check runs.
   */
  YearToDateValue(int month) {
    Transaction txn = Transaction.current();
    
    writeField(new PersistentMediaDocument() , DESCRIPTION_INDEX, txn);
    if(month < 1) {
      throw new IllegalArgumentException("invalid month");
    }
    // The name is "YTD " followed by the month string, passed through fillLeadingZero with width
    // 2.
    setNameWithoutFiring(NameAndAttributes.valueOf(Name.valueOf("YTD " + FormatUtil.fillLeadingZero(Integer.toString(month), 2))));
    writeField(month, MONTH_INDEX, txn);
  }
  
  /**
   * An empty description is written first and then overwritten by readFromLNXMLElement, which also
   * sets the month from the element.
   */
  YearToDateValue(LNElement xmlElement) {
    super(xmlElement); 
    
    Transaction txn = Transaction.current();
    writeField(new PersistentMediaDocument() , DESCRIPTION_INDEX, txn);
    readFromLNXMLElement(xmlElement);
  }

  @NotNull
  @Override
  public Set<Permission> getWriteAccessPermissions() {
    return writePermissions;
  }

  public final AttributableType getAttributableType() {
    return AttributableType.ATTRIBUTE_BASED_ATTRIBUTABLE;
  }
  
  @Override
  @NotNull
  public Data getAttributableTypeDescription() {
    return getType();
  }

  @NotNull
  public UIText getType() {
    Transaction txn = Transaction.current();
    
    // Month 0 gives the fixed text "Year-To-Date - aktuell". A month such as 4 fills %1 with
    // MonthOfYear.valueOf(4).
    if((Integer) readField(MONTH_INDEX, txn) > 0) {
      return (UIText) UIText.textDE("Year-To-Date - ab %1").param(
          "%1", MonthOfYear.valueOf((Integer) readField(MONTH_INDEX, txn))).build();
    } else {
      return UIText.DE("Year-To-Date - aktuell");
    }
  }

  public short getChangeEventCategoryID() {
    return 67;
  }

  @Override
  public long getWorkspaceOID() {
    return 4000L;
  }

  @Override
  public AttributableDimensionType getAttributableDimensionType() {
    return AttributableDimensionType.YEARTODATE;
  }

  @Override
  public final IdentifiableView createIdentifiableView() {
    return createTreeDataNode();
  }

  /**
   * Bundles the object ID, name, month, class name and URI path into the view node that
   * createIdentifiableView returns. It also sets the symbol and turns on the change-event protocol
   * display.
   */
  public final YearToDateTreeDataNode createTreeDataNode() {
    Transaction txn = Transaction.current();
    
    YearToDateTreeDataNode treeDataNode = 
        new YearToDateTreeDataNode(getObjectID(), getNameData(), (Integer) readField(
            MONTH_INDEX, txn), getClass().getName(), IdentifiableUtil.getURIPath(this));
    
    treeDataNode.setSymbol(Symbol.BII_APPLICATION);
    
    treeDataNode.setShowChangeEventProtocolEnabled();
    
    return treeDataNode;
  }
  
  public int getMonth() {
    Transaction txn = Transaction.current();
    
    return (Integer) readField(MONTH_INDEX, txn);
  }
  
  /**
   * True for any positive month; false for 0, the current value.
   */
  public boolean isYearToDate() {
    Transaction txn = Transaction.current();
    
    return (Integer) readField(MONTH_INDEX, txn) > 0;
  }
  
  public MediaDocument getDescription() {
    Transaction txn = Transaction.current();
    
    return ((PersistentMediaDocument) readField(DESCRIPTION_INDEX, txn)).createMediaDocument();
  }

  /**
   * Updates the stored PersistentMediaDocument in place under this object's ID; the description
   * field itself keeps the same reference.
   */
  public void setDescription(MediaDocument desc) {
    Transaction txn = Transaction.current();
    
    ((PersistentMediaDocument) readField(DESCRIPTION_INDEX, txn)).updateBy(desc, getObjectID());
  }
  
  @Override
  public InternalNavigationPoint createNavigationPoint()
      throws NavigationException {
    
    // The navigation point uses the "yearToDateSection_" prefix plus the object ID, and requires
    // the SHOW permission rather than the write permission.
    return new ObjectIDNavigationPoint("yearToDateSection_", getNameData(), getObjectID()).
        checkPermission(SummaPermissions.YearToDatePermissions.SHOW_YEAR_TO_DATE_VALUES);
  }

  @Override
  public String getNamespace() {
    return "namespaceYearToDate";
  }

  @NotNull
  public Optional<@NotNull String> getOptionalNameToManage() {
    return Optional.of(getNameAsString());
  }

  @Override
  public MediaDocument getMediaDocument() {
    Transaction txn = Transaction.current();
    
    return PersistentMediaDocument.toMediaDocument(((PersistentMediaDocument) readField(DESCRIPTION_INDEX, txn)));
  }

  @Override
  public Chapter[] getChapterChildren() {
    return Chapter.no_children;
  }

  @Override
  public NameData getName(UITranslationService interfaceTranslationService) {
    return getNameData();
  }

  /**
   * Matching is delegated to AttributableUtil, which receives both this object and its stored
   * description document.
   */
  public boolean match(@NotNull SearchContext context) {
    Transaction txn = Transaction.current();
    
    return AttributableUtil.contextMatchesAttributable(context, this,
      (PersistentMediaDocument) readField(DESCRIPTION_INDEX, txn));
  }

  @Override
  public SearchElement getParent() {
    // The search tree places every value under the root's year-to-date model. The empty child list
    // makes each value a leaf.
    return SummaRoot.current().getYearToDateModel();
  }

  @Override
  public List<? extends SearchElement> getChildren() {
    return Collections.emptyList();
  }
  
  @NotNull
  @Override
  public NameData getWorkspaceName() {
    return UIName.DE("Year-To-Date");
  }
  
  @Override
  protected boolean setName(NameData name, boolean force) {
    // An equal name returns false at once, so no change event is created for a no-op rename.
    if (Util.equals(getNameData(), name)) {
      return false;
    }
    
    // The change event (code 1007, carrying the new name) is created before the superclass applies
    // the name.
    ChangeEventService.get().create(this, 1007,
        new ChangeEventParameter[]{new NameParameter(name)});
    
    return super.setName(name, force);
  }
  
  protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> l) {
  }
  
  @Override
  protected void doKill(Set<OptionalStructureChangeHint> hints) {
    Transaction txn = Transaction.current();
    // The superclass kill runs first; only then is the description replaced by whatever
    // PersistentMediaDocument.delete returns for it.
    super.doKill(hints);
    
    writeField(PersistentMediaDocument
        .delete((PersistentMediaDocument) readField(DESCRIPTION_INDEX, txn)), DESCRIPTION_INDEX, txn);
  }
  
 /**
  * Writes the month as a "month" attribute and the description under "Description".
  * readFromLNXMLElement reads the same two names back.
  */
 LNElement toLNXMLElement() {
    Transaction txn = Transaction.current();
    
    LNElement xmlElement = super.getLNXMLElement("YearToDateValue", false);
    xmlElement.setAttribute("month", XMLUtil.toString((Integer) readField(MONTH_INDEX, txn)));
    PersistentMediaDocument.fillXMLElement(xmlElement, (PersistentMediaDocument) readField(DESCRIPTION_INDEX, txn), "Description");
    
    return xmlElement;
  }

  private void readFromLNXMLElement(LNElement xmlElement) {
    Transaction txn = Transaction.current();
    writeField(XMLUtil.getInteger(xmlElement, "month"), MONTH_INDEX, txn);
    writeField(PersistentMediaDocument.fromXMLElement(xmlElement, "Description", null,
        getObjectID()), DESCRIPTION_INDEX, txn);
  }
  
  @Override
  public Object _ln_getFieldValue(int idx) {
    // Indices 0 to 2 belong to the superclass; own fields start at 3, matching the offset in
    // readField and writeField.
    if(idx < 3) {
    return super._ln_getFieldValue(idx);
        
    }
    // idx 3 is month and idx 4 is description; anything higher fails.
    switch(idx - 3) {
      case 0: 
        return this.month;
      case 1: 
        return this.descriptionDocument;
      default:
        throw new IllegalStateException("wrong index: " + idx);
    }
  }

  @Override
  public void _ln_setFieldValue(int idx, Object value) {
    if(idx < 3) {
        super._ln_setFieldValue(idx, value);
        return;
    }
    switch(idx - 3) {
      case 0: 
        this.month=(((Integer)value).intValue());
        return;
      case 1: 
        this.descriptionDocument=(((PersistentMediaDocument)value));
        return;
      default:
        throw new IllegalStateException("wrong index: " + idx);
    }
  }

  @Override
  public int _ln_getFieldCount() {
      // Three superclass fields plus this class's two own fields.
      return 5;  
  }

  @Override
  public String _ln_getFieldName(int idx) {
    if(idx < 3){
      return super._ln_getFieldName(idx);
    }
    switch(idx - 3){
      case 0:
        return "month";
      case 1:
        return "description";
      default:
        throw new IllegalStateException("wrong index: " + idx);
    }
  }

  @Override
  public boolean _ln_isSwappedField(int idx) {
    // Neither own field is swap data, so both are held through the change manager rather than the
    // transaction's swap store.
    if(idx < 3){
      return super._ln_isSwappedField(idx);
    }
    switch(idx - 3){
      case 0:
        return false;
      case 1:
        return false;
      default:
        throw new IllegalStateException("wrong index: " + idx);
    }
  }
  
  // own persistent fields follow the three fields of the superclass
  private Object readField(int index, Transaction txn) {
    // For example, readField(DESCRIPTION_INDEX, txn) reads absolute field 1 + 3 = 4 through the
    // change manager of txn.
    return _ln_getChangeManager(txn).getFieldValue(this, index + 3, txn);
  }

  private void writeField(Object value, int index, Transaction txn) {
    _ln_getChangeManager(txn).setFieldValue(this, index + 3, value, txn);
  }

  private Object readSwapField(int index, Transaction txn) {
    // Swap indices are offset by the superclass's reported field count rather than the fixed 3
    // used by readField.
    return txn.readSwapData(this, index + super._ln_getFieldCount()); 
  }

  private void writeSwapField(Object value, int index, Transaction txn) {
    txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
  }
  /**
   * Both restore constructors only hand their element to the superclass constructor; unlike the
   * other constructors, they write no fields here.
   */
  public YearToDateValue(LogConstructorElement logConsElement) {
    super(logConsElement);
  }

  public YearToDateValue(InstanceConstructorElement instConsElement) {
    super(instConsElement);
  }
}
