package com.calnolio.sarah.client.autoexecute;

public class AutoTaskRunnable {
}
