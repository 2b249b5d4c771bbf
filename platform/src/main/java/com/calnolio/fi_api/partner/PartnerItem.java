package com.calnolio.fi_api.partner;

public class PartnerItem {
}
