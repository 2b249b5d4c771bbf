package com.calnolio.platform_api.processlogger;

public class ProcessLogItem {
}
