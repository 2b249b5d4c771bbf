package com.calnolio.sarah.shared.license.log;

public class LicenseLogEntry {
}
