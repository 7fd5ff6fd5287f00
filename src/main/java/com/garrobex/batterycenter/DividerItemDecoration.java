/*
 * getItemOffsets reserves the space under each row and onDraw paints into that space. Both ask
 * hasDivider, so a row that reserves no space also gets no drawing.
 */
package com.garrobex.batterycenter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the given drawable as a divider under each row, except under rows tagged with
 * R.id.key_list_item_no_divider set to true.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable mDivider;

    public DividerItemDecoration(Context context, int drawableId) {
        // The drawable's intrinsic height sets both the reserved gap and the drawn height, so they
        // always match.
        mDivider = ContextCompat.getDrawable(context, drawableId);
    }

    private static boolean hasDivider(View view) {
        // A missing tag (null) or any value other than Boolean.TRUE keeps the divider; only an
        // explicit true removes it.
        return !Boolean.TRUE.equals(view.getTag(R.id.key_list_item_no_divider));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
            RecyclerView.State state) {
        // Only the bottom is offset, e.g. a 2 px divider adds 2 px below the row and nothing on
        // the other sides.
        outRect.set(0, 0, 0, hasDivider(view) ? mDivider.getIntrinsicHeight() : 0);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // The divider spans the recycler's width inside its left and right padding.
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            final View child = parent.getChildAt(i);
            if (hasDivider(child)) {
                // The divider starts at the child's bottom edge, which is where the offset from
                // getItemOffsets begins.
                final int top = child.getBottom();
                mDivider.setBounds(left, top, right, top + mDivider.getIntrinsicHeight());
                mDivider.draw(canvas);
            }
        }
    }
}
