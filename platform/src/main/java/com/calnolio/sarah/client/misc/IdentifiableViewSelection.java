package com.calnolio.sarah.client.misc;

public interface IdentifiableViewSelection {
}
