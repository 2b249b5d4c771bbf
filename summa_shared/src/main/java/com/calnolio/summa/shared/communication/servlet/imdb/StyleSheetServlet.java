package com.calnolio.summa.shared.communication.servlet.imdb;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Servlet interface for style sheets (designer relevant).
 *
 */
@Servlet(656)
public interface StyleSheetServlet extends PackagedResponseServlet {

    /**
     * Reads the style sheet list.
     *
     * @param groupID
     *            The group ID.
     *
     * @return The style sheets.
     *
     * @exception ServerAccessException
     *                Any not expected exception.
     */
    @MethodKey(335)
    @Read
    @NotNull List<IdentifiableView> readStyleSheetList(@NotNull String groupID) throws ServerAccessException;

}
