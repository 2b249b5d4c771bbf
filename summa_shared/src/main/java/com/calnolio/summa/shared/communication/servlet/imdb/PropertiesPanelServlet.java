package com.calnolio.summa.shared.communication.servlet.imdb;

import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;
import com.calnolio.summa.shared.container.ValuePercentageConfigurationContainer;
import com.calnolio.summa.shared.container.calculatedposition.CalculationDelegateContainer;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Servlet for {@link com.calnolio.summa.client.application.forms.properties.panel.PropertiesPanel}.
 * @see com.calnolio.summa.client.application.forms.properties.panel.PropertiesPanel.
 */
@Servlet(416)
public interface PropertiesPanelServlet extends PackagedResponseServlet {

	/**
	 * Reads a map of the data managed in the properties panel using the {@link PositionContainer}
	 * which is read first from the specified position oid.
	 * @param positionOid The position oid which serves as a basis when reading the {@link PositionContainer}.
	 * @return The map of account properties.
	 * @see Symbol
	 * @see PositionContainer
	 * @throws ServerAccessException
	 */
	@NotNull
	@Read
	@MethodKey(417)
	Map<String, Object> readPanelData(long positionOid) throws ServerAccessException;

	/**
	 * @param parentOid OID of the parent.
	 * @return The map of account properties with a given default name.
	 * @see Symbol
	 * @see PositionContainer
	 * @throws ServerAccessException
	 */
	@NotNull
	@Read
	@MethodKey(420)
	Map<String, Object> readNewPositionData(long parentOid) throws ServerAccessException;

	/**
	 * @param positionOid The position oid whose value percentage config container should be read if a position is given.
	 * @return The value percentage config container for the given position oid. If the given position is no referenced
	 * position, null is returned.
	 * @throws ServerAccessException
	 */
	@Read
	@MethodKey(421)
	ValuePercentageConfigurationContainer readValuePercentageConfigurationContainerOrNull(long positionOid) throws ServerAccessException;

	/**
	 * Reads the CalculationDelegateContainer for the given position Oid
	 * @param positionOid of position to read calculation delegate container for
	 * @return calculation delegate container
	 * @throws ServerAccessException
	 */
	@NotNull
	@Read
	@MethodKey(6483)
	CalculationDelegateContainer readCalculationDelegateContainer(long positionOid) throws ServerAccessException;
}
