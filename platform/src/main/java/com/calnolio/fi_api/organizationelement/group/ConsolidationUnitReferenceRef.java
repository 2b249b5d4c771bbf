package com.calnolio.fi_api.organizationelement.group;

public class ConsolidationUnitReferenceRef {
}
