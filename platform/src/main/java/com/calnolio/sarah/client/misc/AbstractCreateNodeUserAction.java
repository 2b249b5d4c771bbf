package com.calnolio.sarah.client.misc;

public abstract class AbstractCreateNodeUserAction {
}
