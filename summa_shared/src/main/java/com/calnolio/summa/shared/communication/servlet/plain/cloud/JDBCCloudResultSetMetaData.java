/*
 * Implements ResultSetMetaData as a serializable snapshot taken from a source ResultSetMetaData.
 * The constructor copies the column count and, for every column, the precision, scale, type,
 * display size, type name and label; the getters for those values read the copies. All other
 * methods forward to the object returned by the supplier passed to setRemoteProxy. The constructor
 * never sets that supplier, and it is transient, so setRemoteProxy must be called, both after
 * construction and after deserialization, before any forwarding method is used, or the call throws
 * NullPointerException. Arrays whose values are all zero or all empty are stored as null, and the
 * getters answer zero or an empty string for them.
 */
package com.calnolio.summa.shared.communication.servlet.plain.cloud;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.function.Supplier;

import ln.base_util.HessianCompression;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JDBCCloudResultSetMetaData implements ResultSetMetaData, Serializable {

    /**
     * Stays null until setRemoteProxy is called, including on a freshly constructed instance.
     */
    private transient Supplier<ResultSetMetaData> remoteProxy;

    private int columnCount;
    /**
     * Transient because writeObject and readObject serialize these four arrays themselves; null
     * means every column held 0.
     */
    @Nullable
    private transient int[] precisions, scales, columnTypes, displaySizes;

    /**
     * Written by default serialization; null means every column's value was null or empty.
     */
    private String[] columnLabels, columnTypeNames;

    public JDBCCloudResultSetMetaData(ResultSetMetaData remoteProxy) throws SQLException {
        // Must be assigned first, because the collect helpers size their arrays from columnCount.
        columnCount = remoteProxy.getColumnCount();
        precisions = collectIntColumns(remoteProxy::getPrecision);
        scales = collectIntColumns(remoteProxy::getScale);
        columnTypes = collectIntColumns(remoteProxy::getColumnType);
        displaySizes = collectIntColumns(remoteProxy::getColumnDisplaySize);
        columnTypeNames = collectStringColumns(remoteProxy::getColumnTypeName);
        columnLabels = collectStringColumns(remoteProxy::getColumnLabel);
    }
    public void setRemoteProxy(@NotNull Supplier<ResultSetMetaData> remoteProxy) {
        this.remoteProxy = remoteProxy;
    }

    @FunctionalInterface
    private interface IntColumnMapper {
        int mapInt(int col) throws SQLException;
    }

    @FunctionalInterface
    private interface StringColumnMapper {
        String mapString(int col) throws SQLException;
    }

    /**
     * Calls the mapper with 1-based JDBC column numbers 1..columnCount and returns null when every
     * value is 0. For example, precisions {10, 0} are kept, while {0, 0} become null, and getIntAt
     * then yields 0 for any column, just as the array would have.
     */
    private int[] collectIntColumns(IntColumnMapper mapper) throws SQLException {
        int[] intColValues = new int[columnCount];
        boolean allZero = true;
        for (int i = 0; i < intColValues.length; i++) {
            intColValues[i] = mapper.mapInt(i + 1);
            if (intColValues[i] != 0) allZero = false;
        }
        return allZero ? null : intColValues;
    }

    /**
     * Works like collectIntColumns for strings: the array is dropped only when each entry is null
     * or empty, so a mix such as {"A", null} is kept together with its null entry.
     */
    private String[] collectStringColumns(StringColumnMapper mapper) throws SQLException {
        String[] stringColValues = new String[columnCount];
        boolean allEmpty = true;
        for (int i = 0; i < stringColValues.length; i++) {
            stringColValues[i] = mapper.mapString(i + 1);
            if (stringColValues[i] != null && !stringColValues[i].isEmpty()) allEmpty = false;
        }
        return allEmpty ? null : stringColValues;
    }

    @Override
    public int getColumnCount() {
        return columnCount;
    }

    @Override
    public boolean isAutoIncrement(int column) throws SQLException {
        return remoteProxy.get().isAutoIncrement(column);
    }

    @Override
    public boolean isCaseSensitive(int column) throws SQLException {
        return remoteProxy.get().isCaseSensitive(column);
    }

    @Override
    public boolean isSearchable(int column) throws SQLException {
        return remoteProxy.get().isSearchable(column);
    }

    @Override
    public boolean isCurrency(int column) throws SQLException {
        return remoteProxy.get().isCurrency(column);
    }

    @Override
    public int isNullable(int column) throws SQLException {
        return remoteProxy.get().isNullable(column);
    }

    @Override
    public boolean isSigned(int column) throws SQLException {
        return remoteProxy.get().isSigned(column);
    }

    @Override
    public int getColumnDisplaySize(int column) {
        return getIntAt(displaySizes, column);
    }

    @Override
    public String getColumnLabel(int column) {
        return getStringAt(columnLabels, column);
    }

    @Override
    public String getColumnName(int column) throws SQLException {
        return remoteProxy.get().getColumnName(column);
    }

    @Override
    public String getSchemaName(int column) throws SQLException {
        return remoteProxy.get().getSchemaName(column);
    }

    @Override
    public int getPrecision(int column) {
        return getIntAt(precisions, column);
    }

    @Override
    public int getScale(int column) {
        return getIntAt(scales, column);
    }

    @Override
    public String getTableName(int column) throws SQLException {
        return remoteProxy.get().getTableName(column);
    }

    @Override
    public String getCatalogName(int column) throws SQLException {
        return remoteProxy.get().getCatalogName(column);
    }

    @Override
    public int getColumnType(int column) {
        return getIntAt(columnTypes, column);
    }

    /**
     * column is 1-based. A null array answers 0 for any column number, while a kept array throws
     * ArrayIndexOutOfBoundsException for numbers outside 1..columnCount.
     */
    private int getIntAt(int[] arr, int column) {
        return arr == null ? 0 : arr[column - 1];
    }

    /**
     * A dropped array answers an empty string, so a null label reads back as null when some other
     * column had a label and as empty when none did.
     */
    private String getStringAt(String[] arr, int column) {
        return arr == null ? "" : arr[column - 1];
    }

    @Override
    public String getColumnTypeName(int column) {
        return getStringAt(columnTypeNames, column);
    }

    @Override
    public boolean isReadOnly(int column) throws SQLException {
        return remoteProxy.get().isReadOnly(column);
    }

    @Override
    public boolean isWritable(int column) throws SQLException {
        return remoteProxy.get().isWritable(column);
    }

    @Override
    public boolean isDefinitelyWritable(int column) throws SQLException {
        return remoteProxy.get().isDefinitelyWritable(column);
    }

    @Override
    public String getColumnClassName(int column) throws SQLException {
        return remoteProxy.get().getColumnClassName(column);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        return remoteProxy.get().unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return remoteProxy.get().isWrapperFor(iface);
    }

    /**
     * A negative length is the marker writeIntArray uses for null, so a null array round-trips;
     * otherwise that many values follow.
     */
    private int[] readIntArray(ObjectInputStream in) throws IOException {
        int length = HessianCompression.readNextInt(in);
        if (length < 0) return null;
        int[] arr = new int[length];
        for (int i = 0; i < arr.length; i ++) {
            arr[i] = HessianCompression.readNextInt(in);
        }
        return arr;
    }

    /**
     * Writes -1 for null, otherwise the length followed by each value.
     */
    private void writeIntArray(ObjectOutputStream out, @Nullable int[] arr) throws IOException {
        HessianCompression.writeInt(out, arr == null ? -1 : arr.length);
        if (arr == null) return;
        for (int i : arr) {
            HessianCompression.writeInt(out, i);
        }
    }

    /**
     * defaultReadObject restores columnCount and the string arrays first. The four int arrays must
     * then be read in exactly the order writeObject wrote them, or the values land in the wrong
     * fields.
     */
    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        in.defaultReadObject();
        precisions = readIntArray(in);
        scales = readIntArray(in);
        columnTypes = readIntArray(in);
        displaySizes = readIntArray(in);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        writeIntArray(out, precisions);
        writeIntArray(out, scales);
        writeIntArray(out, columnTypes);
        writeIntArray(out, displaySizes);
    }
}
