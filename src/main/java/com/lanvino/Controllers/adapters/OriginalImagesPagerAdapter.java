/*
 * Pages full-size images in a view pager. Each page's view is inflated and attached on demand, and
 * that same view is the key object returned to the pager. isViewFromObject matches by identity and
 * destroyItem removes the view. Image taps report the page position to an optional listener.
 */
package com.lanvino.Controllers.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.lanvino.R;

import java.util.ArrayList;
import java.util.List;

public class OriginalImagesPagerAdapter extends PagerAdapter {
    private final Context context;
    private List<String> imagePaths = new ArrayList<>();
    private OnImageClickListener clickListener;

    public OriginalImagesPagerAdapter(Context context, List<String> imagePaths) {
        this.context = context;
        this.imagePaths = imagePaths;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // Inflated with attachToRoot false because the view is added to the container explicitly
        // below, which instantiateItem must do itself.
        View slideItem = LayoutInflater.from(context).inflate(R.layout.dialog_original_images_list_item, container, false);

        ImageView image = (ImageView) slideItem.findViewById(R.id.dialog_original_images_list_item_image);

        String imagePath = imagePaths.get(position);
        Glide.with(context).load(imagePath).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(image);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    clickListener.onImageClick(position);
                }
            }
        });

        container.addView(slideItem);

        // Returning the view itself as the key is what lets isViewFromObject use a plain identity
        // check.
        return slideItem;
    }

    @Override
    public int getCount() {
        return imagePaths == null ? 0 : imagePaths.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The key is the page view, so removing it from the container is all the cleanup each page
        // needs.
        container.removeView((View) object);
    }

    public void setOnImageClickListener(OnImageClickListener listener) {
        this.clickListener = listener;
    }

    public static interface OnImageClickListener {
        public void onImageClick(int position);
    }
}
