// Stand-in for the Baidu map SDK's MKBusLineResult: named by MKSearchListener, never produced here.
package com.baidu.mapapi;

public class MKBusLineResult {
}
