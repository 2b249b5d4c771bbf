package com.calnolio.fi_api.category.implementation;

public class AccountProperties {
}
