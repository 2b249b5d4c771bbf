package com.calnolio.actor.async;

public class PendingPromise<T> {
}
