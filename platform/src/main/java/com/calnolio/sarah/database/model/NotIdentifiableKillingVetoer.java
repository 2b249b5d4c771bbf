package com.calnolio.sarah.database.model;

public interface NotIdentifiableKillingVetoer {
}
