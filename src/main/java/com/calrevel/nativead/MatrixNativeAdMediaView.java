/*
 * Shows the media of one native ad in a single frame. init inflates a layout found by name that
 * holds the banner ImageView, then uses reflection to add a media view for each ad SDK whose class
 * can be loaded. Each setAdView call hides every child and then switches on the ad's channel to a
 * private loader. That loader reflectively unwraps the SDK ad from GenericAd and either gives it
 * to that SDK's media view or shows the banner. Banner images given as a URL are fetched by a
 * Listener, taken from the argument or from the field set by setListener.
 */
package com.calrevel.nativead;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.calrevel.GenericAd;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;

public final class MatrixNativeAdMediaView extends FrameLayout {
    /**
     * Stored before init runs because init, and every loader, uses this context's class loader for
     * all reflective SDK lookups.
     */
    protected Context context;
    protected View rootView;
    /**
     * Each of these three stays null when init cannot load or construct the matching class, so
     * every use of them is guarded by a null check.
     */
    protected ViewGroup fbMediaView;
    protected ViewGroup adMobMediaView;
    protected ViewGroup mobVistaMediaView;
    /**
     * Found by resource name in init and used without a null check everywhere except
     * hideAllMediaViews, so the inflated layout must contain an iv_ad_banner view.
     */
    protected ImageView ivAdBanner;
    /**
     * Default loader for the setAdView overloads that take no Listener; null until setListener is
     * called.
     */
    protected Listener listener;

    /**
     * All three constructors store the context before calling init, because init needs it for
     * inflation and class loading.
     */
    public MatrixNativeAdMediaView(Context context) {
        super(context);
        this.context = context;
        init();
    }


    public MatrixNativeAdMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public MatrixNativeAdMediaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    /**
     * Runs at the start of every setAdView so that a child left VISIBLE by an earlier ad of
     * another channel does not remain on screen; each loader then makes visible only what it
     * needs.
     */
    private void hideAllMediaViews() {
        if (fbMediaView != null) {
            fbMediaView.setVisibility(GONE);
        }
        if (adMobMediaView != null) {
            adMobMediaView.setVisibility(GONE);
        }
        if (mobVistaMediaView != null) {
            mobVistaMediaView.setVisibility(GONE);
        }
        if (ivAdBanner != null) {
            ivAdBanner.setVisibility(GONE);
        }
    }

