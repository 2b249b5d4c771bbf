package com.calnolio.fi_api.accounting_unit;

public class CostCenterGroup {
}
