package com.calnolio.fi_app_integration;

public interface PreferencesStore {
}
