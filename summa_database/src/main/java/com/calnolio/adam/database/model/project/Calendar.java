/*
 * Models a month calendar as a tree node that holds a persistent list of column names and one
 * CalendarRow per day. The month number and both lists live in persistent slots, and the class's
 * own logic reads and writes them through getField and setField with the current Transaction. Rows
 * and columns are built from a Month for a new calendar or rebuilt from XML by loadFromXML. They
 * are exchanged with the client as plain maps in getPanelData and setPanelData and written back
 * out by fillXMLElement2. Copying is switched off.
 */
package com.calnolio.adam.database.model.project;

import com.calnolio.adam.shared.CalendarRowContainer;
import com.calnolio.adam.shared.NodeIDs;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthFactory;
import com.calnolio.lisa.util.Resources;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.TaskableNode;
import com.calnolio.sarah.database.model.tree.config.AddableChildrenConfig;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.sarah.server.session.SessionManager;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

public class Calendar extends TaskableNode implements DefaultObjectGraphMember {

    /**
     * Section class names handed to DPSectionJavaClassNameInfo.create, listed as strings rather
     * than class references.
     */
    private static String[] dpSectionClassNames =
            new String[] {"com.calnolio.adam.client.sections.project.CalendarDPSection"};

    /**
     * Backing slots for persistent fields 11 to 13; only the _ln_ accessors below touch them,
     * while the rest of the class goes through getField.
     */
    private int month;
    private PersistentList<CalendarRow> rowList;
    private PersistentList<String> columnList;



    /**
     * Both lists must be stored before initColumnsAndRows runs, since it appends to them through
     * getField. The sole column is named after the current session user, so this needs a current
     * session.
     */
    public Calendar(Month month) {
        super();
        Transaction txn = Transaction.current();

        setField(new PersistentArrayList<>(), ROW_LIST_INDEX, txn);
        setField(new PersistentArrayList<>(), COLUMN_LIST_INDEX, txn);
        setField(month.toPersistent(), MONTH_INDEX, txn);
        String userName = SessionManager.currentSession().getSessionUser().getName();
        
        initColumnsAndRows(userName, month);

        // prepare symbol and content row format
        setSymbol(Symbol.DEVIANTYEAR_16);
        setRowFormatID(Resources.FORMAT_CONTENT_BLUE);
    }

    /**
     * Empty lists are stored first because loadFromXML only appends to them. Before loading, the
     * element goes through legacyUpdateIconID with 17 and the icon ID of DEVIANTYEAR_16, and the
     * returned element is the one that gets loaded.
     */
    public Calendar(LNElement xml) {
        super(xml);
        Transaction txn = Transaction.current();

        setField(new PersistentArrayList<>(), ROW_LIST_INDEX, txn);
        setField(new PersistentArrayList<>(), COLUMN_LIST_INDEX, txn);
        xml = legacyUpdateIconID(xml, 17, Symbol.DEVIANTYEAR_16.getIconID());
        loadFromXML(xml);
    }

    @Override
    public NodeID getNodeID() {
        return NodeIDs.CALENDAR;
    }

    /**
     * Builds the German display text "Kalender - <month name>" by turning the stored month number
     * back into a Month through MonthFactory; getNameData builds the same pattern as a NameData.
     */
    @Override
    public String getNameAsString() {
        Transaction txn = Transaction.current();
        return DisplayDataFormatContextManager.toDisplayString(UIText.textDE("Kalender - %1")
                .param("%1",
                        Text.safeValueOf(MonthFactory.createMonth(((Integer) getField(MONTH_INDEX, txn)).intValue()).getName()))
                .build());
    }

    @NotNull
    @Override
    public NameData getNameData() {
        Transaction txn = Transaction.current();
        return (NameData) UIName.nameDE("Kalender - %1")
                .param("%1",
                        Name.valueOf(MonthFactory.createMonth(((Integer) getField(MONTH_INDEX, txn)).intValue()).getName()))
                .build();
    }

