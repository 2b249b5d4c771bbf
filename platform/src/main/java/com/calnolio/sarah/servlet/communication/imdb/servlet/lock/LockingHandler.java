package com.calnolio.sarah.servlet.communication.imdb.servlet.lock;

public class LockingHandler {
}
