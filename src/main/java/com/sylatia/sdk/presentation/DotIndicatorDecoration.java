/*
 * Draws a row of page dots over a horizontally paged RecyclerView, one disc per adapter item,
 * centered across the parent's width at a fixed distance from its top. On each onDrawOver pass,
 * every dot is first painted in the inactive color. The decoration then asks the
 * LinearLayoutManager for the first visible item, and once that item has settled its dot is
 * overdrawn larger in the active color. Sizes are fixed dp values converted with the system
 * display density.
 */
package com.sylatia.sdk.presentation;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class DotIndicatorDecoration extends RecyclerView.ItemDecoration {
    /**
     * Pixels per dp from the system resources, so 7dp becomes 21px on a density of 3.
     */
    private static final float DP = Resources.getSystem().getDisplayMetrics().density;

    private final float mIndicatorItemLengthActive;
    private final float mIndicatorItemLengthInactive;
    private final float mIndicatorItemPadding;
    private final float mIndicatorTopPadding;
    private final float mItemFullWidth;

    private final Interpolator mInterpolator;

    private final Paint mActivePaint;
    private final Paint mInactivePaint;

    DotIndicatorDecoration(Context context, int primaryColorResource, int secondaryColorResource) {
        mIndicatorTopPadding = 15f * DP;
        mIndicatorItemLengthActive = 3f * DP;
        mIndicatorItemLengthInactive = 2.4f * DP;
        mIndicatorItemPadding = 7f * DP;
        // Center-to-center spacing of neighbouring dots, 2.4dp + 7dp = 9.4dp; both draw methods
        // step by this amount.
        mItemFullWidth = mIndicatorItemLengthInactive + mIndicatorItemPadding;

        mInterpolator = new AccelerateDecelerateInterpolator();

        mActivePaint = new Paint();
        mInactivePaint = new Paint();

        // With STROKE style a circle's ring spans its radius plus and minus half the stroke, so
        // radius 1.5dp with a 3dp stroke fills a disc 6dp across; the inactive paint likewise
        // yields a 4.8dp disc.
        mActivePaint.setStrokeWidth(mIndicatorItemLengthActive);
        mActivePaint.setStyle(Paint.Style.STROKE);
        mActivePaint.setAntiAlias(true);
        mActivePaint.setColor(
                context.getResources().getColor(primaryColorResource));

        mInactivePaint.setStrokeWidth(mIndicatorItemLengthInactive);
        mInactivePaint.setStyle(Paint.Style.STROKE);
        mInactivePaint.setAntiAlias(true);
        mInactivePaint.setColor(
                context.getResources().getColor(secondaryColorResource));
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        if (parent.getAdapter() != null) {
            int itemCount = parent.getAdapter().getItemCount();

            // center horizontally, calculate width and subtract half from center
            float totalLength = mIndicatorItemLengthInactive * itemCount;
            // Gaps lie only between dots, so zero items give zero padding instead of -7dp, and the
            // loop then draws nothing.
            float paddingBetweenItems = Math.max(0, itemCount - 1) * mIndicatorItemPadding;
            float indicatorTotalWidth = totalLength + paddingBetweenItems;
            // Dots are drawn around their centers, so the first center is half a dot in. Worked
            // example for 4 items: 4 * 2.4dp + 3 * 7dp = 30.6dp, so the first dot's center is at
            // (parent width - 30.6dp) / 2 + 1.2dp.
            float indicatorStartX = (parent.getWidth() - indicatorTotalWidth) / 2f + mIndicatorItemLengthInactive / 2f;

            float indicatorPosY = mIndicatorTopPadding;

            drawInactiveIndicators(c, indicatorStartX, indicatorPosY, itemCount);

            // Precondition: the layout manager must be a LinearLayoutManager or subclass; if none
            // is set, the inactive dots are already drawn and the method stops here.
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) parent.getLayoutManager();
            if (linearLayoutManager == null)
                return;

            int activePosition = linearLayoutManager.findFirstVisibleItemPosition();
            if (activePosition == RecyclerView.NO_POSITION)
                return;

            // find offset of active page
            View activeChild = linearLayoutManager.findViewByPosition(activePosition);
            if (activeChild != null) {
                int left = activeChild.getLeft();
                int width = activeChild.getWidth();

                // on swipe the active item will be positioned from [-width, 0]
                // interpolate offset for smooth animation
                float progress = mInterpolator.getInterpolation(left * -1 / (float) width);

                // The active dot is drawn only while progress is exactly 0, so it vanishes during
                // a swipe and returns once the page snaps to rest.
                if (progress == 0 && parent.getAdapter() != null) {
                    drawActiveIndicators(c, indicatorStartX, indicatorPosY, activePosition);
                }
            }
        }
    }

    private void drawInactiveIndicators(Canvas c, float indicatorStartX, float indicatorPosY, int itemCount) {
        float start = indicatorStartX;
        for (int i = 0; i < itemCount; i++) {
            c.drawCircle(start, indicatorPosY, mIndicatorItemLengthInactive / 2f, mInactivePaint);
            start += mItemFullWidth;
        }
    }

    private void drawActiveIndicators(Canvas c, float indicatorStartX, float indicatorPosY,
                                      int highlightPosition) {
        // Example: position 2 sits 2 × 9.4dp = 18.8dp to the right of the first dot's center.
        float highlightX = indicatorStartX + (mItemFullWidth * highlightPosition);
        c.drawCircle(highlightX, indicatorPosY, mIndicatorItemLengthActive / 2f, mActivePaint);
    }
}
