package com.calnolio.fi_api.currency;

public class ExchangeRate {
}
