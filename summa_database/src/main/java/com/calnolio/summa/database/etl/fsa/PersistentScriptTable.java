/*
 * Stores a script table as a persistent object: a list of column names and a list of rows, each
 * row holding a persistent list of cell values. A table is built from a ScriptTableContainer,
 * copied from another table, or read from XML. It is turned back into a container by
 * getScriptTableContainer, or written to XML by toXMLElement. Every field read and write goes
 * through getSlot and setSlot with Transaction.current(), so building or reading a table needs a
 * current transaction. Cells are stored by the position of their column name and matched back to
 * typed columns by name.
 */
package com.calnolio.summa.database.etl.fsa;

import com.calnolio.identifiable.database.model.util.SimplePersistentObject;
import com.calnolio.lisa.datawrapper.data.DataColumn;
import com.calnolio.lisa.datawrapper.data.DataRowMetaData;
import com.calnolio.lisa.datawrapper.legacy.DataType;
import com.calnolio.lisa.datawrapper.legacy.DataTypes;
import com.calnolio.summa.shared.etl.fsa.ScriptTableContainer;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.Data;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * Persistent Script Table holding the column names and the rows of a script table.
 */
@Persistent
public class PersistentScriptTable extends DefaultPersistentObject implements DefaultObjectGraphMember
{
	/**
	 * One table row whose values list holds one converted cell per stored column, in the same
	 * order as the table's column names.
	 */
	@Persistent
	public static class PersistentRow extends DefaultPersistentObject implements DefaultObjectGraphMember
	{
		/**
		 * Backing field for slot 0, filled through _ln_setFieldValue; the row's own methods read
		 * the values through getSlot instead.
		 */
		private PersistentList<SimplePersistentObject> values;

		/**
		 * Each Data cell is converted by DOMUserDefinedParameter.toPersistentValue and inserted at
		 * index i, so the stored order matches the source row.
		 */
		public PersistentRow(ScriptTableContainer.Row row)
		{
			Transaction transaction = Transaction.current();
			setSlot(new PersistentArrayList(), valuesIndex, transaction);

			List<Data> theValues = row.getValues();
			for (int i = 0; i < theValues.size(); ++i)
			{
				Data theValue = theValues.get(i);
				((PersistentList) getSlot(valuesIndex, transaction)).add(i, DOMUserDefinedParameter.toPersistentValue(theValue));
			}
		}

		/**
		 * Starts with a new empty list and adds every entry of the source row's list, so the two
		 * rows do not share one list object.
		 */
		public PersistentRow(PersistentRow row)
		{
			Transaction transaction = Transaction.current();
			setSlot(new PersistentArrayList(), valuesIndex, transaction);
			((PersistentList) getSlot(valuesIndex, transaction)).addAll((PersistentList) row.getSlot(valuesIndex, transaction));
		}

		@SuppressWarnings("deprecation")
		public PersistentRow(LNElement input)
		{
			Transaction transaction = Transaction.current();
			setSlot(new PersistentArrayList(), valuesIndex, transaction);

			// ColumnValue children are read by position; a version attribute on the row element
			// marks the newer format.
			List<LNElement> values = input.getChildren("ColumnValue");

			//loading new version - persistent data
			if (XMLUtil.containsAttribute(input, "version"))
			{
				for (int i = 0; i < values.size(); ++i)
				{
					LNElement value = values.get(i);
					((PersistentList) getSlot(valuesIndex, transaction)).add(DOMUserDefinedParameter.loadPersistentValue(value));
				}
			}
			//loading old format - non-persistent data
			else
			{
				// Rows in the older format carry no types. Each cell's type comes from the
				// parent's DataColumn element at the same index: its DataType child if present,
				// otherwise its dataType attribute. This assumes one ColumnValue per DataColumn,
				// in the same order.
				List<LNElement> columns = input.getParent().getChildren("DataColumn");
				for (int i = 0; i < columns.size(); ++i)
				{
					LNElement column = columns.get(i);
					DataType dtt;
					LNElement dtel = column.getChild("DataType");
					if (dtel == null)
					{
						dtt = DataTypes.fromString(XMLUtil.getString(column, "dataType"));
					}
					else
					{
						dtt = DataType.createDataTypeFrom(dtel);
					}

					// The legacy value is decoded with its column type, then converted the same
					// way as a container cell.
					Data value = dtt.getParameterDataType().loadFromPersistentLegacy(values.get(i), dtt);
					((PersistentList) getSlot(valuesIndex, transaction)).add(DOMUserDefinedParameter.toPersistentValue(value));
				}
			}
		}

