package com.calnolio.sarah.server.license;

public class LicenseController {
}
