// Stand-in for the zoom library's dynamic zoom control, written from this app's graph screens: the
// control the pinch listener drives; it zooms and pans the same way as BasicZoomControl.
package com.sonyericsson.zoom;

public class DynamicZoomControl extends BasicZoomControl {
}
