// Stand-in for the Baidu map SDK's MKAddrInfo: a reverse-geocoding answer.
package com.baidu.mapapi;

public class MKAddrInfo {
	public GeoPoint geoPt;
	public MKGeocoderAddressComponent addressComponents;
}
