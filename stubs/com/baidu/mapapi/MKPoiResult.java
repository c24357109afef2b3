// Stand-in for the Baidu map SDK's MKPoiResult: named by MKSearchListener, never produced here.
package com.baidu.mapapi;

public class MKPoiResult {
}
