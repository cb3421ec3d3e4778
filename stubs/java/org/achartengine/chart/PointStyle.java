/*
 * Small replacement for the charting library's PointStyle: the one style the app names.
 */
package org.achartengine.chart;

public enum PointStyle {
	POINT
}
