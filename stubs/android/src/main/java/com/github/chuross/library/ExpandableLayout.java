// A stand-in for com.github.chuross.library.ExpandableLayout (expandable-layout), because no registry serves it.
// Expanded, it takes the full height of its content; collapsed, it is cut to the bottom of the collapse
// target view (if a target id is set and found) or else to the collapse height. It switches at once,
// without the library's animation.
package com.github.chuross.library;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class ExpandableLayout extends FrameLayout {

    private int collapseHeight;
    private int collapseTargetId;
    private boolean expanded;
    private OnExpandListener listener;

    /**
     * attrs only reach FrameLayout. Unlike the library's XML attributes, nothing sets the collapse
     * height, target or expanded state from XML, so the layout starts collapsed at height 0.
     */
    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setCollapseHeight(int collapseHeight) {
        this.collapseHeight = collapseHeight;
        requestLayout();
    }

    public void setCollapseTargetId(int collapseTargetId) {
        this.collapseTargetId = collapseTargetId;
        requestLayout();
    }

    public void setOnExpandListener(OnExpandListener listener) {
        this.listener = listener;
    }

    public void expand() {
        expanded = true;
        requestLayout();
        if (listener != null) {
            listener.onExpanded(this);
        }
    }

    public void collapse() {
        collapse(true);
    }

    // animate is accepted for the library's signature; this stand-in never animates.
    public void collapse(boolean animate) {
        expanded = false;
        requestLayout();
        if (listener != null) {
            listener.onCollapsed(this);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (!expanded) {
            setMeasuredDimension(getMeasuredWidth(), getCollapsedHeight());
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The target's bottom is known only once the children are laid out, so measure again when it moved.
        if (!expanded && getMeasuredHeight() != getCollapsedHeight()) {
            post(this::requestLayout);
        }
    }

    private int getCollapsedHeight() {
        View target = collapseTargetId != 0 ? findViewById(collapseTargetId) : null;
        if (target == null) {
            return collapseHeight;
        }
        Rect rect = new Rect(0, 0, target.getWidth(), target.getHeight());
        offsetDescendantRectToMyCoords(target, rect);
        return rect.bottom;
    }
}
