/*
 * Stand-in for the Baidu map SDK's BaiduMapOptions: the map's start settings, of which the app
 * sets none.
 */
package com.baidu.mapapi.map;

public class BaiduMapOptions {
}
