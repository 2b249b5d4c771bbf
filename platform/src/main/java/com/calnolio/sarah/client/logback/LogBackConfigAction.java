package com.calnolio.sarah.client.logback;

public class LogBackConfigAction {
}
