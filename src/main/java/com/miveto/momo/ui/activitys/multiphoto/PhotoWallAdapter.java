/*
 * Shows a list of local image paths as thumbnails, each with a checkbox, for picking several
 * photos. Selection state lives in selectionMap, keyed by row position, and count is the running
 * number of checked rows; together they enforce limit when limit is positive. getView rebinds
 * checkbox state and tint from the map on every call, because a recycled row may have shown
 * another position. It also stores the position and image view in the checkbox tags for the click
 * handler to read. Callers read the result through getSelectionMap and reset it with
 * clearSelectionMap.
 */
package com.miveto.momo.ui.activitys.multiphoto;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.miveto.momo.R;

import java.util.ArrayList;

/**
 * 与照片多选配合使用
 */
public class PhotoWallAdapter extends BaseAdapter
{
    private ArrayList<String> imagePathList = null;
    private Context context;
    /**
     * Maps row position to checked state; positions never touched read as false from
     * SparseBooleanArray.get.
     */
    private SparseBooleanArray selectionMap;
    /**
     * Kept in step only by the click handler and clearSelectionMap; the map is never recounted.
     */
    private int count;
    /**
     * A value of zero or below turns the cap off, because the check requires limit > 0.
     */
    private int limit;

    public PhotoWallAdapter(Context context, ArrayList<String> paths, int limit)
    {
        this.context = context;
        imagePathList = paths;
        this.limit = limit;
        selectionMap = new SparseBooleanArray();
    }

    @Override
    public int getCount()
    {
        // A null list gives an empty list view instead of a crash.
        return imagePathList == null ? 0 : imagePathList.size();
    }

    @Override
    public Object getItem(int position)
    {
        return imagePathList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        final String imagePath = (String) getItem(position);
        final ViewHolder holder;
        if (convertView == null)
        {
            convertView = LayoutInflater.from(context).inflate(R.layout.multiphoto_item_wall, null);
            holder = new ViewHolder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.photo_wall_item_photo);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.photo_wall_item_cb);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        // The handler reads the position and image from these tags, so each click acts on the row
        // the view currently shows.
        holder.checkBox.setTag(R.id.tag_first, position);
        holder.checkBox.setTag(R.id.tag_second, holder.imageView);

        holder.checkBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Integer p = (Integer) v.getTag(R.id.tag_first);
                ImageView img = (ImageView) v.getTag(R.id.tag_second);

                // CheckBox toggles its state before the click listener runs, so isChecked()
                // already gives the new state here.
                if (holder.checkBox.isChecked())
                {
                    count++;
                    selectionMap.put(p, true);
                    img.setColorFilter(ContextCompat.getColor(context, R.color.image_checked_bg));
                }
                else
                {
                    count--;
                    selectionMap.put(p, false);
                    img.setColorFilter(null);
                }

                // With limit 3 and three rows checked, checking a fourth makes count 4. The
                // checkbox is then unchecked, a toast shows the limit, count drops back to 3, and
                // the entry and tint are cleared.
                if (limit > 0 && count > limit)
                {
                    holder.checkBox.setChecked(false);
                    Toast.makeText(context, "本次最多可选" + limit + "张图片", Toast.LENGTH_SHORT).show();

                    count--;
                    selectionMap.put(p, false);
                    img.setColorFilter(null);
                }
            }
        });
        // setChecked does not fire the OnClickListener, so restoring state here leaves count
        // unchanged.
        holder.checkBox.setChecked(selectionMap.get(position));
        if (selectionMap.get(position) == true)
        {
            holder.imageView.setColorFilter(ContextCompat.getColor(context, R.color.image_checked_bg));
        }
        else
        {
            holder.imageView.setColorFilter(null);
        }
        // With DiskCacheStrategy.NONE, Glide writes nothing to the disk cache, so each bind
        // decodes from the path unless the image is still in memory.
        Glide.with(context).load(imagePath).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)).into(holder.imageView);
        return convertView;
    }

    private class ViewHolder
    {
        ImageView imageView;
        CheckBox checkBox;
    }

    /**
     * Returns the adapter's own map, so later clicks change what the caller holds. Entries can be
     * false, so callers must test the value and not just the key.
     */
    public SparseBooleanArray getSelectionMap()
    {
        return selectionMap;
    }

    /**
     * Visible checkboxes and tints stay as they are until the rows are rebound, for example after
     * notifyDataSetChanged.
     */
    public void clearSelectionMap()
    {
        selectionMap.clear();
        count = 0;
    }


}
