// Stand-in for the support library's GridLayoutManager (android.support.v7.widget): items in
// spanCount columns.
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager {

    private final int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        // A spanCount below 1 is kept and laid out as one column; the real GridLayoutManager
        // throws for it.
        this.spanCount = spanCount;
    }

    @Override
    int getColumnCount() {
        return spanCount;
    }
}
