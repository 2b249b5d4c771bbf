package com.calnolio.lisa.connections.jdbc;

import java.util.function.Function;
import java.util.function.Supplier;

import com.calnolio.lisa.applicationframe.navigation.NavigationPoint;
import com.calnolio.lisa.jdbc.JDBCDatabaseConfig;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.selectionsearch.DefaultSearchResult;

import org.jetbrains.annotations.Nullable;

/**
 * Gives access to the connection nodes of the model: searching them, navigating to one and
 * reading the database configuration of one.
 */
public interface ConnectionNodesModelAccessService {

	Supplier<DefaultSearchResult> getConnectionNodeSearchSupplier(@Nullable UIContext uiContext);

	@Nullable
	Function<String, NavigationPoint> readConnectionNodeNavigationPointFunction(@Nullable UIContext uiContext);

	Function<Long, JDBCDatabaseConfig> readConnectionNodeJDBCCDatabaseConfigFunction();
}
