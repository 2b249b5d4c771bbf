/*
 * Declares flag operations under @Servlet(666). updateFlags and deleteFlags send a list of flag
 * IDs with a list of views, while readFlagList and updateFlagList exchange the flag list as
 * FlagTreeDataNode entries. Every method can throw ServerAccessException.
 */
package com.calnolio.adam.shared.communication.servlet.imdb;

import com.calnolio.adam.shared.FlagTreeDataNode;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.Delete;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.annotation.Update;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;

import java.util.List;

import org.jetbrains.annotations.NotNull;

@Servlet(666)
public interface FlagServlet extends PackagedResponseServlet {

    /**
     * Both lists must be non-null, and deleteFlags below takes the same pair.
     */
    @Update
    @MethodKey(102)
    void updateFlags(@NotNull List<IdentifiableView> views, @NotNull List<Long> flagIDs) throws ServerAccessException;

    @Delete
    @MethodKey(103)
    void deleteFlags(@NotNull List<IdentifiableView> views, @NotNull List<Long> flagIDs) throws ServerAccessException;

    @Read
    @MethodKey(104)
    @NotNull
    List<FlagTreeDataNode> readFlagList() throws ServerAccessException;

    @Update
    @MethodKey(105)
    @NotNull
    List<FlagTreeDataNode> updateFlagList(@NotNull List<FlagTreeDataNode> flagBranch, boolean forceOverwrite) throws ServerAccessException;
}
