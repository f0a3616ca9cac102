/*
 * Binds a list of Parse records to cells that each show a name and a GIF. getView inflates or
 * recycles a cell, maps the cell's holder to its current position in a shared SparseArray, and
 * sets the text and a per-position background color. It then shows the GIF from a local file if
 * one exists, or else downloads it to a local path first. Download callbacks check that
 * SparseArray so they only draw into a holder that still shows their position.
 */
package com.talranor.gifoji.util;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talranor.gifoji.R;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.parse.ParseObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TextImageAdapter extends BaseAdapter {

    LayoutInflater inflater;
    List<ParseObject> arrGifojis = new ArrayList<ParseObject>();
    Context mContext;

    public TextImageAdapter(Context context, List<ParseObject> arrayGifojis) {
        this.mContext = context;
        inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The caller's list is kept by reference, so getCount and getItem read it directly.
        arrGifojis=arrayGifojis;
    }

    @Override
    public int getCount() {
        return arrGifojis.size();
    }

    @Override
    public Object getItem(int position) {

        return arrGifojis.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View converview, ViewGroup viewGroup) {

        viewHolder holder;

        if (converview == null) {

            converview = inflater.inflate(R.layout.image_text, null);
            holder = new viewHolder();

            holder.ivCategory = (ImageView) converview
                    .findViewById(R.id.ivCategory);
            holder.tvSubCategory = (TextView) converview
                    .findViewById(R.id.tvSubCategory);

            converview.setTag(holder);

        } else {

            holder = (viewHolder) converview.getTag();
            // Clearing the image and text stops a recycled cell from showing the previous item
            // while the new one loads.
            holder.ivCategory.setImageResource(android.R.color.transparent);
            holder.tvSubCategory.setText("");
            // Drop the recycled holder's mapping to its previous position
            int index=holderMap.indexOfValue(holder);
            if(index>=0){
                holderMap.removeAt(index);
            }
        }
        // Each holder maps to one position at a time. If a holder that showed position 3 is reused
        // for 15, the entry for 3 is removed and 15 is added, so a pending download for 3 finds no
        // match.
        holderMap.put(position,holder);
        holder.ivCategory.setBackgroundColor(Color.parseColor(GifojiUtils.getBackgroundColorBasedOnPosition(position)));
        holder.tvSubCategory.setText(arrGifojis.get(position).getString("name"));
        // The local file name is the record's "image" string plus ".gif", and an empty result
        // means it is not cached yet.
        String filepath=GifojiUtils.getExistingFilePath(arrGifojis.get(position).getString("image")+".gif");
        if(!TextUtils.isEmpty(filepath)){
            Ion.with(holder.ivCategory).load(filepath);
        }else{
            // The download is written under GifojiUtils.PATH with the same name, so a later
            // getView for this item can find it at the lookup above.
            String url = MySharedPreferences.getMediaUrl(mContext)
                            +"/"+arrGifojis.get(position).getString("image")+".gif";
            showImage(position,holderMap,url, GifojiUtils.PATH+"/"+arrGifojis.get(position).getString("image")+".gif");
        }

        return converview;
    }
    /**
     * Shared by getView and every download callback.
     */
    SparseArray<viewHolder> holderMap=new SparseArray<viewHolder>();
    private void showImage(final int pos, final SparseArray<viewHolder> holderMap, String url, final String imgPath){
        // The holder is captured now and compared when the download finishes.
        final viewHolder objHolder=holderMap.get(pos);
        Ion.with(mContext).load(url)
                .write(new File(imgPath)).setCallback(new FutureCallback<File>() {
            @Override
            public void onCompleted(Exception e, File file) {
                if(e==null){
                    // Only show the image if the holder still displays this position
                    if(holderMap.get(pos)==objHolder) {
                        Ion.with(objHolder.ivCategory).load(file.getAbsolutePath());
                    }
                }else{
                    Log.e("error is ", "" + e);
                    // On failure only the position's background color is reapplied, and no image
                    // is shown.
                    if(holderMap.get(pos)==objHolder)
                        objHolder.ivCategory.setBackgroundColor(Color.parseColor(GifojiUtils.getBackgroundColorBasedOnPosition(pos)));
                }
            }
        });
    }

    /**
     * Keeps view lookups made once per inflated cell, stored in the cell's tag.
     */
    class viewHolder {
        ImageView ivCategory;
        TextView tvSubCategory;
    }
}
