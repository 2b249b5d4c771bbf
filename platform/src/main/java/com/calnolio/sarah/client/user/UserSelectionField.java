package com.calnolio.sarah.client.user;

public interface UserSelectionField {
}
