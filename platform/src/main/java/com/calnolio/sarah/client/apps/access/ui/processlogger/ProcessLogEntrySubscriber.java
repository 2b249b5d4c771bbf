package com.calnolio.sarah.client.apps.access.ui.processlogger;

public class ProcessLogEntrySubscriber {
}
