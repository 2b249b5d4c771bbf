/*
 * Offers one stateless call that passes a simple category and its list of valid values to the
 * current SummaRoot's simple category model to update, and returns nothing.
 */
package com.calnolio.adam.servlet.communication.imdb.servlet;

import com.calnolio.adam.shared.communication.servlet.imdb.SimpleCategoryServlet;
import com.calnolio.adam.shared.develop.SimpleCategories;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.summa.database.model.SummaRoot;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class SimpleCategoryServletImpl extends AbstractIMDBServlet implements SimpleCategoryServlet {

	public void updateCategory(@NotNull SimpleCategories simpleCategory, @NotNull List<IdentifiableView> validSimpleCategoryValues) {
		SummaRoot.current().getSimpleCategoryModel().update(simpleCategory, validSimpleCategoryValues);
	}
}
