/*
 * Declares calls for statistic models built on financial position models, under @Servlet(1099).
 * There are three calls: a full update of an existing model by OID, a sort of a parent's children,
 * and the creation of a model under a parent OID from a FinancialPositionModelConfigContainer.
 */
package com.calnolio.summa.shared.communication.servlet.imdb;

import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.Create;
import com.calnolio.sarah.shared.communication.framework.annotation.ExecuteWriting;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.annotation.Update;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.FolderServlet;
import com.calnolio.summa.shared.container.FinancialPositionModelConfigContainer;
import com.calnolio.summa.shared.container.StatisticModelAssignmentSet;
import com.calnolio.summa.shared.treedatanodes.FinancialPositionModelTreeDataNode;

import java.util.List;
import java.util.Map;

import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("UnusedDeclaration")
@Servlet(1099)
public interface FinancialPositionModelServlet extends PackagedResponseServlet {
    /**
     * The update passes the model's whole state at once: name data, lock and selection flags,
     * description document, symbol, free attribute map, comment, tree data nodes, model config and
     * assignment set. None of these arguments carries a nullability mark.
     */
    @MethodKey(1100)
    @Update
    void updateStatisticModel(long oid, NameData name, boolean locked, MediaDocument description, Symbol symbol,
            Map<String, Object> attributes, String comment, boolean selected, List<FinancialPositionModelTreeDataNode> tdn,
            FinancialPositionModelConfigContainer financialPositionModel,
            StatisticModelAssignmentSet statisticModelAssignmentSetContainer) throws ServerAccessException;

    /**
     * The sort type comes from FolderServlet.AlphabeticallySortType. Both OID lists must be
     * non-null, but nothing here requires them to hold the same OIDs or to have the same length.
     */
    @MethodKey(1606)
    @ExecuteWriting
    void executeWritingSortChildren(@NotNull FolderServlet.AlphabeticallySortType sortType, @NotNull List<Long> sortedChildrenOids,
            @NotNull List<Long> childrenOids, long parentOid) throws ServerAccessException;

    @MethodKey(1704)
    @Create
    void createStatisticModel(@NotNull FinancialPositionModelConfigContainer config, Name name, boolean locked, @NotNull Symbol symbol,
            String description, long parentOid) throws ServerAccessException;
}
