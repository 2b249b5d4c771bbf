/*
 * Declares one update call under servlet key 663 that takes a category with its list of attribute
 * views and returns nothing.
 */
package com.calnolio.adam.shared.communication.servlet.imdb;

import com.calnolio.adam.shared.develop.SimpleCategories;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.annotation.Update;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;

import java.util.List;

import org.jetbrains.annotations.NotNull;

@Servlet(663)
public interface SimpleCategoryServlet extends PackagedResponseServlet {

    @Update
    @MethodKey(95)
    void updateCategory(@NotNull SimpleCategories category, @NotNull List<IdentifiableView> attributes) throws ServerAccessException;
}
