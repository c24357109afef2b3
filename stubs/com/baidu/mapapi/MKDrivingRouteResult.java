// Stand-in for the Baidu map SDK's MKDrivingRouteResult: named by MKSearchListener, never produced here.
package com.baidu.mapapi;

public class MKDrivingRouteResult {
}
