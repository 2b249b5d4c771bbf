/*
 * One block of a block form: it exposes its owning form, its backing data, an editable title and
 * an optional action controller, plus hooks to fill the button bar and its panel and to refresh
 * values.
 */
package com.calnolio.summa.client.sections.journal.formbe.blockform;

import com.calnolio.summa.client.sections.journal.formbe.gui.toolbar.FormButtonBarHandler;
import com.calnolio.summa.shared.container.businessevent.formbe.FormBlockData;

public interface FormBlock {

    AbstractBlockForm getForm();

    FormBlockData getData();

    String getTitle();

    boolean setTitle(String title);

    FormBlockActionController getActionController();

    void updateFormButtonBarHandler(FormButtonBarHandler formButtonBarHandler);

    void initFormPanel(FormBlockPanel formPanel);

    void refreshValues();

}
