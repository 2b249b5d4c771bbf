package com.calnolio.actor.async.observe;

public class ObservePromise<T> {
}