    /**
     * Reads the app-install and content ads from GenericAd, and the app-install ad takes
     * precedence when both are non-null. When both are null, nothing is shown, because every child
     * is already hidden.
     */
    private void loadAdMobNativeAd(@NonNull GenericAd genericAd, ViewGroup adMobParentView, @NonNull boolean preferVideo, @NonNull boolean attachToParent, Listener listener) {
        // This check sits outside the try, so the exception reaches the caller. Every overload
        // without an adMobParentView argument passes null, so a GAD ad must go through the
        // five-argument overload.
        if(adMobParentView == null) {
            throw new IllegalArgumentException("adView param for AdMobNativeAd is missing!");
        }
        try {
            // getDeclaredMethod finds only methods declared directly on GenericAd's runtime class,
            // including non-public ones, which is why accessibility is forced before invoking.
            Method getNativeAppInstallAdMethod = genericAd.getClass().getDeclaredMethod("getNativeAppInstallAd");
            if (!getNativeAppInstallAdMethod.isAccessible()) {
                getNativeAppInstallAdMethod.setAccessible(true);
            }
            Object admobNativeAppInstallAd = getNativeAppInstallAdMethod.invoke(genericAd);

            Method getNativeContentAdMethod = genericAd.getClass().getDeclaredMethod("getNativeContentAd");
            if (!getNativeContentAdMethod.isAccessible()) {
                getNativeContentAdMethod.setAccessible(true);
            }
            Object admobNativeContentAd = getNativeContentAdMethod.invoke(genericAd);

            if (admobNativeAppInstallAd != null) {
                Class NativeAppInstallAdClass = context.getClassLoader().loadClass("com.google.android.gms.ads.formats.NativeAppInstallAd");
                Method getVideoControllerMethod = NativeAppInstallAdClass.getDeclaredMethod("getVideoController");
                Class MediaViewClass = context.getClassLoader().loadClass("com.google.android.gms.ads.formats.MediaView");
                Class NativeAppInstallAdViewClass = context.getClassLoader().loadClass("com.google.android.gms.ads.formats.NativeAppInstallAdView");
                Method setMediaViewMethod = NativeAppInstallAdViewClass.getDeclaredMethod("setMediaView", MediaViewClass);
                Method setImageViewMethod = NativeAppInstallAdViewClass.getDeclaredMethod("setImageView", View.class);
                Class VideoControllerClass = context.getClassLoader().loadClass("com.google.android.gms.ads.VideoController");
                Method hasVideoContentMethod = VideoControllerClass.getDeclaredMethod("hasVideoContent");
                Object videoController = getVideoControllerMethod.invoke(admobNativeAppInstallAd);
                boolean hasVideoContent = (boolean) hasVideoContentMethod.invoke(videoController);

                // Video is used only when both conditions hold. For example, preferVideo true with
                // hasVideoContent false still takes the image branch.
                if (hasVideoContent && preferVideo) { //show <MediaView>
                    if (adMobMediaView != null) {
                        adMobMediaView.setVisibility(VISIBLE);
                        // The media view is registered with the parent ad view whatever
                        // attachToParent says. If adMobMediaView is null, nothing shows, since the
                        // banner is hidden on the next line.
                        setMediaViewMethod.invoke(adMobParentView, adMobMediaView);
                    }
                    ivAdBanner.setVisibility(GONE);
                } else {
                    if (adMobMediaView != null) {
                        adMobMediaView.setVisibility(GONE);
                    }
                    ivAdBanner.setVisibility(VISIBLE);
                    Method getImagesMethod = NativeAppInstallAdClass.getDeclaredMethod("getImages");
                    List images = (List) getImagesMethod.invoke(admobNativeAppInstallAd);

                    Class imageClass = context.getClassLoader().loadClass("com.google.android.gms.ads.formats.NativeAd$Image");
                    Method getDrawableMethod = imageClass.getDeclaredMethod("getDrawable");
                    Method getUriMethod = imageClass.getDeclaredMethod("getUri");


                    // Only the first image is used. An empty list leaves the banner visible with
                    // whatever drawable an earlier ad left in it.
                    if (images.size() > 0) {
                        Drawable imageDrawable = (Drawable) getDrawableMethod.invoke(images.get(0));
                        if (imageDrawable != null) {
                            ivAdBanner.setImageDrawable(imageDrawable);
                        } else {
                            // This throw is inside the try, so the catch below prints it and the
                            // caller never sees it; no image is loaded.
                            if(listener == null) {
                                throw new IllegalArgumentException("MatrixNativeAdMediaView listener is null");
                            }
                            // When the SDK holds no decoded drawable, the image's URI string is
                            // handed to the listener to load into the banner.
                            listener.loadBanner(getUriMethod.invoke(images.get(0)).toString(), ivAdBanner);
                        }
                    }

                    // Only this flag decides whether the banner is registered as the parent ad
                    // view's image view; the banner is shown either way.
                    if (attachToParent) {
                        setImageViewMethod.invoke(adMobParentView, ivAdBanner);
                    }
                }


            } else if (admobNativeContentAd != null) {
                // Content ads get no video check: the media view is always hidden and the first
                // image goes through the same drawable-or-URI steps as the app-install branch.
                Class NativeContentAdClass = context.getClassLoader().loadClass("com.google.android.gms.ads.formats.NativeContentAd");
                Class NativeContentAdViewClass = context.getClassLoader().loadClass("com.google.android.gms.ads.formats.NativeContentAdView");
                Method setImageViewMethod = NativeContentAdViewClass.getDeclaredMethod("setImageView", View.class);

                if (adMobMediaView != null) {
                    adMobMediaView.setVisibility(GONE);
                }

                ivAdBanner.setVisibility(VISIBLE);
                Method getImagesMethod = NativeContentAdClass.getDeclaredMethod("getImages");
                List images = (List) getImagesMethod.invoke(admobNativeContentAd);


                Class imageClass = context.getClassLoader().loadClass("com.google.android.gms.ads.formats.NativeAd$Image");
                Method getDrawableMethod = imageClass.getDeclaredMethod("getDrawable");
                Method getUriMethod = imageClass.getDeclaredMethod("getUri");


                if (images.size() > 0) {
                    Drawable imageDrawable = (Drawable) getDrawableMethod.invoke(images.get(0));
                    if (imageDrawable != null) {
                        ivAdBanner.setImageDrawable(imageDrawable);
                    } else {
                        if(listener == null) {
                            throw new IllegalArgumentException("MatrixNativeAdMediaView listener is null");
                        }
                        listener.loadBanner(getUriMethod.invoke(images.get(0)).toString(), ivAdBanner);
                    }
                }

                if (attachToParent) {
                    setImageViewMethod.invoke(adMobParentView, ivAdBanner);
                }

            }

        } catch (Exception e) {
            // Missing SDK classes, reflective lookup failures, cast errors and the listener checks
            // inside the try all end here. The children keep whatever visibility was set before
            // the failure.
            e.printStackTrace();
        }

    }


