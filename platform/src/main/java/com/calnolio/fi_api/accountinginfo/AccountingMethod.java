package com.calnolio.fi_api.accountinginfo;

public class AccountingMethod {
}
