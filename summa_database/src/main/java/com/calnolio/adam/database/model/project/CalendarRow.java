/*
 * Holds one day of a calendar: the day of the month and a map from column name to a list of column
 * entries, both read and written through the current transaction's change manager. A row is built
 * fresh with one empty entry, restored from XML, or rebuilt from a CalendarRowContainer, and it
 * can be exported back to either form. toXMLElement writes exactly the element and attribute names
 * that loadFromXML reads. The field index constants link the business methods to the object-graph
 * accessors at the bottom, so index 0 is the day number and index 1 is the column map.
 */
package com.calnolio.adam.database.model.project;

import com.calnolio.adam.shared.CalendarColumnDataContainer;
import com.calnolio.adam.shared.CalendarRowContainer;

import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

@Persistent
public class CalendarRow extends DefaultPersistentObject implements DefaultObjectGraphMember {

    //map from column name to list of column data
    private PersistentMap<String, PersistentList<CalendarColumnData>> columnDataMap;
    //day number in the month
    private int dayInMonth;

    /**
     * Creates a row whose first column holds one empty entry. The map is stored before it is read
     * back on the last line; reading it first would give null and the put would fail. Other
     * columns stay absent until a load fills them.
     */
    public CalendarRow(String firstColumnName, int dayInMonth) {
        Transaction txn = Transaction.current();
        setPersistentField(new PersistentHashMap<String, PersistentList<CalendarColumnData>>(), FIELD_COLUMN_DATA_MAP, txn);
        setPersistentField(dayInMonth, FIELD_DAY_NUMBER, txn);
        PersistentList<CalendarColumnData> list = new PersistentArrayList<CalendarColumnData>();
        CalendarColumnData col = new CalendarColumnData();
        list.add(col);
        ((PersistentMap<String, PersistentList<CalendarColumnData>>) getPersistentField(FIELD_COLUMN_DATA_MAP, txn)).put(firstColumnName, list);
    }

    /**
     * The empty map must be in place before loadFromXML runs, because that method looks up lists
     * in it and puts new ones into it. The day number comes from the element's dayInMonth
     * attribute.
     */
    public CalendarRow(LNElement element, List<String> columnNames) {
        Transaction txn = Transaction.current();
        setPersistentField(new PersistentHashMap<String, PersistentList<CalendarColumnData>>(), FIELD_COLUMN_DATA_MAP, txn);
        loadFromXML(element, columnNames);
    }

    /**
     * Flattens the map into a container: each entry of each column is converted and added under
     * its column name, so a column with three entries adds three containers with the same name.
     * Columns follow the map's iteration order.
     */
    CalendarRowContainer toContainer() {
        Transaction txn = Transaction.current();
        CalendarRowContainer container = new CalendarRowContainer();
        container.setDayInMonth((Integer) getPersistentField(FIELD_DAY_NUMBER, txn));
        PersistentMap<String, PersistentList<CalendarColumnData>> columnDataMap = (PersistentMap<String, PersistentList<CalendarColumnData>>) getPersistentField(FIELD_COLUMN_DATA_MAP, txn);
        for (Map.Entry<String, PersistentList<CalendarColumnData>> columnDataEntry : columnDataMap.entrySet()) {
            String columnName = columnDataEntry.getKey();
            for (CalendarColumnData columnData : columnDataEntry.getValue()) {
                container.addColumnContainer(columnName, columnData.createContainer());
            }
        }

        return container;
    }

