package com.calnolio.fi_api.ledger;

public class CrossProductFilter {
}
