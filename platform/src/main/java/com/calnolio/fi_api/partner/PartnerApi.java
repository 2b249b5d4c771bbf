package com.calnolio.fi_api.partner;

public class PartnerApi {
}
