/*
 * Shows a list of titled buttons for the radio info screen and hands taps back to the owning
 * fragment. Each bind attaches a click listener that stores the row position. On a tap,
 * touchButton looks up the RadioInfoButton at that position. Its component string decides whether
 * the fragment opens a web view or the mensajero screen. The fragment is held weakly, so taps made
 * after it is gone do nothing.
 */
package com.evnotro.cadena.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evnotro.cadena.R;
import com.evnotro.cadena.model.RadioInfoButton;
import com.evnotro.cadena.ui.RadioInfoFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class RadioInfoButtonsAdapter extends RecyclerView.Adapter<RadioInfoButtonsAdapter.RadioInfoButtonViewHolder> {

    private static final String TAG = RadioInfoButtonsAdapter.class.getCanonicalName();

    private ArrayList<RadioInfoButton> buttons = new ArrayList<>();
    private final WeakReference<RadioInfoFragment> radioInfoFragment;

    public RadioInfoButtonsAdapter(RadioInfoFragment radioInfoFragment) {
        this.radioInfoFragment = new WeakReference<>(radioInfoFragment);
    }

    /**
     * A component of "webview" calls openWebView and "mensajero" calls openMensajero. Any other
     * value is ignored, and nothing happens once the fragment is no longer reachable.
     */
    public void touchButton(int position) {
        if (this.radioInfoFragment.get() != null) {
            RadioInfoButton button = buttons.get(position);

            if (button.getComponent().equals("webview")) {
                this.radioInfoFragment.get().openWebView(button);
            } else if (button.getComponent().equals("mensajero")) {
                this.radioInfoFragment.get().openMensajero(button);
            }
        }
    }

    @Override
    public RadioInfoButtonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = radioInfoFragment.get().getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.radio_info_button, parent, false);
        return new RadioInfoButtonViewHolder(view);
    }

    /**
     * This only swaps the list reference and does not notify the RecyclerView, so rows show the
     * new list the next time the RecyclerView binds them.
     */
    public void setButtons(ArrayList<RadioInfoButton> buttons) {
        this.buttons = buttons;
    }

    @Override
    public void onBindViewHolder(final RadioInfoButtonViewHolder holder, final int position) {
        holder.buttonTitle.setText(buttons.get(position).getTitle());

        // Setea los listener a los items del RecyclerView
        setRadioItemListeners(holder, position);
    }

    /**
     * The listeners are cleared when the view is recycled; onBindViewHolder attaches a fresh one
     * for the new position.
     */
    @Override
    public void onViewRecycled(@NonNull RadioInfoButtonViewHolder holder) {
        holder.myView.setOnClickListener(null);
        holder.myView.setOnLongClickListener(null);
        holder.myView.setOnTouchListener(null);
    }

    /**
     * Each bind creates a new listener that holds the row position, so a tap maps to the row the
     * view was last bound to.
     */
    private void setRadioItemListeners(RadioInfoButtonViewHolder holder, int position) {
        RadioInfoButtonListener radioInfoButtonListener = new RadioInfoButtonListener(this);
        radioInfoButtonListener.setItemPosition(position);
        holder.myView.setOnClickListener(radioInfoButtonListener);
    }

    @Override
    public int getItemCount() {
        return buttons.size();
    }

    static class RadioInfoButtonViewHolder extends RecyclerView.ViewHolder {
        final View myView;
        final TextView buttonTitle;

        RadioInfoButtonViewHolder(View view) {
            super(view);
            this.myView = view;
            buttonTitle = view.findViewById(R.id.button_title);
        }
    }

    /**
     * Refers to the adapter only through a weak reference, so a view that outlives the adapter
     * does not keep it in memory.
     */
    private static class RadioInfoButtonListener implements View.OnClickListener {

        private final WeakReference<RadioInfoButtonsAdapter> radioInfoButtonsAdapter;

        private int itemPosition;

        RadioInfoButtonListener(RadioInfoButtonsAdapter radioInfoButtonsAdapter) {
            this.radioInfoButtonsAdapter = new WeakReference<>(radioInfoButtonsAdapter);
        }

        void setItemPosition(int position) {
            this.itemPosition = position;
        }

        @Override
        public void onClick(View v) {
            // A stale position, or a fragment gone between the check and the call, raises an
            // exception that is logged and not passed on.
            try {
                if (radioInfoButtonsAdapter.get() != null) {
                    this.radioInfoButtonsAdapter.get().touchButton(itemPosition);
                }
            } catch (Exception e) {
                Log.e(TAG, "onClick: ", e);
            }
        }
    }
}
