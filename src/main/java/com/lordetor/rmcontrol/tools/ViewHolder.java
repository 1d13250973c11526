/*
 * Wraps one inflated adapter item view so that recycled views reuse their holder and its cached
 * child lookups. getInstance inflates a new holder when no convertView is given; otherwise it
 * fetches the holder stored in the view's tag and updates its position. Setters find children
 * through getView, skip ids that are not found, and mostly return the holder for chaining.
 */
package com.lordetor.rmcontrol.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewHolder {

    private SparseArray<View> mItemViews;
    private View mItemView;
    private int mPosition;

    public ViewHolder(Context context, ViewGroup parent, int layoutId, int position) {
        mPosition = position;
        mItemViews = new SparseArray<>();
        // Inflated with the parent for layout params but not attached; the tag links the view back
        // to this holder for later reuse.
        mItemView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        mItemView.setTag(this);
    }

    public static ViewHolder getInstance(Context context, View convertView, ViewGroup parent
            , int layoutId, int position) {
        if (convertView == null) {
            return new ViewHolder(context, parent, layoutId,position);
        } else {
            // convertView must have come from this class, since its tag is cast to ViewHolder.
            ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            viewHolder.mPosition = position;
            return viewHolder;
        }
    }

    public <T extends View> T getView(int viewID) {
        View view = mItemViews.get(viewID);
        // A null from findViewById is cached too, but this null check means that id is searched
        // again on the next call.
        if (null == view) {
            view = mItemView.findViewById(viewID);
            mItemViews.put(viewID, view);
        }
        // Unchecked cast: the target type comes from the caller's assignment, so a wrong type
        // fails there with ClassCastException.
        return (T) view;
    }

    public View getItemView(){
        return mItemView;
    }

    public void setVisible(int viewID, int visible) {
        View view = getView(viewID);
        if (view != null) {
            view.setVisibility(visible);
        }
    }

    public ViewHolder setTextView(int viewID, String str) {
        TextView tv = this.getView(viewID);
        if (tv != null) {
            tv.setText(str);
        }
        return this;
    }

    /**
     * Must not target the item's own root id, because that view's tag holds this holder and
     * getInstance reads it back.
     */
    public ViewHolder setTag(int viewID, String tag) {
        View view = getView(viewID);
        if (view != null) {
            view.setTag(tag);
        }
        return this;
    }

    public ViewHolder setImageView(int viewID, int resID) {
        ImageView iv = this.getView(viewID);
        if (iv != null) {
            iv.setImageResource(resID);
        }
        return this;
    }

    public ViewHolder setCheckBox(int viewID, boolean checked) {
        CheckBox checkBox = this.getView(viewID);
        if (checkBox != null) {
            checkBox.setChecked(checked);
        }
        return this;
    }

    public ViewHolder setImageBitmap(int viewId, Bitmap bm) {
        ImageView view = getView(viewId);
        if (null != view) {
            view.setImageBitmap(bm);
        }
        return this;
    }

    public ViewHolder setImageUri(int viewId,String uri) {
        ImageView view = getView(viewId);
        return this;
    }

    public int getPosition() {
        return mPosition;
    }

    public void setBackground(int viewID,int resID){
        View view = getView(viewID);
        if (view != null) {
            // resID is applied as a color value, not looked up as a resource.
            view.setBackgroundColor(resID);
        }
    }


}
