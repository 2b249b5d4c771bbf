package com.calnolio.fi_api.accountinginfo;

public class AccountingInfoChange {
}
