/*
 * Remote contract that creates nodes of a group and consolidation hierarchy beneath an existing
 * parent. The nodes include folders, groups, consolidation dimensions, areas, units, subtotals,
 * unit groups and dimension elements. Every method is marked @Create, returns nothing and has the
 * same parameter list, so the method chosen decides the node kind, not the arguments. The method
 * keys run consecutively from 490 to 500 beneath servlet key 489.
 */
package com.calnolio.summa.shared.communication.servlet.imdb;

import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.Create;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

@Servlet(489)
public interface GroupServlet extends PackagedResponseServlet {

    @Create
    @MethodKey(490)
    void createGroupFolder(long parentOid, @NotNull Map<String, Object> values, boolean copyFromOthers) throws ServerAccessException;

    @Create
    @MethodKey(491)
    void createConsolidationDimensionFolder(long parentOid, @NotNull Map<String, Object> values, boolean copyFromOthers) throws ServerAccessException;

    @Create
    @MethodKey(492)
    void createGroup(long parentOid, @NotNull Map<String, Object> values, boolean copyFromOthers) throws ServerAccessException;

    @Create
    @MethodKey(493)
    void createConsolidationDimension(long parentOid, @NotNull Map<String, Object> values, boolean copyFromOthers) throws ServerAccessException;

    @Create
    @MethodKey(494)
    void createConsolidationArea(long parentOid, @NotNull Map<String, Object> values, boolean copyFromOthers) throws ServerAccessException;

    @Create
    @MethodKey(495)
    void createConsolidationUnit(long parentOid, @NotNull Map<String, Object> values, boolean copyFromOthers) throws ServerAccessException;

    @Create
    @MethodKey(496)
    void createConsolidationUnitSubTotal(long parentOid, @NotNull Map<String, Object> values, boolean copyFromOthers) throws ServerAccessException;

    @Create
    @MethodKey(497)
    void createConsolidationUnitGroup(long parentOid, @NotNull Map<String, Object> values, boolean copyFromOthers) throws ServerAccessException;

    /**
     * Same parameters as every other creator in this interface. Only the kind of node created
     * differs.
     */
    @Create
    @MethodKey(498)
    void createConsolidationDimensionElementFolder(long parentOid, @NotNull Map<String, Object> values, boolean copyFromOthers) throws ServerAccessException;

    @Create
    @MethodKey(499)
    void createConsolidationDimensionElement(long parentOid, @NotNull Map<String, Object> values, boolean copyFromOthers) throws ServerAccessException;

    /**
     * Last creator in the key range. Any new creator here follows the same signature shape.
     */
    @Create
    @MethodKey(500)
    void createConsolidationAreaFolder(long parentOid, @NotNull Map<String, Object> values, boolean copyFromOthers) throws ServerAccessException;
}
