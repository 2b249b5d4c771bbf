/*
 * Declares read-only contact-filter calls under @Servlet(668), each marked @Read, keyed by
 * @MethodKey and able to throw ServerAccessException. Two calls take a ContactFilterData and
 * return matches, either as IDs or as tree nodes. The third takes no arguments.
 */
package com.calnolio.adam.shared.communication.servlet.imdb;

import com.calnolio.adam.shared.ContactFilterData;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;

import java.util.List;

import org.jetbrains.annotations.NotNull;

@Servlet(668)
public interface ContactFilterServlet extends PackagedResponseServlet {

    /**
     * Returns boxed IDs with no nullability annotation, unlike the two reads below.
     */
    @Read @MethodKey(107)
    List<Long> readFilteredContacts(long favoriteID, @NotNull ContactFilterData excelAddressData) throws ServerAccessException;

    @Read @MethodKey(108)
    @NotNull
    List<TreeDataNode> readFilteredIdentifiableViews(@NotNull ContactFilterData newFavoriteRoot) throws ServerAccessException;

    @Read @MethodKey(109)
    @NotNull
    List<IdentifiableView> readContactActions() throws ServerAccessException;
}
