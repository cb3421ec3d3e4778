/*
 * Small replacement for the charting library's XYMultipleSeriesDataset: the series of one chart,
 * in the order their renderers were added.
 */
package org.achartengine.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset implements Serializable {
	private final List<XYSeries> mSeries = new ArrayList<XYSeries>();

	public synchronized void addSeries(XYSeries series) {
		mSeries.add(series);
	}

	public synchronized void removeSeries(XYSeries series) {
		mSeries.remove(series);
	}

	public synchronized int getSeriesCount() {
		return mSeries.size();
	}

	public synchronized XYSeries getSeriesAt(int index) {
		return mSeries.get(index);
	}

	/**
	 * {minX, maxX, minY, maxY} of all points, held within limits (the same order) when given;
	 * an empty or flat range is widened by one so that it can be scaled.
	 */
	public synchronized double[] getRange(double[] limits) {
		double[] range = { Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE };
		for (XYSeries series : mSeries) {
			synchronized (series) {
				for (int i = 0; i < series.getItemCount(); i++) {
					range[0] = Math.min(range[0], series.getX(i));
					range[1] = Math.max(range[1], series.getX(i));
					range[2] = Math.min(range[2], series.getY(i));
					range[3] = Math.max(range[3], series.getY(i));
				}
			}
		}
		for (int i = 0; i < 4; i += 2) {
			if (limits != null) {
				range[i] = Math.max(range[i], limits[i]);
				range[i + 1] = Math.min(range[i + 1], limits[i + 1]);
			}
			if (range[i] > range[i + 1]) {
				range[i] = 0;
				range[i + 1] = 1;
			} else if (range[i] == range[i + 1]) {
				range[i + 1] += 1;
			}
		}
		return range;
	}
}
