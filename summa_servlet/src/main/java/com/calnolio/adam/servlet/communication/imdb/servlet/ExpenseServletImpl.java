/*
 * Creates an expense category of the given type and sets its name. The name is cast to NameData,
 * so a Name of another runtime class fails with ClassCastException after the category has been
 * constructed.
 */
package com.calnolio.adam.servlet.communication.imdb.servlet;

import com.calnolio.adam.database.model.project.ExpenseCategory;
import com.calnolio.adam.shared.communication.servlet.imdb.ExpenseServlet;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;

import ln.base_data.text.Name;
import ln.base_data.text.NameData;

public class ExpenseServletImpl extends AbstractIMDBServlet implements ExpenseServlet {
    
    public void createExpenseCategory(final long type, final Name name) 
            throws ServerAccessException {
        ExpenseCategory expenseCategory = new ExpenseCategory(type);
        expenseCategory.setName((NameData) name);
    }
    
}
