/*
 * Generic BaseAdapter backed by an ArrayList, supplying count, items and position-based ids to the
 * list view while subclasses write getView. Its mutators change the list and then call
 * notifyDataSetChanged so the attached view redraws. getAll returns the live list, so changes made
 * through it reach the view only on the next notify.
 */
package com.miveto.momo.ui.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public abstract class BaseArrayAdapter<T> extends BaseAdapter {

    protected final String TAG = getClass().getSimpleName();

    protected Context mCtx;
    protected LayoutInflater mInflater;
    /**
     * 锁
     */
    protected Object mLock = new Object();
    /**
     * Contents of the adapter.
     */
    protected ArrayList<T> mObjects;

    //region Construct

    public BaseArrayAdapter(Context ctx, ArrayList<T> objects) {
        mCtx = ctx;
        // An ArrayList argument is kept as is rather than copied, so the caller and the adapter
        // share it; null becomes an empty list.
        mObjects = objects != null ? objects : new ArrayList<T>();
        mInflater = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public BaseArrayAdapter(Context ctx, Collection<T> objects) {
        mCtx = ctx;
        mObjects = new ArrayList<>();
        if (objects != null) {
            mObjects.addAll(objects);
        }
        mInflater = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * List and Collection arguments are copied into a new list, and null gives an empty adapter.
     */
    public BaseArrayAdapter(Context ctx, List<T> objects) {
        mCtx = ctx;
        mObjects = new ArrayList<>();
        if (objects != null) {
            mObjects.addAll(objects);
        }
        mInflater = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public BaseArrayAdapter(Context ctx, T... objects) {
        mCtx = ctx;
        mObjects = new ArrayList<>();
        mObjects.addAll(Arrays.asList(objects));
        mInflater = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    //endregion

    //region BaseAdapter

    @Override
    public int getCount() {
        return getAll().size();
    }

    @Override
    public T getItem(int position) {
        return getAll().get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they change when items are inserted or removed before them.
        return position;
    }
    //endregion

    //region ArrayList<T>

    /**
     * Adds the specified object at the end of the array.
     *
     * @param object The object to add at the end of the array.
     */
    public void add(T object) {
        getAll().add(object);
        notifyDataSetChanged();
    }


    /**
     * Inserts the specified object at the given position of the array.
     *
     * @param object The object to insert.
     */
    public void add(int position, T object) {
        // ArrayList throws IndexOutOfBoundsException when the position is negative or past the
        // size.
        getAll().add(position, object);
        notifyDataSetChanged();
    }

    public void remove(int position) {
        getAll().remove(position);
        notifyDataSetChanged();
    }

    public void remove(T item) {
        // Matching uses equals, and only the first equal item is removed; an absent item leaves
        // both the list and the view untouched.
        if (getAll().contains(item)) {
            remove(getAll().indexOf(item));
        }
    }

    public void replace(ArrayList<T> newObjects) {
        // As with the ArrayList constructor, the new list itself is held, not a copy.
        mObjects = newObjects != null ? newObjects : new ArrayList<T>();
        notifyDataSetChanged();
    }

    public void addAll(T... items) {
        ArrayList<T> list = getAll();
        for (T item : items) {
            list.add(item);
        }
        mObjects = list;
        notifyDataSetChanged();
    }

    public void addAll(int position, Collection<? extends T> newObjects) {
        getAll().addAll(position, newObjects);
        notifyDataSetChanged();
    }

    public void addAll(Collection<? extends T> items) {
        getAll().addAll(items);
        notifyDataSetChanged();
    }

    public void clear() {
        // Empties the live list without calling notifyDataSetChanged.
        getAll().clear();
    }

    public final ArrayList<T> getAll() {
        return mObjects;
    }

    //endregion

}
