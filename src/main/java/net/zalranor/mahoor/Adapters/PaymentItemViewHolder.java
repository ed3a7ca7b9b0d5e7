/*
 * Holds the views of one payment option row: price and duration text, a radio button and a wrapper
 * view, looked up once when the row is created.
 */
package net.zalranor.mahoor.Adapters;

import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import net.zalranor.mahoor.R;

class PaymentItemViewHolder extends RecyclerView.ViewHolder {
    private TextView price, duration;
    private AppCompatRadioButton radioButton;
    /**
     * Package-private with no getter, so code in this package reads it directly.
     */
    View wrapper;


    PaymentItemViewHolder(View itemView, final PaymentOptionAdapter.Listener listener) {
        super(itemView);
        price = itemView.findViewById(R.id.price);
        duration = itemView.findViewById(R.id.duration);
        radioButton = itemView.findViewById(R.id.radioButton);
        wrapper = itemView.findViewById(R.id.wrapper);
    }

    public TextView getPrice() {
        return price;
    }

    public TextView getDuration() {
        return duration;
    }

    public AppCompatRadioButton getRadioButton() {
        return radioButton;
    }
}
