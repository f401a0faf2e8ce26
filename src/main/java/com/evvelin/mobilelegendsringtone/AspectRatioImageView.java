/*
 * Sizes an ImageView so its drawable keeps its own aspect ratio, fitting the available width,
 * height or both, as set by the fitMode attribute. The constructor reads all layout attributes
 * once into final fields, and onMeasure uses them on every pass. An optional ancestor, found by
 * id, can lower the available space to a fraction of that ancestor's size. When no drawable size
 * is usable, measuring falls back to the normal ImageView behaviour.
 */
package com.evvelin.mobilelegendsringtone;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
    private final boolean fitWidth;
    private final boolean fitHeight;
    /**
     * Fractions of the target ancestor's width and height used as a cap; both default to 1.0, and
     * when both are 1.0 the ancestor is not looked up at all.
     */
    private final double widthRatio;
    private final double heightRatio;
    private final int targetViewId;

    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        // Delegates with defStyle 0, so only the XML attributes and the theme supply values.
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // fitMode is a bit set: bit 1 fits width, bit 2 fits height. With both set, the image
        // fits inside both limits.
        this.fitWidth = (styledAttrs.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 1) == 1;
        this.fitHeight = (styledAttrs.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 2) == 2;
        // View.NO_ID means no ancestor cap. onMeasure checks for this exact value.
        this.targetViewId = styledAttrs.getResourceId(R.styleable.AspectRatioImageView_targetView, View.NO_ID);
        this.widthRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // The TypedArray is returned to its pool here, so it must not be read after this call.
        styledAttrs.recycle();
    } // AspectRatioImageView()


    @Override
    protected void onMeasure(int origWidthMeasureSpec, int origHeightMeasureSpec)
    {
        int origWidthMode = MeasureSpec.getMode(origWidthMeasureSpec);
        int origHeightMode = MeasureSpec.getMode(origHeightMeasureSpec);
        int origWidthSize = MeasureSpec.getSize(origWidthMeasureSpec);
        int origHeightSize = MeasureSpec.getSize(origHeightMeasureSpec);

        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();

        // Content space is the spec size less padding, e.g. a 500 px spec with 20 px padding on
        // each side leaves 460.
        double maxWidth = origWidthSize - paddingWidth;
        double maxHeight = origHeightSize - paddingHeight;
        double limitWidth = maxWidth;
        double limitHeight = maxHeight;
        if (this.targetViewId != View.NO_ID
            && (this.widthRatio != 1.0 || this.heightRatio != 1.0))
        {
            // Walks up the ancestors and stops at the first one whose id matches; if none matches,
            // the limits stay at the spec sizes.
            View parentView = (View)getParent();
            while (parentView != null)
            {
                if (parentView.getId() == this.targetViewId)
                {
                    ViewGroup.LayoutParams params = parentView.getLayoutParams();
                    if (params != null)
                    {
                        // The ancestor's fixed layout size is used when positive, otherwise its
                        // measured size, which may come from an earlier pass; e.g. a 1000 px wide
                        // target with widthRatio 0.5 and 40 px padding gives 460.
                        double baseWidth = (params.width > 0 ? (double)params.width : (double)parentView.getMeasuredWidth()) * this.widthRatio - paddingWidth;
                        double baseHeight = (params.height > 0 ? (double)params.height : (double)parentView.getMeasuredHeight()) * this.heightRatio - paddingHeight;
                        // The cap only ever lowers a limit, and a zero or negative base is
                        // ignored.
                        if (baseWidth > 0 && limitWidth > baseWidth) limitWidth = baseWidth;
                        if (baseHeight > 0 && limitHeight > baseHeight) limitHeight = baseHeight;
                    } // if ()
                    break;
                } // if ()
                parentView = (View)parentView.getParent();
            } // while ()
        } // if ()

        Drawable ourDrawable = getDrawable();
        if (ourDrawable != null)
        {
            if (this.fitWidth && this.fitHeight)
            {
                // Scales by the smaller of the two ratios so the image fits both limits: a 200x100
                // drawable in 460x300 gives scales 2.3 and 3.0, so 2.3 and a size of 460x230 plus
                // padding, both forced EXACTLY.
                double dwidth = ourDrawable.getIntrinsicWidth();
                double dheight = ourDrawable.getIntrinsicHeight();
                if (dwidth > 0 && dheight > 0)
                {
                    double scale = Math.min(Math.abs(limitWidth / dwidth), Math.abs(limitHeight / dheight));
                    int newWidth = (int)(dwidth * scale + 0.5) + paddingWidth;
                    int newHeight = (int)(dheight * scale + 0.5) + paddingHeight;
                    int widthMeasureSpec = MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY);
                    int heightMeasureSpec = MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                } // if ()
            }
            else if (this.fitWidth)
            {
                // Width follows the incoming spec, and height is derived from it: with limitWidth
                // 460 and a 200x100 drawable, 460 * 100 / 200 = 230 plus vertical padding.
                double dwidth = ourDrawable.getIntrinsicWidth();
                if (dwidth > 0)
                {
                    double dheight = ourDrawable.getIntrinsicHeight();
                    int newHeight = (int)(0.5 + limitWidth * dheight / dwidth) + paddingHeight;
                    int heightMeasureSpec = MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY);
                    super.onMeasure(origWidthMeasureSpec, heightMeasureSpec);
                    return;
                } // if ()
            }
            else if (this.fitHeight)
            {
                // Mirror of the width case: width is derived from limitHeight and the drawable's
                // ratio, and the height spec is passed through unchanged.
                double dheight = ourDrawable.getIntrinsicHeight();
                if (dheight > 0)
                {
                    double dwidth = ourDrawable.getIntrinsicWidth();
                    int newWidth = (int)(0.5 + limitHeight * dwidth / dheight) + paddingWidth;
                    int widthMeasureSpec = MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, origHeightMeasureSpec);
                    return;
                } // if ()
            } // if ()
        } // if ()

        // Reached with no drawable, no fit mode, or an intrinsic size of zero or less, as
        // drawables without a natural size report.
        super.onMeasure(origWidthMeasureSpec, origHeightMeasureSpec);
    } // onMeasure()
}
