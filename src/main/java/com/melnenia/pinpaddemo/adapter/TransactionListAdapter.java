/*
 * Shows a flat list of TransactionEx items in a RecyclerView. Items with a non-null group act as
 * section headers (a date row or a total row), and the rest are transaction rows. getItemViewType
 * picks the kind for each position, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder passes the item and its position to that holder's bind. The static
 * priceFormatter and its symbols are set up by the constructor and used by every row holder.
 * refreshList swaps the whole backing list and redraws.
 */
package com.melnenia.pinpaddemo.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.melnenia.lib.beans.TransactionEx;
import com.melnenia.pinpaddemo.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class TransactionListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final static int ITEM_VIEW_TYPE_HEADER = 0;
    private final static int ITEM_VIEW_TYPE_PAYMENT = 1;
    /**
     * Shared by all adapter instances. Once the constructor has set the separators, 1234567.5 is
     * formatted as 1 234 567,50.
     */
    static DecimalFormat priceFormatter = new DecimalFormat("###,###,###,##0.00");
    static DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
    /**
     * Type code that marks a refund row. It is compared with equals, so getType must not return
     * null.
     */
    private String REFUND_TYPE = "2";
    private Context context;

    private List<TransactionEx> transactions;

    public TransactionListAdapter(final List<TransactionEx> payments, final Context context) {
        this.context = context;
        this.transactions = payments;

        // Space as the thousands separator and comma as the decimal separator, applied to
        // priceFormatter below. Both objects are static, so every adapter instance repeats the
        // same setup.
        otherSymbols.setGroupingSeparator(' ');
        otherSymbols.setDecimalSeparator(',');

        priceFormatter.setDecimalFormatSymbols(otherSymbols);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == ITEM_VIEW_TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_transaction_list_header_layout, parent, false);
            holder = new HeaderViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_transaction_list_layout, parent, false);
            holder = new ViewHolder(view);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Uses the same rule as getItemViewType, so each cast matches the holder type that
        // onCreateViewHolder built for this position.
        switch (getItemViewType(position)) {
            case ITEM_VIEW_TYPE_HEADER:
                HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
                headerHolder.bind(transactions.get(position), position);
                break;
            case ITEM_VIEW_TYPE_PAYMENT:
                ViewHolder payHolder = (ViewHolder) holder;
                payHolder.bind(transactions.get(position), position);
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {

        // The presence of a group alone decides the kind; HeaderViewHolder.bind relies on the
        // group being non-null.
        return transactions.get(position).getGroup() != null ?
                ITEM_VIEW_TYPE_HEADER :
                ITEM_VIEW_TYPE_PAYMENT;

    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no position is ever requested from it.
        return transactions == null ? 0 : transactions.size();
    }

    /**
     * The adapter stores the caller's list reference rather than a copy, then rebinds every row.
     */
    public void refreshList(final List<TransactionEx> payments) {
        this.transactions = payments;
        this.notifyDataSetChanged();
    }

    /**
     * Reparses the full timestamp and keeps only the clock part, so a value whose time is 14:07:33
     * gives 14:07.
     */
    private String getDateTime(String datetime) {
        String s = "";
        try {
            SimpleDateFormat dtIn = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.ENGLISH);
            SimpleDateFormat dtOut = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
            // Any failure, including a null or differently formatted string, is swallowed and
            // leaves the empty string.
            s = dtOut.format(dtIn.parse(datetime));
        } catch (Throwable e) {

        }

        return s;
    }

    /**
     * Row for one transaction: time, description, number, signed amount and a cancelled marker.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        @Bind(R.id.tvTime)
        TextView tvTime;
        @Bind(R.id.tvAmount)
        TextView tvAmount;
        @Bind(R.id.tvDescription)
        TextView tvDescription;
        @Bind(R.id.tvNumber)
        TextView tvNumber;
        @Bind(R.id.tvCancelled)
        TextView tvCancelled;

        View view;

        public ViewHolder(View view) {
            super(view);
            this.view = view;
            // Fills the @Bind fields through TransactionListAdapter$ViewHolder$$ViewBinder; this
            // must happen before bind uses them.
            ButterKnife.bind(this, view);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

        }

        public void bind(TransactionEx transaction, int position) {
            tvTime.setText(getDateTime(transaction.getCreated()));
            tvDescription.setText(transaction.getDescription());
            tvNumber.setText(transaction.getFormatNumber());

            // For example, an amount of 1500 becomes 1 500,00.
            String amount = priceFormatter.format(Double.valueOf(transaction.getAmount()));
            // Refund rows are blue with a minus sign, such as -1 500,00. Both branches set the
            // colour because recycled holders keep the previous row's colour.
            if (transaction.getType().equals(REFUND_TYPE)){
                tvAmount.setTextColor(context.getResources().getColor(R.color.blue));
                tvAmount.setText(String.format(Locale.getDefault(), "-%s", amount));
            }
            else {
                tvAmount.setTextColor(context.getResources().getColor(R.color.textColor));
                tvAmount.setText(amount);
            }

            // Only the exact string "1" marks a row cancelled; null or any other value hides the
            // marker, which is reset on every bind.
            boolean cancelled = transaction.getCancelled() != null && transaction.getCancelled().equals("1");
            tvCancelled.setVisibility(cancelled ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Header row: either a date caption, with a spacer except at the top of the list, or a total
     * line.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {
        @Bind(R.id.tvTotal)
        TextView tvTotal;
        @Bind(R.id.tvDate)
        TextView tvDate;
        @Bind(R.id.llDate)
        LinearLayout llDate;
        @Bind(R.id.flSpace)
        FrameLayout flSpace;
        View view;

        public HeaderViewHolder(View view) {
            super(view);
            this.view = view;
            ButterKnife.bind(this, view);
        }

        public void bind(TransactionEx transaction, int position) {
            // All three parts start hidden because holders are recycled between date and total
            // headers, and each branch then shows only its own parts.
            tvTotal.setVisibility(View.GONE);
            llDate.setVisibility(View.GONE);
            flSpace.setVisibility(View.GONE);

            // group is non-null here, because only items with a group reach this holder. Any group
            // other than "dateinfo" is treated as a total.
            if (transaction.getGroup().equals("dateinfo")){
                llDate.setVisibility(View.VISIBLE);
                tvDate.setText(transaction.getTitle());

                // The spacer separates a date header from the rows above it, so an item at
                // position 0 gets none.
                if (position > 0)
                    flSpace.setVisibility(View.VISIBLE);
            }
            else {
                tvTotal.setVisibility(View.VISIBLE);

                // Strip the trailing currency suffix from the total
                String title = transaction.getTitle();
                // The last two characters are compared with the suffix but three are removed, so
                // the character before the suffix goes too. A 12-character title ending in the
                // suffix keeps its first 9 characters, and titles of 3 characters or fewer are
                // shown unchanged.
                if (title.length() > 3 && title.substring(title.length() - 2).equals("\u0440.")){
                    title = title.substring(0, title.length() - 3);
                }

                tvTotal.setText(title);
            }
        }
    }
}
