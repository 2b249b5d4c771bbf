package com.calnolio.sarah.database.model.listener;

public interface SarahCustomKillingVetoerMessage {
}
