package com.garsario.devatamil.audiosongs;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link RecyclerView.LayoutManager} implementation that, on tablets,
 * calculates the column count so that the item views take up about the
 * same width as with the requested span count on the full screen width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{
	/**
	 * A weak reference, so the layout manager does not keep a detached view alive.
	 */
	protected WeakReference<RecyclerView> recyclerView;
	protected int spanCount;

	public ColumnGridLayoutManager(Context context, int spanCount)
	{
		super(context, spanCount);
		this.recyclerView = new WeakReference<>(null);
	}

	protected final int calculateSpanCount(int spanCount)
	{
		RecyclerView recyclerView = this.recyclerView.get();
		if (recyclerView == null)
		{
			return spanCount;
		}
		// Until the view is sized, the requested count is returned unchanged.
		if (recyclerView.getWidth() == 0)
		{
			// The recycler view is not sized yet (width = 0), so calculate
			// the span count again once it has been laid out.
			ViewTreeObserver.OnGlobalLayoutListener spanCountUpdater =
					new SpanCountUpdater(recyclerView);
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(spanCountUpdater);
		}
		else
		{
			Context context = recyclerView.getContext();
			if (ScreenUtils.isTablet(context))
			{
				int recyclerViewScreenWidth = recyclerView.getWidth();
				int contextScreenWidth = ScreenUtils.getScreenWidth(context);
				// Pick the span count whose column width comes closest to the
				// screen width divided by the requested span count.
				int optimumColumnWidth = contextScreenWidth / spanCount;
				// Example: screen 1200, span 3 gives an optimum of 400. With a recycler width of
				// 1600: 3 columns → 533 (diff 133), 4 → 400 (diff 0), 5 → 320 (diff 80). The diff
				// rose, so 4 is returned.
				int optimalSpanCount = spanCount;
				int minColumnWidthDiff = Integer.MAX_VALUE;
				int prevColumnWidthDiff = Integer.MAX_VALUE;
				// Only counts from spanCount to spanCount + 8 are tried. The loop stops at the
				// first rise in the difference.
				for (int i = 0; i < 9; ++i)
				{
					int testSpanCount = spanCount + i;
					int testColumnWidth = recyclerViewScreenWidth / testSpanCount;
					int testMinColumnWidthDiff = Math.abs(testColumnWidth - optimumColumnWidth);
					if (testMinColumnWidthDiff < minColumnWidthDiff)
					{
						minColumnWidthDiff = testMinColumnWidthDiff;
						optimalSpanCount = testSpanCount;
					}
					else if (testMinColumnWidthDiff > prevColumnWidthDiff)
					{
						return optimalSpanCount;
					}
					prevColumnWidthDiff = testMinColumnWidthDiff;
				}
				return optimalSpanCount;
			}
		}
		return spanCount;
	}

	@Override
	public void onAttachedToWindow(RecyclerView recyclerView)
	{
		super.onAttachedToWindow(recyclerView);
		this.recyclerView = new WeakReference<>(recyclerView);
		// The spanCount field keeps the requested count: the calculated count goes to the grid
		// alone, so repeated attaches start from the request again.
		int calculatedSpanCount = calculateSpanCount(spanCount);
		super.setSpanCount(calculatedSpanCount);
	}

	@Override
	public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler)
	{
		super.onDetachedFromWindow(recyclerView, recycler);
		this.recyclerView = new WeakReference<>(null);
	}

	@Override
	public void setSpanCount(int spanCount)
	{
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}

	/**
	 * {@link SpanCountUpdater} removes itself from the view tree observer once
	 * the recycler view has been laid out and then sets the recalculated span count.
	 */
	protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener
	{
		private RecyclerView recyclerView;

		public SpanCountUpdater(RecyclerView recyclerView)
		{
			this.recyclerView = recyclerView;
		}

		@Override
		public final void onGlobalLayout()
		{
			// The listener removes itself first so it runs once. setSpanCount triggers a new
			// layout pass.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			{
				// Below API 16 only the older method name exists.
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
			else
			{
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			// As on attach, the calculated count goes to the grid alone and spanCount keeps the
			// requested count.
			ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
		}
	}
}
