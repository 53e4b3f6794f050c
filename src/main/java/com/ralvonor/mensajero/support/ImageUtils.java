/*
 * Shows an image in an ImageView with Glide, choosing between a local file and a web address.
 * loadImageInImageViewWithProgressBar asks Utils to resolve the string as a URI to a file. It
 * loads that file when one is found and otherwise treats the string as a remote URL. Both paths
 * skip Glide's disk cache and hide the progress bar once the request has started.
 */
package com.ralvonor.mensajero.support;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.ralvonor.commons.utils.Utils;
import com.ralvonor.mensajero.R;

import java.io.File;

public class ImageUtils {
    private static final String TAG = ImageUtils.class.getCanonicalName();

    private ImageUtils() {
    }

    public static void loadImageInImageViewWithProgressBar(final Context context, final String
            urlPath, ImageView imageView, ProgressBar progressBar) {

        Log.d(TAG, "loadImageInImageViewWithProgressBar");

        // A non-null file sends the image down the local path; null means the string could not be
        // resolved to a file, so it is fetched as a URL.
        File file = Utils.getFileFromUri(context, Uri.parse(urlPath), true);
        if (file != null) {
            showLocalImage(context, file, imageView, progressBar);
        } else {
            showWebImage(context, urlPath, imageView, progressBar);
        }

    }

    /**
     * With DiskCacheStrategy.NONE nothing is written to disk, so a later call downloads the image
     * again. Load failures show a short toast; onLoadFailed returns false, so Glide still runs its
     * own failure handling on the target.
     */
    private static void showWebImage(final Context context, final String webImagePath, ImageView
            imageView, ProgressBar progressBar) {
        Glide.with(context)
                .load(webImagePath)
                .apply(new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .placeholder(R.drawable.placeholder_image_downloading)
                        .fitCenter())
                .transition(DrawableTransitionOptions.withCrossFade())
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable>
                            target, boolean isFirstResource) {
                        Toast.makeText(context, R.string.str_error_view_image, Toast
                                .LENGTH_SHORT).show();
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable>
                            target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(imageView);

        // into() starts an asynchronous load, so the bar is hidden at once, and the placeholder
        // image marks the download while it runs.
        progressBar.setVisibility(View.GONE);

    }

    /**
     * Both caches are skipped and the signature is the current time, which gives every call a new
     * cache key. A file rewritten at the same path is therefore always read again instead of
     * showing an older cached version.
     */
    private static void showLocalImage(final Context context, File file, ImageView imageView,
                                       ProgressBar progressBar) {
        Glide.with(context)
                .load(Uri.fromFile(file))
                .apply(new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .placeholder(R.drawable.placeholder_image_downloading)
                        .signature(new ObjectKey(String.valueOf(System.currentTimeMillis())))
                        .fitCenter())
                .into(imageView);

        progressBar.setVisibility(View.GONE);
    }


}
