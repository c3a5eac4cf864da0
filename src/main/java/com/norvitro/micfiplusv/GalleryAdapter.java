/*
 * Binds a list of media files to thumbnail rows: setItems copies MediaItem references in, getView
 * loads each thumbnail through the shared ImageLoader and shows a selection mark when multi-select
 * is on, and toggleSelection flips an item's flag and its mark, which getSelectedItems later
 * collects.
 */
package com.norvitro.micfiplusv;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class GalleryAdapter extends BaseAdapter {


    private LayoutInflater inflater;
    private Context context;
    /**
     * setItems replaces the contents, but the elements are the caller's MediaItem objects, so
     * selection flags are shared with the caller.
     */
    private ArrayList<MediaItem> items = new ArrayList<MediaItem>();

    public class ViewHolder {
        ImageView thumbnail;
        ImageView selectedMark;
    }

    // image imageLoader
    ImageLoader imageLoader;

    public GalleryAdapter(Context context, ImageLoader imageLoader) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.imageLoader = imageLoader;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    public MediaItem getItemAt(int position) {
        return items.get(position);
    }

    private boolean multiSelectEnabled;

    public void setMultiSelectEnabled(boolean multiSelectEnabled) {
        this.multiSelectEnabled = multiSelectEnabled;
    }

    /**
     * A fresh list on every call, in adapter order, holding the same objects; it is empty when
     * nothing is selected.
     */
    public ArrayList<MediaItem> getSelectedItems() {
        ArrayList<MediaItem> selectedItems = new ArrayList<MediaItem>();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).selected)
                selectedItems.add(items.get(i));
        }
        return selectedItems;
    }

    public void setItems(ArrayList<MediaItem> items) {
        // A null argument throws from addAll after clear has run; the catch leaves the adapter
        // empty before the change is announced.
        try{
            this.items.clear();
            this.items.addAll(items);
        }catch(Exception e) {
            e.printStackTrace();
        }
        notifyDataSetChanged();
    }

    /**
     * The view must be a row from getView, since its tag is cast to ViewHolder; only that row's
     * mark is updated, and no other rows are rebound.
     */
    public void toggleSelection(View view, int position) {

        if (items.get(position).selected) {
            items.get(position).selected = false;
        }
        else {
            items.get(position).selected = true;
        }

        ViewHolder holder = (ViewHolder) view.getTag();

        holder.selectedMark.setSelected(items.get(position).selected);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        ViewHolder holder;

        if (view == null) {
            view = inflater.inflate(R.layout.gallery_item, null);
            holder = new ViewHolder();
            holder.thumbnail = view.findViewById(R.id.imgQueue);
            holder.selectedMark = view.findViewById(R.id.imgQueueMultiSelected);

            // Set only when a row is inflated, so setMultiSelectEnabled reaches only rows inflated
            // after the call.
            if (multiSelectEnabled)
                holder.selectedMark.setVisibility(View.VISIBLE);
            else
                holder.selectedMark.setVisibility(View.GONE);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.thumbnail.setTag(position);

        try {
            // The prefix turns the stored file path into the URI form the loader expects.
            imageLoader.displayImage("file://" + items.get(position).path, holder.thumbnail, new SimpleImageLoadingListener() {

                @Override
                public void onLoadingStarted(String s, View view) {
                    // Shows the placeholder when loading starts, so a recycled row does not keep
                    // its previous thumbnail.
                    holder.thumbnail.setImageResource(R.drawable.no_media);
                                super.onLoadingStarted(s, view);
                }
            });
            if (multiSelectEnabled)
                holder.selectedMark.setSelected(items.get(position).selected);
        }catch(Exception e) {
            e.printStackTrace();
        }
        return view;
    }
}