    /**
     * Adds three entries to the superclass map: the Month, one CalendarRowContainer per row in row
     * order, and a new ArrayList copy of the column names, so the client gets plain lists rather
     * than the persistent ones.
     */
    @NotNull
    @Override
    public Map<String, Object> getPanelData() {
        Transaction txn = Transaction.current();
        Map<String, Object> data = super.getPanelData();
        data.put("calendar_month", MonthFactory.createMonth(((Integer) getField(MONTH_INDEX, txn)).intValue()));
        List<CalendarRowContainer> list = new ArrayList<CalendarRowContainer>(((PersistentList<CalendarRow>) getField(ROW_LIST_INDEX, txn)).size());
        for (CalendarRow row : ((PersistentList<CalendarRow>) getField(ROW_LIST_INDEX, txn))) {
            list.add(row.toContainer());
        }
        data.put("calendar_rowList", list);
        data.put("calendar_columnList", new ArrayList<String>((PersistentList<String>) getField(COLUMN_LIST_INDEX, txn)));
        return data;
    }

    /**
     * Replaces the column names wholesale but keeps the existing rows: container i updates row i
     * through loadFromContainer with the new column names. Rows are neither added nor removed, so
     * the incoming row list must be no longer than the stored one, and stored rows beyond its end
     * keep their data.
     */
    @Override
    public void setPanelData(Map<String, Object> data) {
        Transaction txn = Transaction.current();
        super.setPanelData(data);

        List<CalendarRowContainer> newRowList = (List<CalendarRowContainer>)data.get("calendar_rowList");
        List<String> newColumnList = (List<String>)data.get("calendar_columnList");
        ((PersistentList<String>)getField(COLUMN_LIST_INDEX, txn)).clear();
        ((PersistentList<String>)getField(COLUMN_LIST_INDEX, txn)).addAll(newColumnList);
        for (int i = 0; i < newRowList.size(); i++) {
            CalendarRowContainer container = newRowList.get(i);
            ((CalendarRow)((PersistentList<CalendarRow>)getField(ROW_LIST_INDEX, txn)).get(i)).loadFromContainer(container, newColumnList);
        }

    }

    /**
     * Copying is disabled; the two copy hooks below throw UnsupportedOperationException if
     * reached.
     */
    @Override
    public boolean isCopyable() {
        return false;
    }


    @Override
    protected DPSectionJavaClassNameInfo getDPSectionJavaClassNames() {
        return DPSectionJavaClassNameInfo.create(dpSectionClassNames);
    }

    @Override
    protected AddableChildrenConfig getAddableChildrenConfig() {
        return AddableChildrenConfig.empty();
    }

    @Override
    protected HierarchyElement newInstance(CopyContext cc) {
        // calendars are not copyable
        throw new UnsupportedOperationException();
    }

    @Override
    protected void configureNode(@NotNull CopyContext cc, @NotNull Node destinationNode) {
        throw new UnsupportedOperationException();
    }


    /**
     * Writes the month as an attribute, the columns as Columns/Column children and the rows as
     * Rows/Row children. Rows is appended before Columns, which loadFromXML tolerates because it
     * looks children up by name.
     */
    @Override
    protected void fillXMLElement2(LNElement xml) {
        Transaction txn = Transaction.current();
        xml.setAttribute("month", XMLUtil.toString(((Integer) getField(MONTH_INDEX, txn)).intValue()));
        LNElement columnsXml = new LNElement("Columns");
        for (String columnName : (PersistentList<String>)getField(COLUMN_LIST_INDEX, txn)) {
            LNElement columnXml = new LNElement("Column");
            columnXml.setAttribute("columnName", XMLUtil.toString(columnName));
            columnsXml.addChild(columnXml);
        }

        LNElement rowsXml = new LNElement("Rows");
        for (CalendarRow row : (PersistentList<CalendarRow>)getField(ROW_LIST_INDEX, txn)) {
            rowsXml.addChild(row.toXMLElement("Row"));
        }

        xml.addChild(rowsXml);
        xml.addChild(columnsXml);
    }

    /**
     * Columns must be read before rows, because each CalendarRow is built against the already
     * filled column list. Values are appended, so the lists are expected to be empty on entry, as
     * the XML constructor ensures.
     */
    private void loadFromXML(LNElement xml) {
        Transaction txn = Transaction.current();
        setField(XMLUtil.getInteger(xml, "month"), MONTH_INDEX, txn);
        LNElement columnsXml = xml.getChild("Columns");
        for (LNElement columnXml : (List<LNElement>)(List)columnsXml.getChildren("Column")) {
            ((PersistentList<String>)getField(COLUMN_LIST_INDEX, txn)).add(XMLUtil.getString(columnXml, "columnName"));
        }

        LNElement rowsXml = xml.getChild("Rows");
        for (LNElement rowXml : (List<LNElement>)(List)rowsXml.getChildren("Row")) {
            CalendarRow row = new CalendarRow(rowXml, (PersistentList<String>)getField(COLUMN_LIST_INDEX, txn));
            ((PersistentList<CalendarRow>)getField(ROW_LIST_INDEX, txn)).add(row);
        }
    }

