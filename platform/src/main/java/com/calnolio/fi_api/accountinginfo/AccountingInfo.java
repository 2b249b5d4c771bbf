package com.calnolio.fi_api.accountinginfo;

public enum AccountingInfo {
}
