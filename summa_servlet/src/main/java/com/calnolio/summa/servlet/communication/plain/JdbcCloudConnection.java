/*
 * Keeps a two-way registry between numeric ids and the JDBC objects opened on one connection. The
 * connection is registered under its own connection ID, and every later object gets the next id
 * counting up from there. createCallDescriptor registers an object and describes it for the
 * client, getObject resolves ids, and the two remove methods drop an entry from both maps
 * together. Changes run synchronized, while lookups by id read only the concurrent map.
 */
package com.calnolio.summa.servlet.communication.plain;

import com.calnolio.summa.shared.communication.servlet.plain.cloud.ProxyCallDescriptor;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.IdentityHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class JdbcCloudConnection {
    private final ConcurrentMap<Long, Object> objectsById = new ConcurrentHashMap();
    /**
     * Looks objects up by reference rather than equals, so two distinct statements that compare
     * equal still get separate ids; this map is used only in the constructor and synchronized
     * methods.
     */
    private final IdentityHashMap<Object, Long> idsByObject = new IdentityHashMap();
    private final Connection connection;
    private final int connectionID;
    private long nextObjectID;

    public JdbcCloudConnection(@NotNull Connection connection, int connectionID) {
        this.connection = connection;
        this.connectionID = connectionID;
        this.objectsById.put((long)connectionID, connection);
        this.idsByObject.put(connection, (long)connectionID);
        // For connection ID 5 the connection holds id 5 and the first registered object gets 6.
        this.nextObjectID = (long)(connectionID + 1);
    }

    public int getConnectionID() {
        return this.connectionID;
    }

    @NotNull
    public Connection getConnection() {
        return this.connection;
    }

    public Object getObject(long objectID) {
        return this.objectsById.get(objectID);
    }

    @Override
    public String toString() {
        return "JDBCCloudConnection with: " + this.objectsById.size() + " objects";
    }

    @NotNull
    synchronized ProxyCallDescriptor createCallDescriptor(@NotNull Object object) throws SQLException {
        long objectID;
        // An object that is already known keeps its id, so describing it again does not create a
        // second entry.
        if (this.idsByObject.containsKey(object)) {
            objectID = this.idsByObject.get(object);
        } else {
            objectID = this.nextObjectID++;
        }

        // The parameter count stays null for anything other than a prepared statement.
        Integer parameterCount = null;
        boolean isPreparedStatement = false;
        if (object instanceof PreparedStatement) {
            isPreparedStatement = true;
            parameterCount = ((PreparedStatement)object).getParameterMetaData().getParameterCount();
            ((PreparedStatement)object).setFetchSize(10000);
        }

        try {
            if (object instanceof ResultSet) {
                ((ResultSet)object).setFetchSize(10000);
            }
        } catch (SQLException e) {
            throw e;
        }

        // The maps are only filled after every JDBC call has succeeded, so an SQLException leaves
        // both maps without the object.
        ProxyCallDescriptor result = new ProxyCallDescriptor(object instanceof ResultSet, isPreparedStatement, objectID, object instanceof DatabaseMetaData, parameterCount);
        this.objectsById.put(objectID, object);
        this.idsByObject.put(object, objectID);
        return result;
    }

    synchronized void removeObject(Object object) {
        // The id is looked up by identity first, so the entry in objectsById can be removed with
        // it; an unknown object changes nothing.
        Long objectID = this.idsByObject.remove(object);
        if (objectID != null) {
            this.objectsById.remove(objectID);
        }

    }

    @Nullable
    synchronized Object removeObjectById(long objectID) {
        // Returns null and changes nothing when the id is not registered.
        Object object = this.objectsById.remove(objectID);
        if (object != null) {
            this.idsByObject.remove(object);
        }

        return object;
    }
}
