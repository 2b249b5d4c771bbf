package com.calnolio.platform_api;

public class InstalledYouniversalApp {
}
