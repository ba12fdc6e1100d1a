// A stand-in for com.github.chuross.library.OnExpandListener (expandable-layout), because no registry serves it.
package com.github.chuross.library;

public interface OnExpandListener {

    void onExpanded(ExpandableLayout view);

    void onCollapsed(ExpandableLayout view);
}
