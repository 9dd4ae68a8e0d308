// Stand-in for android.support.v7.widget.LinearLayoutManager (recyclerview-v7, not served): the
// vertical arrangement of the RecyclerView stand-in, asked which rows are in sight.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    public int findLastVisibleItemPosition() {
        return recyclerView == null ? -1 : recyclerView.lastVisiblePosition();
    }
}
