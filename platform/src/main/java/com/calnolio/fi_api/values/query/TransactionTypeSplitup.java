package com.calnolio.fi_api.values.query;

public class TransactionTypeSplitup {
}
