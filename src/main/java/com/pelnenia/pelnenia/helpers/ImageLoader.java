/*
 * Loads remote images into ImageViews with Picasso. loadImage scales a height query parameter to
 * the screen density, cancels any pending load for the view, and retries a failed http URL once
 * over https. loadLogo fetches a post's picture as a bitmap and steps down to smaller image links
 * when a decoded bitmap is too big. It remembers the link that worked.
 */
package com.pelnenia.pelnenia.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.widget.ImageView;

import com.quavonix.util.BackgroundRunner;
import com.pelnenia.pelnenia.database.Post;
import com.noticesoftware.PelneNia.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.IOException;

public class ImageLoader {

    public static void loadImage(String url, Boolean transform, ImageView imageView, Context context) {
        loadImage(url, transform, imageView, null, context);
    }

    public static void loadImage(String url, Boolean transform, ImageView imageView, GradientDrawable gradientDrawable, Context context) {
        //Update image size to take into account density
        int resMult = 1;
        double resolution = context.getResources().getDisplayMetrics().density;

        // Buckets density into 1x, 2x or 3x; a density of 2.0 gives 2, so the height becomes 56.
        if(resolution < 1.5) {
            resMult = 1;
        } else if(resolution < 2.5) {
            resMult = 2;
        } else {
            resMult = 3;
        }

        if(url != null) {
            // Everything from "&h=" on is replaced, later parameters included, so "...&h=100&w=50"
            // on a 3x screen becomes "...&h=84".
            int index = url.indexOf("&h=");
            if(index >= 0) {
                url = url.substring(0, index) + "&h=" + resMult*28;
            }
        }

        // Cancelling first stops an older load for a reused view from finishing over this one,
        // even when url is null or empty.
        Picasso.with(context).cancelRequest(imageView);

        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if(url != null && !url.isEmpty()) {
            String finalUrl = url;
            RequestCreator requestCreator = Picasso
                    .with(context)
                    .load(url)
                    .tag(101)
                    .fit()
                    .centerInside();

            if (transform) {
                requestCreator = requestCreator.transform(new IconTransformation());
            }

            requestCreator.into(imageView, new Callback() {
                @Override
                public void onSuccess() {
                    if (gradientDrawable != null) {
                        gradientDrawable.setColor(context.getResources().getColor(R.color.topicIconColor));
                    }
                }

                @Override
                public void onError() {
                    if (finalUrl.startsWith("http://")) {
                        ImageLoader.loadImage(finalUrl.replace("http://", "https://"), transform, imageView, gradientDrawable, context);
                    }
                }
            });
        }
    }

    public static void loadLogo(Post post, ImageView imageView, Context context) {
        loadLogoAttempt(post, imageView, context, 0);
    }

    /**
     * imageAttempt 0 uses the large link, 1 the medium, 2 the small and 3 the plain image. A step
     * whose link equals the large one moves on to the next. A saved thumbnailUrl is used as it is
     * and sets 4, so it is never stepped past.
     */
    public static void loadLogoAttempt(Post post, ImageView imageView, Context context, int imageAttempt) {
        String imageLink = post.thumbnailUrl;

        if (imageLink != null) {
            imageAttempt = 4;
        } else {
            imageLink = post.getLargeImage();

            if (imageAttempt == 1){
                String alternateLink = post.getMediumImage();

                if (!imageLink.equalsIgnoreCase(alternateLink)) {
                    imageLink = alternateLink;
                } else {
                    imageAttempt = 2;
                }
            }

            if (imageAttempt == 2){
                String alternateLink = post.getSmallImage();

                if (!imageLink.equalsIgnoreCase(alternateLink)) {
                    imageLink = alternateLink;
                } else {
                    imageAttempt = 3;
                }
            }

            if (imageAttempt == 3){
                String alternateLink = post.getImage();

                if (!imageLink.equalsIgnoreCase(alternateLink)) {
                    imageLink = alternateLink;
                }
            }
        }

        if (imageLink != null) {
            // A one-element array lets work and done share the bitmap, since captured locals
            // cannot be reassigned.
            Bitmap bmp[] = new Bitmap[1];

            int nextAttempt = imageAttempt + 1;
            String url = imageLink;

            BackgroundRunner.run(new BackgroundRunner.Task() {
                @Override
                public void work() {
                    try {
                        // Picasso's get() blocks until the bitmap is decoded. It throws
                        // IOException on failure, which leaves bmp[0] null and ends the attempt
                        // without a retry.
                        bmp[0] = Picasso.with(context)
                                .load(url)
                                .get();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void done() {
                    if (bmp[0] != null) {
                        // Oversized bitmaps are dropped and the next smaller image is tried
                        if (bmp[0].getByteCount() > 50000000) {
                            bmp[0].recycle();

                            if (nextAttempt < 4) {
                                ImageLoader.loadLogoAttempt(post, imageView, context, nextAttempt);
                            }
                        } else {
                            // Saving the working link makes later calls for this post start from
                            // it and skip the fallback chain.
                            post.thumbnailUrl = url;

                            if (imageView != null) {
                                imageView.setImageBitmap(bmp[0]);
                            } else {
                                bmp[0].recycle();
                            }
                        }
                    }
                }
            });
        }
    }

}
