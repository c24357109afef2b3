// Stand-in for the Baidu map SDK's MKTransitRouteResult: named by MKSearchListener, never produced here.
package com.baidu.mapapi;

public class MKTransitRouteResult {
}
