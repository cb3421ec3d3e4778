/*
 * Small replacement for the charting library's GraphicalView: draws each series of the dataset
 * as a line in its renderer's colour, filled below when asked, over the series' own range held
 * within the renderer's pan limits, with an optional grid. Legend, labels, zoom buttons and
 * clicks are not drawn or handled.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class GraphicalView extends View {
	private final XYMultipleSeriesDataset mDataset;
	private final XYMultipleSeriesRenderer mRenderer;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Built straight from a dataset and a renderer, unlike the library's GraphicalView, which
	 * takes a chart object.
	 */
	public GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		super(context);
		mDataset = dataset;
		mRenderer = renderer;
	}

	/** May be called from any thread. */
	public void repaint() {
		postInvalidate();
	}

	public Bitmap toBitmap() {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
		draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * Unlike the library, no axes are drawn, only the optional grid and the series lines.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if (mRenderer.isApplyBackgroundColor()) {
			canvas.drawColor(mRenderer.getBackgroundColor());
		}
		int[] margins = mRenderer.getMargins();
		float left = margins[1], top = margins[0];
		float right = getWidth() - margins[3], bottom = getHeight() - margins[2];
		if (right <= left || bottom <= top) {
			return;
		}
		// The shown range comes from the data, held within the pan limits; the library takes it
		// from the renderer's axis minimum and maximum settings and uses pan limits only to bound
		// panning.
		double[] range = mDataset.getRange(mRenderer.getPanLimits());
		float xScale = (float) ((right - left) / (range[1] - range[0]));
		float yScale = (float) ((bottom - top) / (range[3] - range[2]));

		mPaint.setStyle(Paint.Style.STROKE);
		if (mRenderer.isShowGrid()) {
			mPaint.setColor(0x60808080);
			mPaint.setStrokeWidth(1);
			for (int i = 0; i <= mRenderer.getXLabels(); i++) {
				float x = left + (right - left) * i / Math.max(mRenderer.getXLabels(), 1);
				canvas.drawLine(x, top, x, bottom, mPaint);
			}
			for (int i = 0; i <= mRenderer.getYLabels(); i++) {
				float y = top + (bottom - top) * i / Math.max(mRenderer.getYLabels(), 1);
				canvas.drawLine(left, y, right, y, mPaint);
			}
		}

		canvas.save();
		canvas.clipRect(left, top, right, bottom);
		for (int s = 0; s < mDataset.getSeriesCount() && s < mRenderer.getSeriesRendererCount(); s++) {
			XYSeries series = mDataset.getSeriesAt(s);
			XYSeriesRenderer renderer = mRenderer.getSeriesRendererAt(s);
			Path line = new Path();
			float firstX = 0, lastX = 0;
			synchronized (series) {
				for (int i = 0; i < series.getItemCount(); i++) {
					lastX = left + (float) (series.getX(i) - range[0]) * xScale;
					float y = bottom - (float) (series.getY(i) - range[2]) * yScale;
					if (i == 0) {
						firstX = lastX;
						line.moveTo(lastX, y);
					} else {
						line.lineTo(lastX, y);
					}
				}
				if (series.getItemCount() == 0) {
					continue;
				}
			}
			if (renderer.isFillBelowLine()) {
				Path fill = new Path(line);
				fill.lineTo(lastX, bottom);
				fill.lineTo(firstX, bottom);
				fill.close();
				mPaint.setStyle(Paint.Style.FILL);
				mPaint.setColor(renderer.getFillBelowLineColor());
				mPaint.setAlpha(0x60);
				canvas.drawPath(fill, mPaint);
			}
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setColor(renderer.getColor());
			mPaint.setStrokeWidth(renderer.getLineWidth());
			canvas.drawPath(line, mPaint);
		}
		canvas.restore();
	}
}
