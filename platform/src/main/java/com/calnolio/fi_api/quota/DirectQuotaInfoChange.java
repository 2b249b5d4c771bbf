package com.calnolio.fi_api.quota;

public class DirectQuotaInfoChange {
}