    /**
     * Initializes the calendar rows and column names with default values (row count
     * based on given month parameter).
     *
     * @param columnName The name of the only column.
     * @param month
     */
    private void initColumnsAndRows(String columnName, Month month) {
        Transaction txn = Transaction.current();
        ((PersistentList<String>)getField(COLUMN_LIST_INDEX, txn)).add(columnName);

        // Day numbers are 1-based with one row per day: a 30-day month yields rows 1 to 30 under
        // the single column.
        for(int i = 1; i <= month.getDayCount(); i++) {
            CalendarRow row = new CalendarRow(columnName, i);
            ((PersistentList<CalendarRow>)getField(ROW_LIST_INDEX, txn)).add(row);
        }
    }

    // persistent field indices, relative to the 11 fields of the superclass
    private static int MONTH_INDEX = 0;
    private static int ROW_LIST_INDEX = 1;
    private static int COLUMN_LIST_INDEX = 2;

    private static int RESERVED_INDEX = 3;

    /**
     * Maps absolute slot numbers: 0 to 10 go to the superclass, and 11 to 13 go to month, rowList
     * and columnList. For example, slot 12 gives field - 11 = 1, the row list. Any higher number
     * throws IllegalStateException.
     */
    @SuppressWarnings("unused")
    @Override
    public Object _ln_getFieldValue(int field) {
        if (field < 11) { return super._ln_getFieldValue(field); }
        switch (field - 11) {
            case 0: return this.month;
            case 1: return this.rowList;
            case 2: return this.columnList;
            default: throw new IllegalStateException("wrong index: " + field);
        }
    }

    @SuppressWarnings("unused")
    @Override
    public void _ln_setFieldValue(int field, Object value) {
        if (field < 11) { super._ln_setFieldValue(field, value); return; }
        switch (field - 11) {
            case 0: this.month = (Integer)value; return;
            case 1: this.rowList = (PersistentList<CalendarRow>)value; return;
            case 2: this.columnList = (PersistentList<String>)value; return;
            default: throw new IllegalStateException("wrong index: " + field);
        }
    }

    /**
     * 11 superclass slots plus the 3 declared here.
     */
    @Override
    public int _ln_getFieldCount() { return 14; }

    @Override
    public String _ln_getFieldName(int field) {
        if (field < 11) { return super._ln_getFieldName(field); }
        switch (field - 11) {
            case 0: return "month";
            case 1: return "rowList";
            case 2: return "columnList";
            default: throw new IllegalStateException("wrong index: " + field);
        }
    }

    /**
     * None of this class's own fields is swapped.
     */
    @Override
    public boolean _ln_isSwappedField(int field) {
        if (field < 11) { return super._ln_isSwappedField(field);}
        switch (field - 11) {
            case 0: return false;
            case 1: return false;
            case 2: return false;
            default: throw new IllegalStateException("wrong index: " + field);
        }
    }

    /**
     * Turns a relative index such as ROW_LIST_INDEX (1) into absolute slot 12 and reads it through
     * the transaction's change manager; setField shifts the same way.
     */
    private Object getField(int field, Transaction txn) {
        return this._ln_getChangeManager(txn).getFieldValue(this, field + 11, txn);
    }

    private void setField(Object value, int field, Transaction txn) {
        this._ln_getChangeManager(txn).setFieldValue(this, field + 11, value, txn);
    }

    private Object getSwapField(int field, Transaction txn) {
        return txn.readSwapData(this, field + super._ln_getFieldCount());
    }

    private void setSwapField(Object data, int field, Transaction txn) {
        txn.writeSwapData(this, field + super._ln_getFieldCount(), (Data) data);
    }

    /**
     * Both persistence constructors delegate to the superclass only and set no month or lists
     * here.
     */
    public Calendar(LogConstructorElement constructorElement) { super(constructorElement); }

    public Calendar(InstanceConstructorElement constructorElement) { super(constructorElement); }
}
