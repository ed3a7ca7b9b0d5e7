/*
 * Shows purchase options as single-choice rows, each with a formatted price, a caption and a radio
 * button, and reports the chosen row to a Listener. The adapter keeps the chosen position and that
 * row's radio button in shared fields. Binding reads them to check and highlight exactly one row.
 * A click on a row or its button updates them, unchecks the previous button and notifies the
 * listener half a second later.
 */
package net.zalranor.mahoor.Adapters;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import java.util.List;

import net.zalranor.mahoor.DataModels.PurchaseDataModel;
import net.zalranor.mahoor.R;
import net.zalranor.mahoor.Utilities.Tools;

public class PaymentOptionAdapter extends RecyclerView.Adapter<PaymentItemViewHolder> {

    private PaymentOptionAdapter.Listener listener;
    private List<PurchaseDataModel> purchases;
    private Context context;


    //select last item initially
    private int mSelectedPosition ;
    /**
     * Radio button of the row at mSelectedPosition, as last seen by binding or by a click;
     * changeSelectedItem unchecks it directly when the choice moves, without waiting for a rebind.
     */
    private RadioButton mSelectedRB;



    public PaymentOptionAdapter(Context context, List<PurchaseDataModel> list, PaymentOptionAdapter.Listener listener) {
        this.purchases = list;
        this.listener = listener;
        this.context = context;
        // For three options this is 2, so the last row starts selected; an empty list gives -1,
        // which no row position matches during binding.
        mSelectedPosition = purchases.size()-1;
    }

    //region OVERRIDES

    @Override
    public PaymentItemViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // infate the item Layout
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.payment_item, parent, false);
        // return a new holder instance
        return new PaymentItemViewHolder(v, this.listener);
    }

    @Override
    public void onBindViewHolder(final PaymentItemViewHolder holder, final int position) {
        final PurchaseDataModel purchase = this.purchases.get(position);
        holder.getPrice().setText(Tools.toPersianNumber(Tools.getFormattedTextByTomanCurrency(purchase.getPrice())));
        holder.getDuration().setText(Tools.toPersianNumber(purchase.getCaption()));
        // The model's flag is applied first, but the position check below always sets the checked
        // state again, so what shows checked depends only on mSelectedPosition.
        holder.getRadioButton().setChecked(purchase.getSelected());
        // Position is the value captured at bind time, so both handlers report the row this holder
        // showed when it was bound.
        holder.getRadioButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeSelectedItem(view,position,holder);
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeSelectedItem(view, position,holder);
            }
        });
        // Any change of check state puts the unselected background back; for the chosen row the
        // selected background is set afterwards, because setChecked(true) runs this listener
        // before the line after it.
        holder.getRadioButton().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                holder.wrapper.setBackground(context.getResources().getDrawable(R.drawable.background_payment_item));
            }
        });
        // Keeps the chosen row's button so a later click elsewhere can uncheck it.
        if ( position == mSelectedPosition ){
            mSelectedRB = holder.getRadioButton();
        }
        if( mSelectedPosition != position ){
            holder.getRadioButton().setChecked(false);
        }else{
            holder.getRadioButton().setChecked(true);
            holder.wrapper.setBackground(context.getResources().getDrawable(R.drawable.background_payment_item_selected));


            if (mSelectedRB != null && holder.getRadioButton() != mSelectedRB){
                mSelectedRB = holder.getRadioButton();
            }

        }


    }

    /**
     * Moves the selection to position: when it differs from the current one, the previous button
     * is unchecked, which fires its listener and resets its row background, and the clicked row
     * gets the selected background; then the new position and button are stored.
     */
    private void changeSelectedItem(View view,int position,PaymentItemViewHolder holder) {
        if (position != mSelectedPosition) {
            mSelectedRB.setChecked(false);
            holder.wrapper.setBackground(context.getResources().getDrawable(R.drawable.background_payment_item_selected));
        }

        mSelectedPosition = position;
        // A click on the radio button passes the button itself, so the cast succeeds; a click on
        // the row passes the row layout, the cast throws, and the catch takes the button from the
        // layout.
        try {
            mSelectedRB =  (RadioButton) view;
        }catch (Exception e){
            // clicked on the row itself: the radio button is its third child
            mSelectedRB = (RadioButton)  ((LinearLayout) view).getChildAt(2);
        }

        // The listener reads mSelectedPosition when the delay ends rather than when the click
        // happened, so two clicks within 500 ms make both callbacks report the later position.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onSelect(mSelectedPosition);
            }
        }, 500);
    }

    @Override
    public int getItemCount() {
        return this.purchases.size();
    }

    //endregion

    public interface Listener {
        /**
         * Receives the index in the purchase list of the newly chosen option.
         */
        void onSelect(int position);
    }
}
