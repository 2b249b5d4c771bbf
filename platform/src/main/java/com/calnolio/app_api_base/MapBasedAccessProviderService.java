package com.calnolio.app_api_base;

public abstract class MapBasedAccessProviderService {
}