    /**
     * Always shows the banner. The listener check is outside the try, so a null listener is thrown
     * to the caller after the banner has already been made visible.
     */
    private void loadCloudtechNativeAd(@NonNull GenericAd genericAd, Listener listener) {
        ivAdBanner.setVisibility(VISIBLE);
        if(listener == null) {
            throw new IllegalArgumentException("MatrixNativeAdMediaView listener is null");
        }

        try {
            // The accessor is looked up on GenericAd's runtime class without forcing
            // accessibility, and the image URL is read from its result through the class loaded
            // next.
            Object ctNativeAd = genericAd.getClass().getDeclaredMethod("getCtAdvanceNative").invoke(genericAd);

            Class ctAdvanceNativeClass = context.getClassLoader().loadClass("com.cloudtech.ads.core.CTAdvanceNative");
            Method getImageUrlMethod = ctAdvanceNativeClass.getDeclaredMethod("getImageUrl");
            String coverImageUrl = (String) getImageUrlMethod.invoke(ctNativeAd);
            listener.loadBanner(coverImageUrl, ivAdBanner);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Here preferVideo alone picks the media view or the banner; no video-content check is made
     * before showing the media view.
     */
    private void loadFacebookNativeAd(@NonNull GenericAd genericAd, @NonNull boolean preferVideo, Listener listener) {
        try {
            Object fbNativeAd = genericAd.getClass().getDeclaredMethod("getNativeAd").invoke(genericAd);
            if (preferVideo) {
                ivAdBanner.setVisibility(GONE);
                if (fbMediaView != null) {
                    fbMediaView.setVisibility(VISIBLE);
                    Class MediaViewClass = Class.forName(fbMediaView.getClass().getName());
                    // setNativeAd is looked up with the ad object's exact runtime class as its
                    // parameter type, so the lookup succeeds only if the media view declares it
                    // with that type.
                    Method method = MediaViewClass.getDeclaredMethod("setNativeAd", fbNativeAd.getClass());
                    method.invoke(fbMediaView, fbNativeAd);
                }
            } else {
                ivAdBanner.setVisibility(VISIBLE);
                if (fbMediaView != null) {
                    fbMediaView.setVisibility(GONE);
                }

                if(listener == null) {
                    throw new IllegalArgumentException("MatrixNativeAdMediaView listener is null");
                }

                Method getAdCoverImageMethod = fbNativeAd.getClass().getDeclaredMethod("getAdCoverImage");
                // The image type is loaded through the ad object's own class loader, and its
                // getUrl result is passed to the listener as the cover image.
                Method getFbImageUrlMethod = fbNativeAd.getClass().getClassLoader().loadClass("com.facebook.ads.NativeAd$Image").getDeclaredMethod("getUrl");
                Object fbNativeAdImage = getAdCoverImageMethod.invoke(fbNativeAd);
                String imageUrl = (String)getFbImageUrlMethod.invoke(fbNativeAdImage);
                listener.loadBanner(imageUrl, ivAdBanner);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike most loaders, a null listener is skipped without an exception: the banner is shown
     * but no image is requested.
     */
    private void loadDuNativeAd(@NonNull GenericAd genericAd, Listener listener) {
        try {
            // Loading the SDK class comes first, so if it is absent the catch is reached before
            // the banner is made visible.
            Class duNativeAdClass = context.getClassLoader().loadClass("com.duapps.ad.DuNativeAd");
            Object duNativeAd = genericAd.getClass().getDeclaredMethod("getNativeAd").invoke(genericAd);

            ivAdBanner.setVisibility(VISIBLE);
            if(listener != null) {
                Method getImageUrlMethod = duNativeAdClass.getDeclaredMethod("getImageUrl");
                String imageUrl = (String)getImageUrlMethod.invoke(duNativeAd);
                listener.loadBanner(imageUrl, ivAdBanner);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * getImageUrl and setNativeAd are both resolved against the Campaign class loaded from the
     * context, so the object returned by getCampaign must be an instance of that class for invoke
     * to succeed.
     */
    private void loadMobVistaNativeAd(@NonNull GenericAd genericAd, @NonNull boolean preferVideo, Listener listener) {
        try {
            Class CampaignClass = context.getClassLoader().loadClass("com.mintegral.msdk.out.Campaign");
            Object mobVistaCampaign = genericAd.getClass().getDeclaredMethod("getCampaign").invoke(genericAd);

            if (preferVideo) {
                ivAdBanner.setVisibility(GONE);
                if (mobVistaMediaView != null) {
                    mobVistaMediaView.setVisibility(VISIBLE);
                    Class MediaViewClass = Class.forName(mobVistaMediaView.getClass().getName());
                    Method method = MediaViewClass.getDeclaredMethod("setNativeAd", CampaignClass);
                    method.invoke(mobVistaMediaView, mobVistaCampaign);
                }
            } else {
                ivAdBanner.setVisibility(VISIBLE);
                if (mobVistaMediaView != null) {
                    mobVistaMediaView.setVisibility(GONE);
                }

                if(listener == null) {
                    throw new IllegalArgumentException("MatrixNativeAdMediaView listener is null");
                }
                Method getImageUrlMethod = CampaignClass.getDeclaredMethod("getImageUrl");
                String coverImageUrl = (String) getImageUrlMethod.invoke(mobVistaCampaign);
                listener.loadBanner(coverImageUrl, ivAdBanner);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The media URL getter is resolved on the ad object's runtime class. A null listener is thrown
     * inside the try, so it is only printed.
     */
    private void loadAdxNativeAd(@NonNull GenericAd genericAd, Listener listener) {
        try {
            Object adxNativeAd = genericAd.getClass().getDeclaredMethod("getNativeAd").invoke(genericAd);
            ivAdBanner.setVisibility(VISIBLE);
            if(listener == null) {
                throw new IllegalArgumentException("MatrixNativeAdMediaView listener is null");
            }


            Method getAdMediaUrlMethod = adxNativeAd.getClass().getDeclaredMethod("getAdMediaUrl");
            String coverImageUrl = (String) getAdMediaUrlMethod.invoke(adxNativeAd);
            listener.loadBanner(coverImageUrl, ivAdBanner);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always takes the banner path: the image URL read from the ad object is given to the
     * listener, and a null listener is caught and printed.
     */
    private void loadAlNativeAd(@NonNull GenericAd genericAd, @NonNull boolean preferVideo, Listener listener) {
        try {
            Object alNativeAd = genericAd.getClass().getDeclaredMethod("getNativeAd").invoke(genericAd);

            ivAdBanner.setVisibility(VISIBLE);
            if(listener == null) {
                throw new IllegalArgumentException("MatrixNativeAdMediaView listener is null");
            }
            Method getImageUrlMethod = alNativeAd.getClass().getDeclaredMethod("getImageUrl");
            String coverImage = (String) getImageUrlMethod.invoke(alNativeAd);
            listener.loadBanner(coverImage, ivAdBanner);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void init() {
        // The layout and the id are resolved by name at run time from the host package. Passing
        // this as root attaches the inflated layout as the first child.
        rootView = View.inflate(getContext(), getResources().getIdentifier("layout_native_ad_media", "layout", getContext().getPackageName()), this);
        ivAdBanner = (ImageView) rootView.findViewById(getResources().getIdentifier("iv_ad_banner", "id", getContext().getPackageName()));


        // Each SDK's media view is added only when that SDK is on the classpath
        FrameLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Media views are added after the layout, so this FrameLayout draws them above the banner.
        // All three share this one MATCH_PARENT params object, and each block is independent, so
        // one missing SDK does not stop the others.
        try {
            Class MediaViewClass = context.getClassLoader().loadClass("com.facebook.ads.MediaView");
            Constructor constructor = MediaViewClass.getDeclaredConstructor(Context.class);
            fbMediaView = (ViewGroup) constructor.newInstance(context);
            fbMediaView.setLayoutParams(params);

            addView(fbMediaView);
        } catch (Exception e) {
        }


        try {
            Class MediaViewClass = context.getClassLoader().loadClass("com.google.android.gms.ads.formats.MediaView");
            Constructor constructor = MediaViewClass.getDeclaredConstructor(Context.class);
            adMobMediaView = (ViewGroup) constructor.newInstance(context);
            adMobMediaView.setLayoutParams(params);

            addView(adMobMediaView);
        } catch (Exception e) {
        }

        try {
            Class MediaViewClass = context.getClassLoader().loadClass("com.mintegral.msdk.nativex.view.MTGMediaView");
            Constructor constructor = MediaViewClass.getDeclaredConstructor(Context.class);
            mobVistaMediaView = (ViewGroup) constructor.newInstance(context);
            mobVistaMediaView.setLayoutParams(params);

            addView(mobVistaMediaView);
        } catch (Exception e) {
        }
    }

    /**
     * Falls through the chain below with the stored listener, preferVideo true, attach true and a
     * null parent. A GAD ad therefore fails the parent check in the AdMob loader.
     */
    public void setAdView(@NonNull GenericAd genericAd) {
        setAdView(genericAd, listener);
    }

    public void setAdView(@NonNull GenericAd genericAd, ViewGroup adMobParentView, @NonNull boolean preferVideo, @NonNull boolean attachToAdMobParentView) {
        setAdView(genericAd, adMobParentView, preferVideo, attachToAdMobParentView, listener);
    }

        /**
         * Every public overload ends here. Channels not listed in the switch leave all children
         * hidden and do nothing else.
         */
        public void setAdView(@NonNull GenericAd genericAd, ViewGroup adMobParentView, @NonNull boolean preferVideo, @NonNull boolean attachToAdMobParentView, Listener listener) {
        hideAllMediaViews();

        switch (genericAd.getChannel()) {
            case AL:
                loadAlNativeAd(genericAd, preferVideo, listener);
                break;
            case GAD:
                loadAdMobNativeAd(genericAd, adMobParentView, preferVideo, attachToAdMobParentView, listener);
                break;
            case FAN:
                loadFacebookNativeAd(genericAd, preferVideo, listener);
                break;
            case MVT:
                loadMobVistaNativeAd(genericAd, preferVideo, listener);
                break;
            case ADX:
                loadAdxNativeAd(genericAd, listener);
                break;
            case DAP:
                loadDuNativeAd(genericAd, listener);
                break;

            case YM:
                loadCloudtechNativeAd(genericAd, listener);
                break;
        }
    }

    /**
     * Uses the stored listener, so setListener must have been called first or the url overload
     * throws.
     */
    public void setAdView(@NonNull String url) {
        setAdView(url, listener);
    }

    /**
     * Fills in the defaults preferVideo true and attach true.
     */
    public void setAdView(@NonNull GenericAd genericAd, Listener listener) {
        setAdView(genericAd, true, true, listener);
    }

    public void setAdView(@NonNull GenericAd genericAd, @NonNull boolean preferVideo) {
        setAdView(genericAd, preferVideo, listener);
    }

    /**
     * Fills in attach true, which matters only for a GAD ad, and that path also needs a parent.
     */
    public void setAdView(@NonNull GenericAd genericAd, @NonNull boolean preferVideo, Listener listener) {
        setAdView(genericAd, preferVideo, true, listener);
    }

    public void setAdView(@NonNull GenericAd genericAd, @NonNull boolean preferVideo, @NonNull boolean attachToAdMobParentView) {
        setAdView(genericAd, preferVideo, attachToAdMobParentView, listener);
    }

    /**
     * Passes a null parent, so this overload suits every channel except GAD.
     */
    public void setAdView(@NonNull GenericAd genericAd, @NonNull boolean preferVideo, @NonNull boolean attachToAdMobParentView, Listener listener) {
        setAdView(genericAd, null, preferVideo, attachToAdMobParentView, listener);
    }


    /**
     * Shows a banner from a bare URL with no ad object. The check is not inside a try, so a null
     * listener is thrown to the caller after the banner has been made visible.
     */
    public void setAdView(@NonNull String url, Listener listener) {
        hideAllMediaViews();

        ivAdBanner.setVisibility(VISIBLE);
        if(listener != null) {
            listener.loadBanner(url, ivAdBanner);
        } else {
            throw new IllegalArgumentException("MatrixNativeAdMediaView listener is null");
        }
    }


    public Listener getListener() {
        return listener;
    }

    public void setListener(@NonNull Listener listener) {
        this.listener = listener;
    }

    /**
     * Image fetching is left to the implementer, which receives the URL and the banner view to
     * fill. The URL may be null if an SDK getter returned null.
     */
    public interface Listener {
        void loadBanner(String url, ImageView imageView);
    }


}
