/*
 * Shows wallet transactions in a RecyclerView, one wallet_item row per WalletTransItem, and passes
 * row taps to an OnItemClickListener. onCreateViewHolder inflates a row, and MyViewHolder binds
 * its views through ButterKnife and listens for clicks on the main layout. onBindViewHolder then
 * hands the holder an item and its position. The holder keeps the last item and position it was
 * bound to, and those are what a tap reports.
 */
package com.lanvavik.app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lanvavik.app.model.WalletTransItem;

import io.fluenzity.app.R;

import java.util.List;

public class WalletTransListAdapter extends RecyclerView.Adapter<WalletTransListAdapter.MyViewHolder> {
    /**
     * Stored as the caller passed it, so the caller's changes show only after the matching notify
     * call on the adapter.
     */
    private List<WalletTransItem> items;
    private Context context;
    protected WalletTransListAdapter.OnItemClickListener listener;

    public interface OnItemClickListener {
        public void onItemClick(WalletTransItem item, int pos);
    }

    public WalletTransListAdapter(Context context, List<WalletTransItem> items, WalletTransListAdapter.OnItemClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }


    @Override
    public WalletTransListAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against parent with attachToRoot false, so the row takes its layout parameters
        // from the parent while RecyclerView attaches it itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.wallet_item, parent, false);


        return new WalletTransListAdapter.MyViewHolder(itemView);
    }


    @Override
    public void onBindViewHolder(WalletTransListAdapter.MyViewHolder holder, int position) {
        // The holder may have shown another item before, so bind has to set every view it touches.
        holder.bind(items.get(position), position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        @BindView(R.id.mainlayout)
        RelativeLayout layout_item;
        @BindView(R.id.title)
        TextView tv_name;
        @BindView(R.id.description)
        TextView tv_date;
        @BindView(R.id.textView41)
        TextView tv_cost_1;
        @BindView(R.id.image)
        ImageView iv_wallet_qr;
        @BindView(R.id.loader)
        ProgressBar loader;
        @BindView(R.id.node_name)
        TextView node_name;
        @BindView(R.id.mb)
        TextView mb;
        @BindView(R.id.time)
        TextView time;
        private int position;
        private WalletTransItem item;

        public MyViewHolder(View view) {
            super(view);
            // Fills the @BindView fields, and it has to run before layout_item is used on the next
            // line.
            ButterKnife.bind(this, view);
            layout_item.setOnClickListener(this);
        }

        /**
         * Hides the loader, node_name, mb and time views on every bind, so a recycled row never
         * keeps them visible, and fixes the amount text size at 20 sp.
         */
        public void bind(WalletTransItem item, int position) {
            this.item = item;
            this.position = position;
            loader.setVisibility(View.GONE);
            node_name.setVisibility(View.GONE);
            mb.setVisibility(View.GONE);
            time.setVisibility(View.GONE);
            tv_name.setText(item.getConcept());
            tv_date.setText(item.getDate());
            tv_cost_1.setText(item.getValue2decimals());
            tv_cost_1.setTextSize(20);

            // Concept ids "1" to "10" pick the matching concept drawable, and any other id falls
            // back to concept10, the same as "10"; e.g. "3" shows concept3 and "12" shows
            // concept10.
            switch (item.getidConcept()) {
                case "1": {
                    iv_wallet_qr.setImageResource(R.drawable.concept1);
                    break;
                }
                case "2": {
                    iv_wallet_qr.setImageResource(R.drawable.concept2);
                    break;
                }
                case "3": {
                    iv_wallet_qr.setImageResource(R.drawable.concept3);
                    break;
                }
                case "4": {
                    iv_wallet_qr.setImageResource(R.drawable.concept4);
                    break;
                }
                case "5": {
                    iv_wallet_qr.setImageResource(R.drawable.concept5);
                    break;
                }
                case "6": {
                    iv_wallet_qr.setImageResource(R.drawable.concept6);
                    break;
                }
                case "7": {
                    iv_wallet_qr.setImageResource(R.drawable.concept7);
                    break;
                }
                case "8": {
                    iv_wallet_qr.setImageResource(R.drawable.concept8);
                    break;
                }
                case "9": {
                    iv_wallet_qr.setImageResource(R.drawable.concept9);
                    break;
                }
                case "10": {
                    iv_wallet_qr.setImageResource(R.drawable.concept10);
                    break;
                }
                default: {
                    iv_wallet_qr.setImageResource(R.drawable.concept10);
                    break;
                }
            }
        }

        @Override
        public void onClick(View v) {
            // With a null listener, taps do nothing; otherwise the item and position passed to the
            // last bind call are reported.
            if (listener != null) {
                listener.onItemClick(item, position);
            }
        }

    }
}
