package com.calnolio.sarah.client.communication.file;

public class FileLockingSupport {
}
