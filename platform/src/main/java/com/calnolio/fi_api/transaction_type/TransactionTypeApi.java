package com.calnolio.fi_api.transaction_type;

public class TransactionTypeApi {
}
