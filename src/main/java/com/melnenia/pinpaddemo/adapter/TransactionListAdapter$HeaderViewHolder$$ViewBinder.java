/*
 * Binds the four header views of TransactionListAdapter.HeaderViewHolder by id into its fields and
 * clears them again. bind fills them from the item view, and unbind drops the references.
 */
package com.melnenia.pinpaddemo.adapter;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.melnenia.pinpaddemo.R;

public class TransactionListAdapter$HeaderViewHolder$$ViewBinder<T extends TransactionListAdapter.HeaderViewHolder>
        implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // findRequiredView fails with the quoted field name in its message if the id is missing
        // from source. castView then checks that the view fits the field's type.
        view = finder.findRequiredView(source, R.id.tvTotal, "field 'tvTotal'");
        target.tvTotal = finder.castView(view, R.id.tvTotal, "field 'tvTotal'");
        view = finder.findRequiredView(source, R.id.tvDate, "field 'tvDate'");
        target.tvDate = finder.castView(view, R.id.tvDate, "field 'tvDate'");
        view = finder.findRequiredView(source, R.id.llDate, "field 'llDate'");
        target.llDate = finder.castView(view, R.id.llDate, "field 'llDate'");
        view = finder.findRequiredView(source, R.id.flSpace, "field 'flSpace'");
        target.flSpace = finder.castView(view, R.id.flSpace, "field 'flSpace'");
    }

    @Override
    public void unbind(T target) {
        target.tvTotal = null;
        target.tvDate = null;
        target.llDate = null;
        target.flSpace = null;
    }
}
