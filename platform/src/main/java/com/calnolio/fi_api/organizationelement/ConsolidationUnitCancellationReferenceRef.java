package com.calnolio.fi_api.organizationelement;

public class ConsolidationUnitCancellationReferenceRef {
}
