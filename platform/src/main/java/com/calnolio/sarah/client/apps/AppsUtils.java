package com.calnolio.sarah.client.apps;

public class AppsUtils {
}
