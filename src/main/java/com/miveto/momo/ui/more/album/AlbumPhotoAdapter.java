/*
 * Binds album photos to grid cells. Each cell shows either a thumbnail or an add-photo placeholder
 * for items without an image attachment. Selection is tracked by adapter position in a
 * SparseBooleanArray together with a separate running count, and checkbox clicks update both, tint
 * the image and fire onSelectChangedAction. Tapping a thumbnail opens PhotoPopupWindow over all
 * items that have images, and tapping the placeholder fires tapAddPictureAction. showCheckBox and
 * the selection state take effect only when cells are next bound by getView.
 */
package com.miveto.momo.ui.more.album;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.miveto.momo.R;
import com.miveto.momo.core.FurtherAction;
import com.miveto.momo.core.LogUtil;
import com.miveto.momo.helpers.URLHelper;
import com.miveto.momo.models.DiscoveredPhoto;
import com.miveto.momo.ui.base.BaseArrayAdapter;
import com.miveto.momo.ui.widget.PhotoPopupWindow;

import java.util.ArrayList;
import java.util.List;

public class AlbumPhotoAdapter extends BaseArrayAdapter<DiscoveredPhoto> {

    /**
     * Keyed by adapter position, not photo id; a position that was never set reads as false.
     */
    private SparseBooleanArray selectionMap;// 当前选中的图片
    /**
     * Kept apart from the map, changed only by checkbox clicks and reset only by
     * clearSelectionMap.
     */
    private int count;
    private FurtherAction onSelectChangedAction = null;
    private boolean showCheckBox = false;

    private FurtherAction tapAddPictureAction = null;

    private Activity activity;

    public AlbumPhotoAdapter(Activity ctx, List<DiscoveredPhoto> data) {
        super(ctx, data);
        activity = ctx;
        selectionMap = new SparseBooleanArray();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final DiscoveredPhoto discoveredPhoto = getItem(position);

        final ViewHolder holder;
        // Reuses recycled cells through the ViewHolder stored in the view tag, so findViewById
        // runs only when a new cell is inflated.
        if (convertView == null) {
            convertView = LayoutInflater.from(mCtx).inflate(R.layout.album_item_photo, null);
            holder = new ViewHolder();
            holder.imageView = (ImageView) (convertView.findViewById(R.id.imgPhoto));
            holder.checkBox = (CheckBox) (convertView.findViewById(R.id.checkBox));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The current position and image view are stored on the checkbox, so the click listener
        // reads the cell's present binding from the view that was clicked.
        holder.checkBox.setTag(R.id.tag_first, position);
        holder.checkBox.setTag(R.id.tag_second, holder.imageView);

        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position2 = (int) view.getTag(R.id.tag_first);
                ImageView curImageView = (ImageView) view.getTag(R.id.tag_second);
                // CompoundButton toggles its checked state before the click listener runs, so
                // isChecked already holds the new state here.
                if (holder.checkBox.isChecked()) {
                    LogUtil.d(TAG, "check itemID: " + discoveredPhoto.id);
                    count++;
                    selectionMap.put(position2, true);
                    curImageView.setColorFilter(ContextCompat.getColor(mCtx, R.color.image_checked_bg));

                    // 触发回调
                    if (onSelectChangedAction != null) {
                        onSelectChangedAction.execute();
                    }
                } else {
                    count--;
                    selectionMap.put(position2, false);
                    curImageView.setColorFilter(null);

                    // 触发回调
                    if (onSelectChangedAction != null) {
                        onSelectChangedAction.execute();
                    }
                }
            }
        });


        // A programmatic setChecked does not call the OnClickListener, so rebinding a cell never
        // changes count.
        holder.checkBox.setChecked(this.selectionMap.get(position));

        if (this.selectionMap.get(position)) {
            holder.imageView.setColorFilter(ContextCompat.getColor(mCtx, R.color.image_checked_bg));
        } else {
            holder.imageView.setColorFilter(null);
        }

        if (discoveredPhoto.imageAttachment != null) {
            // The cell shows a ThumbNormal image; the popup uses the URL with no size argument.
            String url = URLHelper.imageURL(discoveredPhoto.imageAttachment.URLString, URLHelper.ImageSize.ThumbNormal);
            holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Glide.with(mCtx)
                    .load(url)
                    .into(holder.imageView);

            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Remaps the position to an index among image-bearing items. For example, with
                    // [photo A, placeholder, photo B], tapping position 2 passes one placeholder
                    // before it, so p becomes 1, B's index in the list [A, B].
                    int p = position;
                    // 过滤掉没有图片的项
                    List<String> photoURLs = new ArrayList<>();
                    for (int i = 0; i < mObjects.size(); i++) {
                        DiscoveredPhoto photo = mObjects.get(i);
                        if (photo.imageAttachment != null) {
                            String u = URLHelper.imageURL(photo.imageAttachment.URLString);
                            photoURLs.add(u);
                        } else {
                            if (i < p) {
                                p--;
                            }
                        }
                    }
                    if (photoURLs.isEmpty()) {
                        return;
                    }

                    PhotoPopupWindow ppw = new PhotoPopupWindow(activity, activity.getWindow().getDecorView());
                    ppw.show(new ArrayList<>(), photoURLs, p);
                }
            });
        } else {
            // The placeholder is centered instead of cropped, and its tap is sent to
            // tapAddPictureAction instead of the viewer.
            holder.imageView.setImageResource(R.drawable.z_space_add_photo);
            holder.imageView.setScaleType(ImageView.ScaleType.CENTER);
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (tapAddPictureAction != null) {
                        tapAddPictureAction.execute();
                    }
                }
            });
        }

        if (showCheckBox) {
            holder.checkBox.setVisibility(View.VISIBLE);
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Returns the live map, so changes made through it affect later bindings.
     */
    public SparseBooleanArray getSelectionMap() {
        return selectionMap;
    }

    // 清除选中
    public void clearSelectionMap() {
        selectionMap.clear();
        count = 0;
    }

    public int getSelectedCount() {
        return count;
    }

    public void setOnSelectChangedAction(FurtherAction onSelectChangedAction) {
        this.onSelectChangedAction = onSelectChangedAction;
    }

    public void setTapAddPictureAction(FurtherAction tapAddPictureAction) {
        this.tapAddPictureAction = tapAddPictureAction;
    }

    /**
     * Read only in getView, so visible cells change only after they are rebound.
     */
    public void showCheckBox(boolean show) {
        this.showCheckBox = show;
    }

    private class ViewHolder {
        ImageView imageView;
        CheckBox checkBox;
    }
}
