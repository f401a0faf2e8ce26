/*
 * Runs under Robolectric to check two custom views. The first is an AspectRatioImageView, built
 * from an attribute set holding a fitMode value and a blank drawable of a given intrinsic size,
 * then measured against the sizes it is given. The second is a DetachingRecyclerView, whose
 * adapter is checked while the list sits in a window-attached FrameLayout and again after it is
 * removed. JUnit makes a new instance per test, so each test gets a fresh activity from the field.
 */
package com.evvelin.mobilelegendsringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest
{
    /**
     * setupActivity drives the activity through to resumed, so it has a window that the detach
     * test can attach views to.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    private AspectRatioImageView imageView(String fitMode, int drawableWidth, int drawableHeight)
    {
        // Flag names go in as a string, and "a|b" combines them as in layout XML.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fitMode, fitMode).build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        // The intrinsic size comes only from these setters, so the view sees exactly drawableWidth
        // by drawableHeight.
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(drawableWidth);
        drawable.setIntrinsicHeight(drawableHeight);
        view.setImageDrawable(drawable);
        return view;
    }

    private static int exactly(int size)
    {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    @Test
    public void aspectRatioImageViewMeasuresByItsDrawablesRatio()
    {
        AspectRatioImageView view = imageView("fitWidth", 120, 80);
        // A 120:80 drawable at an exact width of 300 gives a height of 300*80/120 = 200, which is
        // under the 1000 AT_MOST cap.
        view.measure(exactly(300), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void fittingBothWaysKeepsTheDrawableInsideBothLimits()
    {
        // A 2:1 drawable fitted both ways: a width of 300 gives a height of 150, which fits within
        // 200, so the width limit decides.
        AspectRatioImageView view = imageView("fitWidth|fitHeight", 100, 50);
        view.measure(exactly(300), exactly(200));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());

        // With fitHeight alone, a height of 200 gives a width of 400, which is larger than the
        // exact 300 width spec.
        view = imageView("fitHeight", 100, 50);
        view.measure(exactly(300), exactly(200));
        assertEquals(400, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached()
    {
        FrameLayout root = new FrameLayout(activity);
        // Making the root the content view attaches it to the window, so addView and removeView
        // fire the list's attach and detach callbacks.
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>()
        {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type)
            {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) {};
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
            {
            }

            @Override
            public int getItemCount()
            {
                return 3;
            }
        });
        root.addView(list);
        // The adapter is still held while the list is attached and must be null only after
        // removeView.
        assertNotNull(list.getAdapter());
        root.removeView(list);
        assertNull(list.getAdapter());
    }
}
