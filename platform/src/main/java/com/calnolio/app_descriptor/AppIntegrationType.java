package com.calnolio.app_descriptor;

public enum AppIntegrationType {
}
