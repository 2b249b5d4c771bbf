package com.calnolio.fi_api.common;

public class NamedRefApi {
}
