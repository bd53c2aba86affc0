/*
 * Checks the span count of ColumnGridLayoutManager on tablet and phone screens set by Robolectric
 * qualifiers, in a RecyclerView laid out 2560px wide. The manager is set either after layout or
 * before it, and the count is checked again after the view is detached and attached once more.
 */
package com.garsario.devatamil.audiosongs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * On a 1280px wide tablet, 3 requested columns are 426px wide; a 2560px wide view fits 6 of
 * about that width.
 */
@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest
{
	private final Activity activity = Robolectric.setupActivity(Activity.class);

	private RecyclerView show(ColumnGridLayoutManager managerBeforeLayout)
	{
		RecyclerView recyclerView = new RecyclerView(activity);
		if (managerBeforeLayout != null)
		{
			recyclerView.setLayoutManager(managerBeforeLayout);
		}
		FrameLayout frame = new FrameLayout(activity);
		// The fixed 2560px width is wider than the 1280px screen, so on a tablet the count follows
		// the view's width, not the screen's.
		frame.addView(recyclerView, new FrameLayout.LayoutParams(2560, 100));
		activity.setContentView(frame);
		shadowOf(Looper.getMainLooper()).idle();
		return recyclerView;
	}

	/**
	 * Takes the view out of the window and puts it back, as when a parent recycles it.
	 */
	private void reattach(RecyclerView recyclerView)
	{
		FrameLayout frame = (FrameLayout)recyclerView.getParent();
		frame.removeView(recyclerView);
		frame.addView(recyclerView);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	@Config(qualifiers = "sw800dp-w1280dp-h800dp-xlarge")
	public void tabletFitsColumnsToTheViewWidth()
	{
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
		RecyclerView recyclerView = show(null);
		recyclerView.setLayoutManager(manager);
		// 2560 / 426 gives 6 whole columns.
		assertEquals(6, manager.getSpanCount());
		// The count must stay the same after a detach and reattach.
		reattach(recyclerView);
		assertEquals(6, manager.getSpanCount());
	}

	@Test
	@Config(qualifiers = "sw800dp-w1280dp-h800dp-xlarge")
	public void viewNotYetSizedGetsItsCountAfterLayout()
	{
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
		RecyclerView recyclerView = show(manager);
		assertEquals(6, manager.getSpanCount());
		reattach(recyclerView);
		assertEquals(6, manager.getSpanCount());
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void phoneKeepsTheRequestedCount()
	{
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
		show(null).setLayoutManager(manager);
		// A 360dp smallest width is under 600dp, so the requested 3 columns are kept even in a
		// 2560px view.
		assertEquals(3, manager.getSpanCount());
	}
}
