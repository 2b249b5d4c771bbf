/*
 * Remote interface for running JDBC work on the server through numeric handles.
 * executeCreateConnection returns an int connection id that later calls take, and
 * executeCloseConnection ends that connection. Result sets and other closeable objects are named
 * by long ids, which callers pass along with the connection id and release with
 * executeCloseAutoClosable. Rows are pulled a bounded number at a time with executeFetchData, and
 * column metadata arrives as a JDBCCloudResultSetMetaData.
 */
package com.calnolio.summa.shared.communication.servlet.plain.cloud;

import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.Execute;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * This servlet can be used for SQL queries conveniently, including iterating over result sets
 * without loading all results at once into memory
 */
@Servlet(2875)
public interface JDBCCloudBridgeServlet extends PackagedResponseServlet {

	int DEFAULT_FETCH_SIZE = 10_000;

	@Execute
	@MethodKey(2877)
	int executeCreateConnection(String url, @NotNull Map<Object, Object> jdbcConnectionProperties) throws ServerAccessException;

	@Execute
	@MethodKey(2882)
	void executeCloseConnection(int connectionId) throws ServerAccessException;

	@Execute
	@MethodKey(2988)
	void executeCloseAutoClosable(int connectionId, long autoClosableId) throws ServerAccessException;

	@Execute
	@MethodKey(2922)
	JDBCCloudResultSetMetaData executeReadMetaData(int connectionId, long resultSetId)
			throws ServerAccessException;

	@Execute
	@MethodKey(2921)
	ArrayList<Object[]> executeFetchData(int connectionId, long resultSetId, int maxRows)
			throws ServerAccessException;

	/**
	 * The handles come last here, with autoClosableId before connectionId, whereas the close,
	 * metadata and fetch calls put connectionId first; swapping the two still compiles.
	 */
	@Execute
	@MethodKey(2898)
	Object executeRemoteMethod(String method, @NotNull Object[] args, @NotNull Class<?>[] types, long autoClosableId, int connectionId)
			throws ServerAccessException;

	/**
	 * In this call and the next three, the long handle comes first and the int handle second.
	 */
	@Execute
	@MethodKey(2986)
	void executeTransferBatches(long autoclosableId, int connectionId, @NotNull List<Object[]> arrayList)
			throws ServerAccessException;

	@Execute
	@MethodKey(3003)
	int[] executeBatchesAndTransfer(long autoClosable, int i, @NotNull List<Object[]> arrayList)
			throws ServerAccessException;

	@Execute
	@MethodKey(2987)
	int executeUpdate(long autoClosable, int connectionId, @NotNull Object[] parameters)
			throws ServerAccessException;

	@Execute
	@MethodKey(2993)
	void executeTransferCurrentBatch(long autoClosable, int connectionId, @NotNull Object[] arrayList)
			throws ServerAccessException;

	@Execute
	@NotNull @MethodKey(5643)
	ProxyCallDescriptor executeQuery(int connectionId, @NotNull String query)
			throws ServerAccessException;


}
