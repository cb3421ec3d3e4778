/*
 * Small replacement for the charting library's XYMultipleSeriesRenderer: background, margins,
 * grid, pan limits and the series renderers, which GraphicalView draws with. Titles, labels,
 * legend, zoom and clicks are not drawn or handled, so their settings are not kept.
 */
package org.achartengine.renderer;

import android.graphics.Paint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesRenderer implements Serializable {
	private final List<XYSeriesRenderer> mRenderers = new ArrayList<XYSeriesRenderer>();
	private int mBackgroundColor;
	private boolean mApplyBackgroundColor;
	private int[] mMargins = { 20, 30, 10, 20 };
	private boolean mShowGrid;
	private int mXLabels = 5;
	private int mYLabels = 5;
	private double[] mPanLimits;

	public synchronized void addSeriesRenderer(XYSeriesRenderer renderer) {
		mRenderers.add(renderer);
	}

	public synchronized void removeSeriesRenderer(XYSeriesRenderer renderer) {
		mRenderers.remove(renderer);
	}

	public synchronized int getSeriesRendererCount() {
		return mRenderers.size();
	}

	public synchronized XYSeriesRenderer getSeriesRendererAt(int index) {
		return mRenderers.get(index);
	}

	public int getBackgroundColor() {
		return mBackgroundColor;
	}

	public void setBackgroundColor(int color) {
		mBackgroundColor = color;
	}

	public boolean isApplyBackgroundColor() {
		return mApplyBackgroundColor;
	}

	public void setApplyBackgroundColor(boolean apply) {
		mApplyBackgroundColor = apply;
	}

	/** {top, left, bottom, right} */
	public int[] getMargins() {
		return mMargins;
	}

	public void setMargins(int[] margins) {
		mMargins = margins;
	}

	public boolean isShowGrid() {
		return mShowGrid;
	}

	public void setShowGrid(boolean showGrid) {
		mShowGrid = showGrid;
	}

	public int getXLabels() {
		return mXLabels;
	}

	public void setXLabels(int xLabels) {
		mXLabels = xLabels;
	}

	public int getYLabels() {
		return mYLabels;
	}

	public void setYLabels(int yLabels) {
		mYLabels = yLabels;
	}

	/** {minX, maxX, minY, maxY}: the chart shows no more than this. */
	public double[] getPanLimits() {
		return mPanLimits;
	}

	public void setPanLimits(double[] panLimits) {
		mPanLimits = panLimits;
	}

	public void setZoomLimits(double[] zoomLimits) {
	}

	public void setMarginsColor(int color) {
	}

	public void setAxisTitleTextSize(float size) {
	}

	public void setChartTitleTextSize(float size) {
	}

	public void setLabelsTextSize(float size) {
	}

	public void setYLabelsAlign(Paint.Align align) {
	}

	public void setShowLegend(boolean showLegend) {
	}

	public void setZoomButtonsVisible(boolean visible) {
	}

	public void setPointSize(float size) {
	}

	public void setClickEnabled(boolean enabled) {
	}

	public void setZoomEnabled(boolean enabled) {
	}

	public void setSelectableBuffer(int buffer) {
	}
}
