// Stand-in for the Baidu map SDK's MKWalkingRouteResult: named by MKSearchListener, never produced here.
package com.baidu.mapapi;

public class MKWalkingRouteResult {
}
