// Stand-in for Play Services location (com.google.android.gms:play-services-location), whose fused provider needs the Play Services app, which the host lacks: the answer of a settings check that passed.
package com.google.android.gms.location;

public class LocationSettingsResponse {
}
