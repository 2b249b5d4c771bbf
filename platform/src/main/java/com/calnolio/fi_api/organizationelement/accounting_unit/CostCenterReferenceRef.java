package com.calnolio.fi_api.organizationelement.accounting_unit;

public class CostCenterReferenceRef {
}
