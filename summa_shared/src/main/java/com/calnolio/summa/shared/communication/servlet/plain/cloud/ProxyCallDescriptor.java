package com.calnolio.summa.shared.communication.servlet.plain.cloud;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import ln.base_util.HessianCompression;

import org.jetbrains.annotations.Nullable;

/**
 * Describes a proxied call (e.g. a {@link java.sql.ResultSet}, a {@link java.sql.PreparedStatement} or a
 * {@link java.sql.DatabaseMetaData}) so that the receiving side can identify the proxy it belongs to.
 * The remote identifier is transient and is written separately in a compressed form.
 */
public class ProxyCallDescriptor implements Serializable {

	/**
	 * Shared constructor for all proxy call descriptors.
	 * @param isResultSet Determines if the proxy was a result set.
	 * @param isPreparedStatement Determines if the proxy was a {@link java.sql.PreparedStatement}.
	 * @param remoteIdentifier The identifier of the proxy instance. It is written to the object stream separately.
	 * @param isDatabaseMetaData true iff the proxy represents a {@link java.sql.DatabaseMetaData} instance.
	 * @param attachment An optional serializable object that is transmitted along with the descriptor.
	 */
	public ProxyCallDescriptor(boolean isResultSet, boolean isPreparedStatement, long remoteIdentifier,
	                           boolean isDatabaseMetaData, @Nullable Object attachment) {
		// The three flags are stored independently; nothing here prevents more than one of them
		// from being true.
		this.resultSet = isResultSet;
		this.remoteIdentifier = remoteIdentifier;
		this.preparedStatement = isPreparedStatement;
		this.databaseMetaData = isDatabaseMetaData;
		this.attachment = attachment;
	}

	/**
	 * @return The transmitted attachment, may be <code>null</code>.
	 */
	@Nullable
	public Object getAttachment() {
		return attachment;
	}

	/**
	 * @return The remote identifier of the proxy.
	 */
	public long getRemoteIdentifier() {
		return remoteIdentifier;
	}

	/**
	 * @return true iff the proxy represents a {@link java.sql.ResultSet}.
	 */
	public boolean isResultSet() {
		return resultSet;
	}

	/**
	 * @return true iff the proxy represents a {@link java.sql.PreparedStatement}.
	 */
	public boolean isPreparedStatement() {
		return preparedStatement;
	}

	/**
	 * @return true iff the proxy represents a {@link java.sql.DatabaseMetaData} instance.
	 */
	public boolean isDatabaseMetaData() {
		return databaseMetaData;
	}

	/**
	 * The remote identifier is <b>transient</b>, so it is read separately after the default fields.
	 */
	private void readObject(ObjectInputStream inputStream) throws ClassNotFoundException, IOException {
		inputStream.defaultReadObject();

		// Must run after defaultReadObject, mirroring writeObject. The identifier is transient, so
		// without this call it would stay 0 after deserialization.
		this.remoteIdentifier = HessianCompression.readNextLong(inputStream);
	}

	/**
	 * The remote identifier is <b>transient</b>, so it is written separately in a compressed form after the
	 * default fields.
	 */
	private void writeObject(ObjectOutputStream objectOutputStream) throws IOException {
		objectOutputStream.defaultWriteObject();

		// Written after the default fields so that readObject finds it at the same position.
		// Changing the order on only one side misaligns the stream.
		HessianCompression.writeLong(objectOutputStream, this.remoteIdentifier);
	}

	/**
	 * The attachment which is of any object reference.
	 */
	@Nullable
	private Object attachment;

	/**
	 * Identifies the proxy instance; serialized by hand in {@link #writeObject(ObjectOutputStream)}.
	 */
	private transient long remoteIdentifier;

	/**
	 * Indicates whether the proxy represents a {@link java.sql.PreparedStatement}.
	 */
	private boolean preparedStatement;

	/**
	 * Will indicate whether this is {@link java.sql.ResultSet}.
	 */
	private boolean resultSet;

	/**
	 * Indicates whether the proxy represents a {@link java.sql.DatabaseMetaData} instance.
	 */
	private boolean databaseMetaData;
}
