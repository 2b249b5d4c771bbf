package com.calnolio.actor.async;

public class AbortablePromise<T> {
}
