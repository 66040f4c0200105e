/*
 * Shows three kinds of dialog from static helpers: a shared splash dialog, a back/exit dialog, and
 * the rating dialog from KCSRateDialog. The splash dialog lives in one static field. showSplash
 * builds it only when the field is null, and hideSplash dismisses it and clears the field, so the
 * next showSplash builds a new one with the context given then. Each Handler here posts to the
 * calling thread's Looper, so these methods must be called on a thread that has one, such as the
 * main thread.
 */
package com.zenrito.gameopsne;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.zenrito.gameopsne.interfaces.RateUsCallbacks;

public class KCS {

    // holds the reference for the splash dialog
    private static Dialog splashDialog = null;

    public static void hideSplash() {
        if (splashDialog != null) {
            splashDialog.dismiss();
            // Clearing the field makes a second hideSplash call, from the delayed task or a
            // caller, do nothing.
            splashDialog = null;
        }
    }

    /**
     * instantiate the splash dialog in case we do not have it yet
     */
    private static void initSplashDialog(Context ctx) {
        if (splashDialog == null) {
            // While this dialog exists, a context passed to a later showSplash call is ignored.
            splashDialog = new Dialog(ctx);
            splashDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            splashDialog.getWindow() .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            splashDialog.setContentView(R.layout.splash_layout);
            splashDialog.setCanceledOnTouchOutside(false);
        }
    }

    public static void showBackDialog(final Context context) {
        final Dialog mDialog = new Dialog(context);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mDialog.setContentView(R.layout.back_dialog);
        ImageView playBtn = mDialog.findViewById(R.id.main_back_play_btn);
        ImageView exitBtn = mDialog.findViewById(R.id.main_back_exit_btn);
        ImageView closeBtn = mDialog.findViewById(R.id.main_back_close_btn);

        View.OnClickListener backClickListener =  new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.main_back_play_btn:
                        ImageView backgroundIV = mDialog.findViewById(R.id.main_back_dialog_bg);
                        // The background is swapped first so the new image stays on screen during
                        // the 1000 ms before the dismiss.
                        backgroundIV.setImageResource(R.drawable.background_back_home_page);
                        new Handler().postDelayed(new Runnable() {  //show animation
                            @Override
                            public void run() {
                                mDialog.dismiss();
                            }
                        }, 1000);
                        break;
                    case R.id.main_back_close_btn:
                        mDialog.dismiss();
                        break;
                    // The context is cast to Activity here, so exit needs showBackDialog to have
                    // been given an Activity; any other Context throws ClassCastException on this
                    // tap.
                    case R.id.main_back_exit_btn:
                        ((Activity) context).finish();
                        break;
                }

            }
        };

        playBtn.setOnClickListener(backClickListener);
        exitBtn.setOnClickListener(backClickListener);
        closeBtn.setOnClickListener(backClickListener);
        mDialog.show();
    }

    public static void  showRateUsDialog(Context context,RateUsCallbacks rateUsCallbacks) {
        KCSRateDialog kcsRateDialog = new KCSRateDialog(context, R.style.kiziDialogTheme,rateUsCallbacks);
        kcsRateDialog.show();
        kcsRateDialog.setCanceledOnTouchOutside(false);
    }

    public static void showSplash(Context context, int splashDuration) {
        initSplashDialog(context);
        // A hide task is posted on every call. Calling showSplash with 3000 and then again with
        // 5000 hides the shared dialog when the first task runs, about 3000 ms after the first
        // call, and the later task then finds the field null.
        if(splashDialog != null){
            splashDialog.show();
        }

        //hide splash
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                KCS.hideSplash();
            }
        }, splashDuration);
    }
}
