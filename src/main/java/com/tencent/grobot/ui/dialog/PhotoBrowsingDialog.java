/*
 * Shows a full-screen dialog that pages through image URLs, with a row of dots marking the current
 * page and an optional button that saves the shown image. SafeDialog's constructor calls initView,
 * which inflates the layout and finds the pager, save button and dot row, and then initData, which
 * attaches the adapter, the page listener and the save button. Callers then pass the URLs to
 * setImagesAndShow, which refreshes the pages, moves to the chosen one, rebuilds the dots and
 * shows the dialog. A page change moves curPosition and the dots, while the adapter keeps
 * currentView on the page on screen; a save click reads both.
 */
package com.tencent.grobot.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.tencent.grobot.R;
import com.tencent.grobot.common.FastClickUtils;
import com.tencent.grobot.common.FuncUtils;
import com.tencent.grobot.common.ToastUtils;
import com.tencent.grobot.common.ViewUtils;
import com.tencent.grobot.photo.SavePhotoDelegate;
import com.tencent.grobot.system.Threads;
import com.tencent.grobot.ui.ImageBridge;
import com.tencent.grobot.ui.dialog.photoview.OnOutsidePhotoTapListener;
import com.tencent.grobot.ui.dialog.photoview.PhotoView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PhotoBrowsingDialog extends SafeDialog implements View.OnClickListener{

    private PhotoViewPager photoViewPager;
    private ImageView saveBtn;
    private LinearLayout indicatorLayout;
    private PhotoAdapter  photoAdapter;

    private SavePhotoDelegate savePhotoDelegate;
    /**
     * This initializer runs only after SafeDialog's constructor has already called initView and
     * initData, so it replaces the list made in initData. The adapter and the page listener read
     * the field on each use, so they see this list. The view fields above have no initializer,
     * which is why the values initView gives them survive.
     */
    private ArrayList<String> imageUrls = new ArrayList<>();
    /**
     * Index of the selected page, which onClick uses to pick the URL to save; oldPosition holds
     * the index from before the last page change.
     */
    private int curPosition = 0;
    private int oldPosition = 0;
    private PhotoView currentView;

    /**
     * Custom dot colours apply only when both this and unfocusColor are non-empty; empty keeps the
     * drawables' own colours.
     */
    private String focusColor = "";   // 圆点选中背景色
    private String unfocusColor = "";  // 圆点未选中背景色


    public PhotoBrowsingDialog(Context context) {
        super(context);

    }

    @Override
    protected void initView() {
        // 看图时全屏显示
        setFullScreen(true);
        final Window window = getWindow();
        if (window == null)
            return;
        final Context context = FuncUtils.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        Resources resources = context.getResources();

        savePhotoDelegate = new SavePhotoDelegate(context);

        window.setContentView(inflater.inflate(R.layout.dialog_photo_browsing, null));
        window.setBackgroundDrawable(resources.getDrawable(R.drawable.dialog_full_bg));

        photoViewPager = (PhotoViewPager)window.findViewById(R.id.photoBrowsing);
        saveBtn = (ImageView) window.findViewById(R.id.savePhoto);
        indicatorLayout = (LinearLayout) window.findViewById(R.id.indicator);

    }

    @Override
    protected void initData() {
        // 看图时全屏显示
        setFullScreen(true);

        imageUrls = new ArrayList<String>();
        photoAdapter = new PhotoAdapter();
        photoViewPager.setAdapter(photoAdapter);
        photoViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int position) {
                // Ignores positions past the URL list, so the dot update never runs for a page
                // that has no URL.
                if(position < imageUrls.size()){
                    updateIndicator(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // onClick is registered only here, so the dialog's own click handler serves the save
        // button alone. It is never set up when the delegate reports saving as unavailable.
        if (savePhotoDelegate.isAvailable()) {
            saveBtn.setVisibility(View.VISIBLE);
            saveBtn.setOnClickListener(this);
        } else {
            saveBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(final View view) {
        if (FastClickUtils.isFastClick()) {
            return;
        }
        // Without storage permission nothing is saved: the user sees a toast, permission is
        // requested, and a later tap has to try again.
        if (!savePhotoDelegate.checkStoragePermission()) {
            ToastUtils.getInstance().showTextToast(context, context.getString(R.string.need_open_album_permission), Toast.LENGTH_SHORT);
            savePhotoDelegate.requestStoragePermission();
            return;
        }
        // The save event is reported before any save attempt, and a failure to build or report it
        // does not stop the save.
        try {
            JSONObject object = new JSONObject();
            object.put("eventType", "1002");
            object.put("itemId", "7044");
            FuncUtils.reportLog(object.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        boolean isSuccess = false;

        // The save goes ahead only when curPosition is inside the list and the page on screen
        // already holds a drawable. Otherwise isSuccess stays false and the failure toast is
        // shown.
        if(curPosition < imageUrls.size()){
            if(currentView != null){
                Drawable drawable = currentView.getDrawable();
                if (drawable != null) {
                    String imageUrl = imageUrls.get(curPosition);
                    if(!TextUtils.isEmpty(imageUrl)){
                        String[] urls = imageUrl.split("/");
                        String fileName = urls[urls.length - 2] + urls[urls.length - 1] +"_"+System.currentTimeMillis();
                        isSuccess = savePhotoDelegate.savePhoto(drawable, fileName);
                    }
                }
            }

        }
        final int tips = isSuccess ? R.string.dialog_save_photo_suc : R.string.dialog_save_photo_fail;
        // The result toast is posted to the main-looper handler so it is shown on the UI thread.
        Threads.mainThread().post(new Runnable() {
            @Override
            public void run() {
                Context context = FuncUtils.getContext();
                ToastUtils.getInstance().showTextToast(context, context.getString(tips), Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * Moves the focused look from the dot at the previous position to the dot at the new position.
     * For example, going from 0 to 2 gives dot 0 dialog_pic_unfocus and dot 2 dialog_pic_focus.
     * curPosition is updated even when either dot is missing, and in that case the dots are left
     * as they were.
     */
    private void updateIndicator(final int position){
        oldPosition = curPosition;
        curPosition = position;
        View oldView = indicatorLayout.getChildAt(oldPosition);
        View newView = indicatorLayout.getChildAt(position);

        if(oldView != null && newView != null){
            Context context = FuncUtils.getContext();
            Resources resources = context.getResources();
            ((ImageView)oldView).setBackgroundDrawable(resources.getDrawable(R.drawable.dialog_pic_unfocus));
            ((ImageView)newView).setBackgroundDrawable(resources.getDrawable(R.drawable.dialog_pic_focus));

            if (!TextUtils.isEmpty(focusColor) && !TextUtils.isEmpty(unfocusColor)) {
                // Custom colours are applied only on API 26 and above, by recolouring the dots'
                // backgrounds, which are cast to GradientDrawable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    GradientDrawable oldBackground = (GradientDrawable) ((ImageView) oldView).getBackground();
                    GradientDrawable newBackground = (GradientDrawable) ((ImageView) newView).getBackground();
                    if (oldBackground != null) {
                        oldBackground.setColor(Color.parseColor(unfocusColor));
                        ((ImageView) oldView).setBackground(oldBackground);
                    }
                    if (newBackground != null) {
                        newBackground.setColor(Color.parseColor(focusColor));
                        ((ImageView) newView).setBackground(newBackground);
                    }
                }
            }
        }
    }

    /**
     * A null or empty list does nothing, not even show the dialog. The adapter is refreshed before
     * setCurrentItem so the pager knows the new page count. The dots are rebuilt after that,
     * because initIndicate reads the pager's current item to choose the focused dot.
     */
    public void setImagesAndShow(List<String> images, int curPosition){
        if (images != null && images.size() > 0) {
            this.curPosition = curPosition;
            if (this.imageUrls != null) {
                this.imageUrls.clear();
            } else {
                this.imageUrls = new ArrayList<String>();
            }
            this.imageUrls.addAll(images);
            if(this.photoViewPager != null){
                this.photoAdapter.notifyDataSetChanged();
            }
            // A position past the list leaves the pager where it is, but curPosition keeps that
            // value until the next page change, and onClick's range check then saves nothing.
            if(this.photoViewPager != null && curPosition < this.imageUrls.size()){
                this.photoViewPager.setCurrentItem(curPosition);
            }
            if(this.indicatorLayout !=null ){
                initIndicate();
            }
            super.showCustomDialog();
        }
    }

    public void setSaveBntImage(String imageUrl){
        // Ids of -1 mean no placeholder or error drawable, and -1 is passed through as the
        // fitCenter value.
        ImageBridge.loadImage(context, imageUrl, -1, -1, -1, saveBtn);
    }

    /**
     * The colours are kept for later calls, but the dots are rebuilt now only if URLs are already
     * set.
     */
    public void setDotImageColor(String focusColor, String unfocusColor) {
        this.focusColor = focusColor;
        this.unfocusColor = unfocusColor;
        initIndicate();
    }

    /**
     * Rebuilds one 10dp dot per URL, with an 11dp gap before every dot except the first. The dot
     * matching the pager's current item gets the focused drawable and, on API 26 and above, the
     * focus colour.
     */
    private void initIndicate(){
        if (imageUrls != null && imageUrls.size() > 0) {
            indicatorLayout.removeAllViews();
            for (int i = 0; i < imageUrls.size(); ++i) {
                ImageView img = new ImageView(context);
                LinearLayout.LayoutParams imgLp = new LinearLayout.LayoutParams(ViewUtils.dip2px(context, 10f), ViewUtils.dip2px(context, 10f));
                if (i != 0)
                    imgLp.leftMargin = ViewUtils.dip2px(context, 11f);
                img.setLayoutParams(imgLp);
                img.setScaleType(ImageView.ScaleType.CENTER);
                img.setBackgroundDrawable((context.getResources().getDrawable(i == photoViewPager.getCurrentItem() ? R.drawable.dialog_pic_focus : R.drawable.dialog_pic_unfocus)));

                if (!TextUtils.isEmpty(focusColor) && !TextUtils.isEmpty(unfocusColor) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        GradientDrawable myGrad = (GradientDrawable)img.getBackground();
                        if (myGrad != null) {
                            if (i == photoViewPager.getCurrentItem())
                                myGrad.setColor(Color.parseColor(focusColor));
                            else
                                myGrad.setColor(Color.parseColor(unfocusColor));
                            img.setBackground(myGrad);
                        }
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                        focusColor = "";
                        unfocusColor = "";
                    }
                }
                indicatorLayout.addView(img);
            }
        }
    }

    @Override
    public void dismissCustomDialog() {
        // Navigation is hidden on the host Activity before the dialog closes, and the close event
        // is reported afterwards.
        if (context instanceof Activity) {
            FuncUtils.hideVirtualNavigation((Activity) context);
        }
        super.dismissCustomDialog();
        try {
            JSONObject object = new JSONObject();
            object.put("eventType", "1003");
            object.put("itemId", "7043");
            FuncUtils.reportLog(object.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    class PhotoAdapter extends PagerAdapter{

        @Override
        public int getCount() {
            return imageUrls == null ? 0 : imageUrls.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (object instanceof View) {
                container.removeView((View) object);
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // Each page is a new PhotoView that loads its URL, is added to the container and is
            // returned as the page key. Tapping the photo or the area outside it closes the
            // dialog.
            if (position < getCount()) {
                final String url = imageUrls.get(position);
                PhotoView photoView = new PhotoView(context);
                photoView.setOnOutsidePhotoTapListener(new OnOutsidePhotoTapListener() {
                    @Override
                    public void onOutsidePhotoTap(ImageView imageView) {
                        dismissCustomDialog();
                    }
                });
                photoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismissCustomDialog();
                    }
                });
                ImageBridge.loadImage(context, url, -1, -1, -1, photoView);
                container.addView(photoView);
                return photoView;
            } else {
                return super.instantiateItem(container, position);
            }
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            if (object instanceof  PhotoView) {
                // Tracks the page on screen so the save button reads the drawable the user is
                // looking at.
                currentView = (PhotoView) object;
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged drop and re-create every page, so a new URL
            // list is loaded in full instead of reusing old views.
            return POSITION_NONE;
        }


        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }
    }

}
