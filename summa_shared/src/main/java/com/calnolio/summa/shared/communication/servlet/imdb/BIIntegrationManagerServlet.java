/*
 * Declares the remote contract for BI integration objects: creating financial dimension subsets,
 * virtual databases and financial view cubes under a parent, and reading dimension subset
 * containers either by dimension type or by cube. The create calls return nothing, while both
 * reads return non-null lists.
 */
package com.calnolio.summa.shared.communication.servlet.imdb;

import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.Create;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;
import com.calnolio.summa.shared.biintegration.CubeType;
import com.calnolio.summa.shared.biintegration.DimensionType;
import com.calnolio.summa.shared.biintegration.FinancialDimensionSubsetContainer;

import java.util.List;

import ln.base_data.text.Name;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Servlet( 464 )
public interface BIIntegrationManagerServlet extends PackagedResponseServlet {

	/**
	 * Name and dimension type are both required here, whereas the matching read accepts a null
	 * dimension type.
	 */
	@Create
	@MethodKey( value = 465 )
	void createFinancialDimensionSubset( long parentOID, @NotNull Name name, @NotNull DimensionType dimensionType )
																																																											throws ServerAccessException;

	@Create
	@MethodKey( value = 467 )
	void createVirtualDatabase( long parentOID, @NotNull Name name ) throws ServerAccessException;

	@Create
	@MethodKey( value = 469 )
	void createFinancialViewCube( long parentOID, @NotNull Name name, @NotNull CubeType cubeType )
																																																throws ServerAccessException;

	/**
	 * The dimension type may be null; the result list is still non-null.
	 */
	@Read
	@MethodKey( value = 471 )
	@NotNull
	List<FinancialDimensionSubsetContainer> readFinancialDimensionSubsetContainers(
																																																																	@Nullable DimensionType dimensionType )
																																																																													throws ServerAccessException;

	/**
	 * Selects subsets by the OID of a cube instead of by dimension type.
	 */
	@Read
	@MethodKey( value = 472 )
	@NotNull
	List<FinancialDimensionSubsetContainer> readFinancialDimensionSubsetContainersForCube(
																																																																	long cubeOID )
																																																																									throws ServerAccessException;
}