    /**
     * Replaces all column data from the container and leaves the day number unchanged. Only names
     * in columnNames are kept, so a column that existed before but is missing from the list is
     * gone after the clear.
     */
    void loadFromContainer(CalendarRowContainer rowContainer, List<String> columnNames) {
        Transaction txn = Transaction.current();
        ((PersistentMap<String, PersistentList<CalendarColumnData>>) getPersistentField(FIELD_COLUMN_DATA_MAP, txn)).clear();

        for (String columnName : columnNames) {
            // Each column's list is copied entry by entry. An empty list here gives an empty
            // column, unlike loadFromXML, which adds one empty entry to a missing column.
            List<CalendarColumnDataContainer> list = rowContainer.getColumnDataList(columnName);

            PersistentList<CalendarColumnData> columnDataList = new PersistentArrayList<CalendarColumnData>();
            for (CalendarColumnDataContainer columnDataContainer : list) {
                columnDataList.add(new CalendarColumnData(columnDataContainer));
            }
            ((PersistentMap<String, PersistentList<CalendarColumnData>>) getPersistentField(FIELD_COLUMN_DATA_MAP, txn)).put(columnName, columnDataList);
        }
    }

    int getDayInMonth() {
        Transaction txn = Transaction.current();
        // Unboxes the Integer stored under local index 0.
        return (Integer) getPersistentField(FIELD_DAY_NUMBER, txn);
    }

    /**
     * Writes the day as the dayInMonth attribute and adds one CalendarColumnData child per entry,
     * each stamped with its columnName attribute. loadFromXML regroups the children by that
     * attribute, so the order of entries within a column survives a round trip.
     */
    LNElement toXMLElement(String eleName) {
        Transaction txn = Transaction.current();
        LNElement element = new LNElement(eleName);
        element.setAttribute("dayInMonth", XMLUtil.toString(((Integer) getPersistentField(FIELD_DAY_NUMBER, txn)).intValue()));

        PersistentMap<String, PersistentList<CalendarColumnData>> columnDataMap = (PersistentMap<String, PersistentList<CalendarColumnData>>) getPersistentField(FIELD_COLUMN_DATA_MAP, txn);
        for (Map.Entry<String, PersistentList<CalendarColumnData>> columnDataEntry : columnDataMap.entrySet()) {
            String columnName = columnDataEntry.getKey();
            List<CalendarColumnData> columnDataList = ((PersistentMap<String, PersistentList<CalendarColumnData>>) getPersistentField(FIELD_COLUMN_DATA_MAP, txn)).get(columnName);

            for (CalendarColumnData columnData : columnDataList) {
                LNElement clmDataEle = columnData.getXMLElement("CalendarColumnData");
                clmDataEle.setAttribute("columnName", XMLUtil.toString(columnName));
                element.addChild(clmDataEle);
            }
        }

        return element;
    }

    /**
     * Works in two passes. First, each CalendarColumnData child is appended to the list for its
     * columnName, so children keep document order per column. Second, each expected column that is
     * still missing gets a list with one empty entry. Example: columnNames [A, B] and two children
     * for A give A → [a1, a2] and B → [empty]. Columns found in the XML but not named in
     * columnNames are kept.
     */
    private void loadFromXML(LNElement element, List<String> columnNames) {
        Transaction txn = Transaction.current();
        setPersistentField(Integer.valueOf(XMLUtil.getInteger(element, "dayInMonth")), FIELD_DAY_NUMBER, txn);

        LNElement columnDataElesch = element;
        List<LNElement> columnDataElements = columnDataElesch.getChildren("CalendarColumnData");

        for (LNElement dataEle : columnDataElements) {
            String columnName = XMLUtil.getString(dataEle, "columnName");
            PersistentList<CalendarColumnData> columnDataList = ((PersistentMap<String, PersistentList<CalendarColumnData>>) getPersistentField(FIELD_COLUMN_DATA_MAP, txn)).get(columnName);
            // The first child seen for a column creates and registers its list; later children
            // with the same name append to that list.
            if (columnDataList == null) {
                columnDataList = new PersistentArrayList<CalendarColumnData>();
                ((PersistentMap<String, PersistentList<CalendarColumnData>>) getPersistentField(FIELD_COLUMN_DATA_MAP, txn)).put(columnName, columnDataList);
            }
            columnDataList.add(new CalendarColumnData(dataEle));
        }

        //only put empty data for not filled columns, since we dont want to override the actual data
        for (String columnName : columnNames) {
            PersistentList<CalendarColumnData> columnDataList = ((PersistentMap<String, PersistentList<CalendarColumnData>>) getPersistentField(FIELD_COLUMN_DATA_MAP, txn)).get(columnName);
            if (columnDataList == null) {
                columnDataList = new PersistentArrayList<CalendarColumnData>();
                columnDataList.add(new CalendarColumnData());
                ((PersistentMap<String, PersistentList<CalendarColumnData>>) getPersistentField(FIELD_COLUMN_DATA_MAP, txn)).put(columnName, columnDataList);
            }
        }
    }
    
    
	/**
	 * Local field indices: 0 is the day number and 1 is the column map, matching the cases of the
	 * accessors below. The value 2 is the field count reported by _ln_getFieldCount.
	 */
	private static int FIELD_DAY_NUMBER = 0;
	private static int FIELD_COLUMN_DATA_MAP = 1;
	private static int reserved = 2;
    
//	==============================================================================
//	Object graph support
//				   
	public java.lang.Object _ln_getFieldValue(int fieldIndex) {
		// Reads the raw slots directly: index 0 is dayInMonth, index 1 is the map, and any other
		// index throws.
		switch (fieldIndex) {
			case 0:
				return this.dayInMonth;
			case 1:
				return this.columnDataMap;
			default:
			throw new java.lang.IllegalStateException("wrong index: "+fieldIndex);		}
	}

