/*
 * Fills the five TextView fields of TransactionListAdapter.ViewHolder from its item view by id,
 * and nulls them on unbind. The order of the lookups has no effect on the result.
 */
package com.melnenia.pinpaddemo.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.melnenia.pinpaddemo.R;

public class TransactionListAdapter$ViewHolder$$ViewBinder<T extends TransactionListAdapter.ViewHolder>
        implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // Each lookup is required: if the layout lacks an id, binding fails and names the field
        // before any cast happens.
        view = finder.findRequiredView(source, R.id.tvTime, "field 'tvTime'");
        target.tvTime = finder.castView(view, R.id.tvTime, "field 'tvTime'");
        view = finder.findRequiredView(source, R.id.tvAmount, "field 'tvAmount'");
        target.tvAmount = finder.castView(view, R.id.tvAmount, "field 'tvAmount'");
        view = finder.findRequiredView(source, R.id.tvDescription, "field 'tvDescription'");
        target.tvDescription = finder.castView(view, R.id.tvDescription, "field 'tvDescription'");
        view = finder.findRequiredView(source, R.id.tvNumber, "field 'tvNumber'");
        target.tvNumber = finder.castView(view, R.id.tvNumber, "field 'tvNumber'");
        view = finder.findRequiredView(source, R.id.tvCancelled, "field 'tvCancelled'");
        target.tvCancelled = finder.castView(view, R.id.tvCancelled, "field 'tvCancelled'");
    }

    @Override
    public void unbind(T target) {
        // After unbind the holder's fields are null, so its bind method must not run until the
        // views are bound again.
        target.tvTime = null;
        target.tvAmount = null;
        target.tvDescription = null;
        target.tvNumber = null;
        target.tvCancelled = null;
    }
}