		/**
		 * Builds a row in the order of the given metadata columns, finding each one by name among
		 * the stored names. Example: stored names [a, b] and metadata columns [b, c] give the
		 * stored cell at index 1 for b and the type's NIL for c. A stored column that is absent
		 * from the metadata is dropped.
		 */
		private ScriptTableContainer.Row toContainerRow(List<DataColumn> columns, List<String> columnNames)
		{
			Transaction transaction = Transaction.current();
			List<Data> cellValues = new ArrayList<Data>(columns.size());
			for (int i = 0; i < columns.size(); ++i)
			{
				DataColumn column = columns.get(i);
				int cellColumnIndex = columnNames.indexOf(column.getColumnName());
				if (cellColumnIndex != -1)
				{
					Data cellValue = (Data) DOMUserDefinedParameter.toDataValue((SimplePersistentObject) ((PersistentList) getSlot(valuesIndex, transaction)).get(cellColumnIndex));
					// The stored value goes through the column type's accept before it is added to
					// the row.
					cellValues.add(column.getDataType().accept(cellValue));
				}
				else
				{
					cellValues.add(column.getDataType().NIL());
				}
			}
			return new ScriptTableContainer.Row(cellValues);
		}

		/**
		 * Writes formatVersion as the version attribute, which makes the XML constructor take the
		 * newer branch when the row is read back.
		 */
		private LNElement toXMLElement()
		{
			Transaction transaction = Transaction.current();
			LNElement row = new LNElement("DataRow");
			row.setAttribute("version", XMLUtil.toString(formatVersion));

			for (int i = 0; i < ((PersistentList) getSlot(valuesIndex, transaction)).size(); ++i)
			{
				SimplePersistentObject value = (SimplePersistentObject) ((PersistentList) getSlot(valuesIndex, transaction)).get(i);
				LNElement columnValue = new LNElement("ColumnValue");
				DOMUserDefinedParameter.writePersistentValue(columnValue, value);
				row.addChild(columnValue);
			}

			return row;
		}

		/**
		 * Case 0 must stay equal to valuesIndex, and _ln_getFieldCount must match the cases here
		 * and in the other _ln_ methods.
		 */
		public Object _ln_getFieldValue(int i)
		{
			switch (i)
			{
				case 0:
					return this.values;
				default:
					throw new IllegalStateException("wrong index: " + i);
			}
		}

		public void _ln_setFieldValue(int i, Object o)
		{
			switch (i)
			{
				case 0:
					this.values = (PersistentList) o;
					return;
				default:
					throw new IllegalStateException("wrong index: " + i);
			}
		}

		@Override
		public int _ln_getFieldCount()
		{
			return 1;
		}

		public String _ln_getFieldName(int i)
		{
			switch (i)
			{
				case 0:
					return "values";
				default:
					throw new IllegalStateException("wrong index: " + i);
			}
		}

		public boolean _ln_isSwappedField(int i)
		{
			switch (i)
			{
				case 0:
					return false;
				default:
					throw new IllegalStateException("wrong index: " + i);
			}
		}

		/**
		 * Reads go through the given transaction's change manager, not the field directly; setSlot
		 * is the matching write path.
		 */
		private Object getSlot(int index, Transaction transaction)
		{
			return _ln_getChangeManager(transaction).getFieldValue(this, index, transaction);
		}

		private void setSlot(Object value, int index, Transaction transaction)
		{
			_ln_getChangeManager(transaction).setFieldValue(this, index, value, transaction);
		}

		/**
		 * Only delegates to the superclass and sets no slots, unlike the constructors that build
		 * data.
		 */
		public PersistentRow(LogConstructorElement element)
		{
			super(element);
		}

		public PersistentRow(InstanceConstructorElement element)
		{
			super(element);
		}

		private static int valuesIndex = 0;
		private static int reservedIndex = 1;
	}

	/**
	 * Column names in stored order; a row's cell at index i belongs to the name at index i.
	 */
	private PersistentList<String> columnNames;

	private PersistentList<PersistentRow> dataRows;


	/**
	 * Both slots are set to empty lists before any add, because the loops below fetch them again
	 * through getSlot.
	 */
	public PersistentScriptTable(ScriptTableContainer container)
	{
		Transaction transaction = Transaction.current();
		setSlot(new PersistentArrayList(), columnNamesIndex, transaction);
		setSlot(new PersistentArrayList(), dataRowsIndex, transaction);

		for (DataColumn column : container.getColumns())
		{
			((PersistentList) getSlot(columnNamesIndex, transaction)).add(column.getColumnName());
		}

		for (ScriptTableContainer.Row row : container.getRows())
		{
			((PersistentList) getSlot(dataRowsIndex, transaction)).add(new PersistentRow(row));
		}
	}

	/**
	 * Copies the column names and builds a new PersistentRow for each source row, so the copy
	 * holds its own row objects.
	 */
	@SuppressWarnings("unchecked")
    public PersistentScriptTable(PersistentScriptTable container)
	{
		Transaction transaction = Transaction.current();
		setSlot(new PersistentArrayList(), columnNamesIndex, transaction);
		setSlot(new PersistentArrayList(), dataRowsIndex, transaction);

		for (String column : (PersistentList<String>) container.getSlot(columnNamesIndex, transaction))
		{
			((PersistentList) getSlot(columnNamesIndex, transaction)).add(column);
		}

		for (PersistentRow row : (PersistentList<PersistentRow>) container.getSlot(dataRowsIndex, transaction))
		{
			((PersistentList) getSlot(dataRowsIndex, transaction)).add(new PersistentRow(row));
		}
	}

