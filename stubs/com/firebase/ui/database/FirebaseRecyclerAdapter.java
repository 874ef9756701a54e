// Stand-in for FirebaseUI's FirebaseRecyclerAdapter: a RecyclerView adapter showing a query's children in order.
package com.firebase.ui.database;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Starts listening to the query when made; cleanup stops it. Each row is the modelLayout, held by
 * a viewHolderClass made through its (View) constructor and bound by populateViewHolder.
 */
public abstract class FirebaseRecyclerAdapter<T, VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> implements ChangeEventListener {

    private static final String TAG = "FirebaseRecyclerAdapter";

    protected FirebaseArray mSnapshots;
    private Class<T> mModelClass;
    private Class<VH> mViewHolderClass;
    private int mModelLayout;
    // Parsed models, kept per snapshot as FirebaseUI's caching array does, so getItem hands out
    // the same object until its child changes.
    private final Map<DataSnapshot, T> mObjects = new WeakHashMap<>();

    public FirebaseRecyclerAdapter(Class<T> modelClass, int modelLayout, Class<VH> viewHolderClass, Query query) {
        mModelClass = modelClass;
        mModelLayout = modelLayout;
        mViewHolderClass = viewHolderClass;
        mSnapshots = new FirebaseArray(query, this);
    }

    public void cleanup() {
        mSnapshots.cleanup();
    }

    @Override
    public int getItemCount() {
        return mSnapshots.getCount();
    }

    public T getItem(int position) {
        DataSnapshot snapshot = mSnapshots.getItem(position);
        T object = mObjects.get(snapshot);
        if (object == null) {
            object = snapshot.getValue(mModelClass);
            mObjects.put(snapshot, object);
        }
        return object;
    }

    public DatabaseReference getRef(int position) {
        return mSnapshots.getItem(position).getRef();
    }

    /**
     * Tells the RecyclerView of the change.
     */
    @Override
    public void onChildChanged(EventType type, DataSnapshot snapshot, int index, int oldIndex) {
        switch (type) {
            case ADDED:
                notifyItemInserted(index);
                break;
            case CHANGED:
                notifyItemChanged(index);
                break;
            case REMOVED:
                notifyItemRemoved(index);
                break;
            default:
                notifyItemMoved(oldIndex, index);
        }
    }

    /**
     * Called after the first load and after each later batch of changes.
     */
    @Override
    public void onDataChanged() {
    }

    @Override
    public void onCancelled(DatabaseError error) {
        Log.w(TAG, error.toException());
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(mModelLayout, parent, false);
        try {
            return mViewHolderClass.getConstructor(View.class).newInstance(view);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onBindViewHolder(VH viewHolder, int position) {
        populateViewHolder(viewHolder, getItem(position), position);
    }

    protected abstract void populateViewHolder(VH viewHolder, T model, int position);
}
