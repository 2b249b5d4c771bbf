package com.calnolio.fi_api;

public enum FiBasisActorApi {
}
