/*
 * Single callback that receives the View whose image was tapped.
 */
package com.belritra.mobile1.adapters.viewhelper;

import android.view.View;

public interface ImageTapListener {
    public void onImageTapped(View view);
}