	public void _ln_setFieldValue(int fieldIndex, java.lang.Object value) {
		switch (fieldIndex) {
			case 0:
				// Unboxing requires the value for index 0 to be a non-null Integer.
				this.dayInMonth = ((java.lang.Integer) value).intValue();
				return;
			case 1:
				this.columnDataMap = (PersistentMap<String, PersistentList<CalendarColumnData>>) value;
				return;
			default:
			throw new java.lang.IllegalStateException("wrong index: "+fieldIndex);		}
	}

	@Override
	public int _ln_getFieldCount() {
		return reserved;
	}

	public java.lang.String _ln_getFieldName(int fieldIndex) {
		switch (fieldIndex) {
			case 0:
				return "dayInMonth";
			case 1:
				return "columnDataMap";
			default:
			throw new java.lang.IllegalStateException("wrong index: "+fieldIndex);
		}
	}

	/**
	 * Neither field is swapped, so both live in change-managed slots and not in swap data.
	 */
	public boolean _ln_isSwappedField(int fieldIndex) {
		switch (fieldIndex) {
			case 0:
				return false;
			case 1:
				return false;
			default:
			throw new java.lang.IllegalStateException("wrong index: "+fieldIndex);
		}
	}
		
	private java.lang.Object getPersistentField(int localIndex, Transaction txn) {
		// Local indices pass through with offset 0, so they are the same numbers the accessors
		// switch on.
		return super._ln_getChangeManager(txn).getFieldValue(this, localIndex+0, txn);
	}
	
	private void setPersistentField(java.lang.Object value, int localIndex, Transaction txn) {
		super._ln_getChangeManager(txn).setFieldValue(this, localIndex+0, value, txn);
	}
	
	private java.lang.Object getSwapField(int localIndex, Transaction txn) {
		// Swap slots are numbered after the superclass's field count.
		return txn.readSwapData(this, localIndex+super._ln_getFieldCount());
	}

	private void setSwapField(java.lang.Object value, int localIndex, Transaction txn) {
		txn.writeSwapData(this, localIndex+super._ln_getFieldCount(), (Data) value);
	}
	
	/**
	 * Restore constructors pass the element to the superclass and set nothing here.
	 */
	public CalendarRow(LogConstructorElement constructorElement) {
		super(constructorElement);
	}

	public CalendarRow(InstanceConstructorElement snapshotElement) {
		super(snapshotElement);
	}
}
