package com.ralvonor.mensajero.adapters;

import android.content.Context;
import android.view.LayoutInflater;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import io.realm.OrderedRealmCollection;
import io.realm.RealmChangeListener;
import io.realm.RealmList;
import io.realm.RealmModel;
import io.realm.RealmResults;

/**
 * Base adapter for a managed Realm ordered collection. It can refresh itself when the backing
 * RealmResults change, but only while it is attached to a RecyclerView.
 */
public abstract class AbstractRealmRecyclerViewAdapter<T extends RealmModel, ViewHolder extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<ViewHolder> {

    protected Context context;
    @Nullable
    private OrderedRealmCollection<T> adapterData;
    private final boolean hasAutoUpdates;
    private final RealmChangeListener listener;
    private LayoutInflater inflater;

    /**
     * @param hasAutoUpdates if {@code true} the adapter registers a {@link io.realm.RealmChangeListener} on
     *                       {@link RealmResults} data and refreshes itself when it changes.
     */
    public AbstractRealmRecyclerViewAdapter(Context context, @Nullable OrderedRealmCollection<T> data, boolean hasAutoUpdates) {
        // Null data is allowed and shows as an empty list. Unmanaged collections are rejected
        // because they cannot be observed or checked with isValid().
        if (data != null && !data.isManaged()) {
            throw new IllegalStateException("Only use this adapter with managed list, " +
                    "for un-managed lists you can just use the BaseAdapter ");
        }

        if (context == null) {
            throw new IllegalArgumentException("Context can not be null");
        }
        this.context = context;

        adapterData = data;
        inflater = LayoutInflater.from(context);
        this.hasAutoUpdates = hasAutoUpdates;
        if (hasAutoUpdates) {
            listener = new RealmChangeListener() {
                @Override
                public void onChange(Object o) {
                    // Any change redraws the whole list through notifyDataSetChanged, so no
                    // per-item animations run.
                    notifyDataSetChanged();
                }
            };
        } else {
            listener = null;
        }
    }

    /**
     * @param hasAutoUpdates if {@code true} the adapter registers a {@link io.realm.RealmChangeListener} on
     *                       {@link RealmResults} data and refreshes itself when it changes.
     */
    public AbstractRealmRecyclerViewAdapter(@Nullable OrderedRealmCollection<T> data, boolean hasAutoUpdates) {
        if (data != null && !data.isManaged()) {
            throw new IllegalStateException("Only use this adapter with managed RealmCollection, " +
                    "for un-managed lists you can just use the BaseRecyclerViewAdapter");
        }
        adapterData = data;
        this.hasAutoUpdates = hasAutoUpdates;
        if (hasAutoUpdates) {
            listener = new RealmChangeListener() {
                @Override
                public void onChange(Object o) {
                    notifyDataSetChanged();
                }
            };
        } else {
            listener = null;
        }
    }


    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The listener is added on attach and removed on detach, so a detached adapter never
        // refreshes.
        if (hasAutoUpdates && isDataValid()) {
            addListener(adapterData);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        if (hasAutoUpdates && isDataValid()) {
            removeListener(adapterData);
        }
    }

    @Override
    public int getItemCount() {
        // Null data, or a collection Realm no longer considers valid, reports zero items instead
        // of throwing.
        return isDataValid() ? adapterData.size() : 0;
    }

    /**
     * Returns the data item associated with the specified position in the data set.
     */
    @Nullable
    public T getItem(int position) {
        return (isDataValid()) ? adapterData.get(position) : null;
    }

    /**
     * Returns the list of items the adapter is associated with.
     */
    @Nullable
    public OrderedRealmCollection<T> getData() {
        return adapterData;
    }

    /**
     * Updates the data associated with the Adapter.
     *
     * @param data the new collection to be displayed.
     */
    public void updateData(@Nullable OrderedRealmCollection<T> data) {
        // The listener moves from the old collection to the new one before the swap, so only the
        // current data triggers refreshes.
        if (hasAutoUpdates) {
            if (isDataValid()) {
                // Removal is skipped when the old collection is null or no longer valid.
                removeListener(this.adapterData);
            }
            if (data != null) {
                addListener(data);
            }
        }
        this.adapterData = data;
        notifyDataSetChanged();
    }

    // RealmList is accepted but gets no listener; only RealmResults are observed.
    private void addListener(@NonNull OrderedRealmCollection<T> data) {
        if (data instanceof RealmResults) {
            RealmResults<T> results = (RealmResults<T>) data;
            results.addChangeListener(listener);
        } else if (!(data instanceof RealmList)) {
            // Collections other than RealmResults and RealmList are rejected on both add and
            // remove.
            throw new IllegalArgumentException("RealmCollection not supported: " + data.getClass());
        }
    }

    private void removeListener(@NonNull OrderedRealmCollection<T> data) {
        if (data instanceof RealmResults) {
            RealmResults<T> results = (RealmResults<T>) data;
            results.removeChangeListener(listener);
        } else if (!(data instanceof RealmList)) {
            throw new IllegalArgumentException("RealmCollection not supported: " + data.getClass());
        }
    }

    /**
     * Returns true if {@link AbstractRealmRecyclerViewAdapter#adapterData} is not {@code null} and
     * {@link OrderedRealmCollection#isValid()} is true.
     */
    private boolean isDataValid() {
        return adapterData != null && adapterData.isValid();
    }

    @Override
    public long getItemId(int position) {
        // Item ids are positions, not ids of the Realm objects, so they change when items are
        // inserted or removed.
        return position;
    }
}
