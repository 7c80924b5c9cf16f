/* Stand-in for the Baidu map SDK: anything laid over the map. */
package com.baidu.mapapi.map;

public class Overlay {
}
