/*
 * Builds the pages of a horizontal image strip for one item condition, where each page is a
 * thumbnail of a stored image or, at position 0, an add-image placeholder, and every tap is handed
 * to the hosting activity. The constructor may insert that placeholder into the caller's list, so
 * the list grows by one and every stored image moves one position right. Each page's image carries
 * an ImageTag with the id, the path, whether it is a real image and whether it may be deleted, for
 * the tap handler to read.
 */
package com.belritra.mobile1.adapters;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belritra.mobile1.R;
import com.belritra.mobile1.adapters.viewhelper.ImageTag;
import com.belritra.mobile1.adapters.viewhelper.ImageTapListener;
import com.belritra.mobile1.framework.BitmapLoader;
import com.belritra.mobile1.model.ImageIdentifier;

import java.util.ArrayList;

/*
 * A Swipe Adapter that displays all the images related to the Exception with indicator.
 * Pages are narrowed through getPageWidth so that more than one image is visible at a time.
 */
public class ImagePagerAdapter extends PagerAdapter{

    private final ArrayList<ImageIdentifier> filePaths;
    private final Activity activity;
    private final boolean canDeleteImage;

    /**
     * A placeholder with a null path goes in at index 0 only when adding is allowed and fewer than
     * 5 entries exist: with 4 images the list becomes 5, with 5 nothing is added. The list passed
     * in is itself modified.
     */
    public ImagePagerAdapter(Activity activity, boolean canAddImage, boolean canDeleteImage, Long parentModelId, ArrayList<ImageIdentifier> filePaths) {
        this.activity = activity;
        this.canDeleteImage = canDeleteImage;
        this.filePaths = filePaths;

        if(canAddImage && this.filePaths.size() < 5) {
            this.filePaths.add(0,new ImageIdentifier(parentModelId,null));
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        final LayoutInflater layoutInflater = this.activity.getLayoutInflater();
        // Inflated without a parent and attached to the container by hand below, since
        // instantiateItem must add the page itself.
        LinearLayout view = (LinearLayout) layoutInflater.inflate(R.layout.row_image_viewer,null);

        final ImageView imageView = (ImageView) view.findViewById(R.id.viewpager_image);
        final ImageIdentifier identifier = filePaths.get(position);
        // The placeholder is recognised by position 0 together with a null path.
        final boolean addNewImagePlaceHolder = position == 0 && identifier.filePath == null;

        if(addNewImagePlaceHolder) {
            // The small add image is used when the placeholder is the only page, the tap variant
            // when images follow it.
            imageView.setImageResource(filePaths.size() == 1 ? R.drawable.add_image_small : R.drawable.add_image_tap);
        }
        else {
            imageView.setImageBitmap(BitmapLoader.loadThumbnail(identifier.filePath));
        }

        imageView.setTag(R.string.ModelId, new ImageTag(identifier.id, !addNewImagePlaceHolder, identifier.filePath, this.canDeleteImage));

        // The activity is cast to ImageTapListener at tap time, so the activity given to the
        // constructor must implement that interface.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ImageTapListener)activity).onImageTapped(view);
            }
        });

        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return filePaths.size();
    }

   @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    @Override
    public float getPageWidth(int position) {
        // One page fills the pager; with two or more, each page takes 0.6 of the width, so about
        // one and two-thirds pages are visible and the next one peeks in.
        return getCount() == 1 ? 1.0f : 0.6f;
    }
}
