// Stand-in for the support library's DefaultItemAnimator (android.support.v7.widget): changes
// show at once, without animation.
package android.support.v7.widget;

public class DefaultItemAnimator extends RecyclerView.ItemAnimator {
}
