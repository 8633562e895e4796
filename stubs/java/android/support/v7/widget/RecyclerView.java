// Stand-in for the support library's RecyclerView (android.support.v7.widget): one view per adapter
// item, laid out in the layout manager's columns (rows as tall as their tallest item), bound by the
// adapter and rebound on notifyDataSetChanged. No scrolling, no animation.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ViewGroup {

    private Adapter adapter;
    private LayoutManager layoutManager;
    private ItemAnimator itemAnimator;
    private final List<ViewHolder> holders = new ArrayList<>();
    private final List<Integer> rowHeights = new ArrayList<>();

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        requestLayout();
    }

    public void setItemAnimator(ItemAnimator itemAnimator) {
        // The animator is kept but never read, so changes are not animated, unlike the real
        // RecyclerView.
        this.itemAnimator = itemAnimator;
    }

    /**
     * Every item is bound here and now, one view each, while the real RecyclerView binds later
     * during layout and only the items that are on screen.
     */
    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        this.adapter = adapter;
        removeAllViews();
        holders.clear();
        if (adapter != null) {
            // One RecyclerView per adapter: notifyDataSetChanged reaches only the last view that
            // took this adapter, whereas a real adapter can notify several views.
            adapter.recyclerView = this;
            bindAll();
        }
    }

    /** Binds every item, reusing the holder at the same position when it has the same view type. */
    @SuppressWarnings("unchecked")
    private void bindAll() {
        int count = adapter.getItemCount();
        for (int position = 0; position < count; position++) {
            int viewType = adapter.getItemViewType(position);
            ViewHolder holder = position < holders.size() ? holders.get(position) : null;
            if (holder == null || holder.viewType != viewType) {
                ViewHolder created = adapter.onCreateViewHolder(this, viewType);
                created.viewType = viewType;
                if (holder == null) {
                    holders.add(created);
                    addView(created.itemView);
                } else {
                    holders.set(position, created);
                    removeViewAt(position);
                    addView(created.itemView, position);
                }
                holder = created;
            }
            adapter.onBindViewHolder(holder, position);
        }
        while (holders.size() > count) {
            holders.remove(holders.size() - 1);
            removeViewAt(getChildCount() - 1);
        }
        requestLayout();
        invalidate();
    }

    private int columns() {
        // With no layout manager, this stub lays the items out in one column; the real
        // RecyclerView lays out nothing then.
        return layoutManager == null ? 1 : Math.max(1, layoutManager.getColumnCount());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int columns = columns();
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int padding = getPaddingLeft() + getPaddingRight();
        int cellWidth = (MeasureSpec.getSize(widthMeasureSpec) - padding) / columns;
        int widestCell = 0;
        int height = getPaddingTop() + getPaddingBottom();
        rowHeights.clear();
        // Every item is measured and the height is the sum of all rows, since this stub does not
        // scroll.
        for (int row = 0; row * columns < getChildCount(); row++) {
            int rowHeight = 0;
            for (int i = row * columns; i < Math.min(getChildCount(), (row + 1) * columns); i++) {
                View child = getChildAt(i);
                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                int margins = lp.leftMargin + lp.rightMargin;
                int childWidthSpec = widthMode == MeasureSpec.UNSPECIFIED
                        ? getChildMeasureSpec(widthMeasureSpec, margins, lp.width)
                        : MeasureSpec.makeMeasureSpec(Math.max(0, cellWidth - margins), MeasureSpec.EXACTLY);
                int childHeightSpec = getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        lp.topMargin + lp.bottomMargin, lp.height);
                child.measure(childWidthSpec, childHeightSpec);
                widestCell = Math.max(widestCell, child.getMeasuredWidth() + margins);
                rowHeight = Math.max(rowHeight, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
            }
            rowHeights.add(rowHeight);
            height += rowHeight;
        }
        int width = widthMode == MeasureSpec.UNSPECIFIED
                ? widestCell * columns + padding
                : MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int columns = columns();
        int cellWidth = (getMeasuredWidth() - getPaddingLeft() - getPaddingRight()) / columns;
        int top = getPaddingTop();
        for (int row = 0; row < rowHeights.size(); row++) {
            for (int i = row * columns; i < Math.min(getChildCount(), (row + 1) * columns); i++) {
                View child = getChildAt(i);
                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                int left = getPaddingLeft() + (i - row * columns) * cellWidth + lp.leftMargin;
                child.layout(left, top + lp.topMargin, left + child.getMeasuredWidth(),
                        top + lp.topMargin + child.getMeasuredHeight());
            }
            top += rowHeights.get(row);
        }
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    public abstract static class Adapter<VH extends ViewHolder> {

        private RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        /** Rebinds every item of the RecyclerView that shows this adapter. */
        public final void notifyDataSetChanged() {
            // This stub rebinds at once, inside this call, not on the next layout pass as the real
            // adapter does.
            if (recyclerView != null) {
                recyclerView.bindAll();
            }
        }
    }

    public abstract static class ViewHolder {

        public final View itemView;
        private int viewType;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }
    }

    /** Places the items: in how many columns. */
    public abstract static class LayoutManager {

        int getColumnCount() {
            return 1;
        }
    }

    public abstract static class ItemAnimator {
    }
}