	/**
	 * Reads the layout that toXMLElement writes: the name attribute of each DataColumn child, then
	 * one PersistentRow per DataRow child. Each row picks its own format from its version
	 * attribute.
	 */
	@SuppressWarnings("deprecation")
	public PersistentScriptTable(LNElement input)
	{
		Transaction transaction = Transaction.current();
		setSlot(new PersistentArrayList(), columnNamesIndex, transaction);
		setSlot(new PersistentArrayList(), dataRowsIndex, transaction);

		List<LNElement> columns = input.getChildren("DataColumn");
		for (int i = 0; i < columns.size(); ++i)
		{
			((PersistentList) getSlot(columnNamesIndex, transaction)).add(XMLUtil.getString(columns.get(i), "name"));
		}

		List<LNElement> rows = input.getChildren("DataRow");
		for (int i = 0; i < rows.size(); i++)
		{
			((PersistentList) getSlot(dataRowsIndex, transaction)).add(new PersistentRow(rows.get(i)));
		}
	}

	/**
	 * The container's columns come from the metadata, not from the stored names; the stored names
	 * are used only to place each cell.
	 */
	@SuppressWarnings("unchecked")
	public ScriptTableContainer getScriptTableContainer(DataRowMetaData metadata)
	{
		Transaction transaction = Transaction.current();
		List<ScriptTableContainer.Row> rows = new ArrayList<ScriptTableContainer.Row>(((PersistentList) getSlot(dataRowsIndex, transaction)).size());
		List<DataColumn> columns = metadata.getDataColumnList();
		for (PersistentRow row : (PersistentList<PersistentRow>) getSlot(dataRowsIndex, transaction))
		{
			rows.add(row.toContainerRow(columns, (PersistentList) getSlot(columnNamesIndex, transaction)));
		}
		return new ScriptTableContainer(columns, rows);
	}

	/**
	 * The caller chooses the element name. Only column names are written, not types, so restoring
	 * typed values later needs metadata.
	 */
	@SuppressWarnings("unchecked")
	LNElement toXMLElement(String name)
	{
		Transaction transaction = Transaction.current();
		LNElement scripttable = new LNElement(name);

		for (String columnName : (PersistentList<String>) getSlot(columnNamesIndex, transaction))
		{
			LNElement column = new LNElement("DataColumn");
			column.setAttribute("name", XMLUtil.toString(columnName));
			scripttable.addChild(column);
		}

		for (PersistentRow row : (PersistentList<PersistentRow>) getSlot(dataRowsIndex, transaction))
		{
			scripttable.addChild(row.toXMLElement());
		}

		return scripttable;
	}

	/**
	 * Cases 0 and 1 must stay in step with columnNamesIndex and dataRowsIndex.
	 */
	public Object _ln_getFieldValue(int i)
	{
		switch (i)
		{
			case 0:
				return columnNames;
			case 1:
				return dataRows;
			default:
				throw new IllegalStateException("wrong index: " + i);
		}
	}

	public void _ln_setFieldValue(int i, Object o)
	{
		switch (i)
		{
			case 0:
				columnNames = (PersistentList) o;
				return;
			case 1:
				dataRows = (PersistentList) o;
				return;
			default:
				throw new IllegalStateException("wrong index: " + i);
		}
	}

	@Override
	public int _ln_getFieldCount()
	{
		return 2;
	}

	public String _ln_getFieldName(int i)
	{
		switch (i)
		{
			case 0:
				return "columnNames";
			case 1:
				return "dataRows";
			default:
				throw new IllegalStateException("wrong index: " + i);
		}
	}

	public boolean _ln_isSwappedField(int i)
	{
		switch (i)
		{
			case 0:
				return false;
			case 1:
				return false;
			default:
				throw new IllegalStateException("wrong index: " + i);
		}
	}

	private Object getSlot(int index, Transaction transaction)
	{
		return _ln_getChangeManager(transaction).getFieldValue(this, index, transaction);
	}

	private void setSlot(Object value, int index, Transaction transaction)
	{
		_ln_getChangeManager(transaction).setFieldValue(this, index, value, transaction);
	}

	public PersistentScriptTable(LogConstructorElement element)
	{
		super(element);
	}

	public PersistentScriptTable(InstanceConstructorElement element)
	{
		super(element);
	}

	/**
	 * Written on every row as its version attribute; when reading, only the attribute's presence
	 * is tested, not its value.
	 */
	private static String formatVersion = "v1";

	private static int columnNamesIndex = 0;
	private static int dataRowsIndex = 1;
	private static int reservedIndex = 2;
}
