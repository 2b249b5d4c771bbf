/*
 * Contract for a table-like form whose columns and rows are fetched by index, whose listeners hear
 * about changes, and which fills a button bar handler and a form panel. init prepares the form
 * from a view config. In AbstractForm, init also builds the column width controller that
 * getColumnWidthController returns.
 */
package com.calnolio.summa.client.sections.journal.formbe;

import com.calnolio.summa.client.sections.journal.formbe.editors.FormAdditionalSelectionHandler;
import com.calnolio.summa.client.sections.journal.formbe.gui.FormBEFormPanel;
import com.calnolio.summa.client.sections.journal.formbe.gui.toolbar.FormButtonBarHandler;
import com.calnolio.summa.client.sections.journal.formbe.useractions.DefaultFormBEColumnWidthController;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;

public interface Form {

    FormViewContext getFormContext();

    void init(ClarkAppFrameViewConfig viewConfig);

    void updateFormButtonBarHandler(FormButtonBarHandler formButtonBarHandler);

    void initFormPanel(FormBEFormPanel formPanel);

    void addFormChangeListener(FormChangeListener formChangeListener);

    void removeFormChangeListener(FormChangeListener formChangeListener);

    int getColumnCount();

    int getRowLabelColumnCount();

    /**
     * The argument is a column index, not a count.
     */
    Column getColumn(int column);

    int getRowCount();

    Row getRow(int row);

    FormSelectionController getFormSelectionController();

    FormAdditionalSelectionHandler getAdditionalTreeSelectionHandler();

    DefaultFormBEColumnWidthController getColumnWidthController();

}
