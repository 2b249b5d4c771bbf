/*
 * Marks form blocks of period forms and defines parameter keys; PeriodFormParameter.getDefault
 * marks the account and profit center keys as always shown.
 */
package com.calnolio.summa.shared.container.businessevent.formbe.periodformbe;

import com.calnolio.summa.shared.container.businessevent.formbe.FormBlockData;

public interface PeriodFormBlockData extends FormBlockData {

    String PARAM_LABEL = "label";
    String PARAM_ACCOUNT = "account";
    String PARAM_PROFITCENTER = "profitCenter";
    String PARAM_TRANSACTIONTYPE = "transactionType";
    String PARAM_LEGALENTITYPARTNER = "legalEntityPartner";
}
