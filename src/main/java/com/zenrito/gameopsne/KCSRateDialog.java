/*
 * Runs a one-to-five star rating dialog and reports the outcome through RateUsCallbacks. Tapping a
 * star stores the rating, lights that many stars and enables the rate button. The rate button
 * reports the rating, then sends ratings of at least MIN_RATE_FOR_STORE to the app's store page;
 * lower ratings swap the dialog's content to a thank-you layout with feedback and close buttons.
 * One listener serves both layouts by switching on the tapped view's id. The close button and the
 * back key report that the user did not rate.
 */
package com.zenrito.gameopsne;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.zenrito.gameopsne.interfaces.RateUsCallbacks;

public class KCSRateDialog extends Dialog{
    private boolean isRateBtnEnable = false;
    /**
     * Stays 0 until a star is tapped, then holds 1 to 5.
     */
    private int appRate = 0;
    /**
     * Ratings of 4 and 5 go to the store; ratings of 1 to 3 get the thank-you layout.
     */
    private final int MIN_RATE_FOR_STORE = 4;
    /**
     * GoToPlayStore appends id= and the package name to this string.
     */
    private String storeUrl = "https://play.google.com/store/apps/details?";

    private Context context;
    private ImageView xBtn;
    /**
     * Found only after ShowThankYouDialog loads its layout; until then this and closeFeedbackBtn
     * stay null.
     */
    private ImageView feedbackBtn;
    private ImageView closeFeedbackBtn;
    private ImageView rateBtn;
    private ImageView star1;
    private ImageView star2;
    private ImageView star3;
    private ImageView star4;
    private ImageView star5;

    /**
     * Called on every rate and did-not-rate path without a null check, so a non-null callbacks
     * object is required.
     */
    private RateUsCallbacks rateUsCallbacks;

    public KCSRateDialog(Context context, int theme,RateUsCallbacks rateUsCallbacks) {
        super(context, theme);

        // Include rate_us layout
        this.context = context;
        this.rateUsCallbacks = rateUsCallbacks;
        setContentView(R.layout.rate_us);

        // Locate the stars and buttons within the rate_us layout
        star1 = findViewById(R.id.star1);
        star2 = findViewById(R.id.star2);
        star3 = findViewById(R.id.star3);
        star4 = findViewById(R.id.star4);
        star5 = findViewById(R.id.star5);
        rateBtn = findViewById(R.id.btn_rate_us);
        xBtn = findViewById(R.id.close_dialog_btn);

        //set click listeners
        star1.setOnClickListener(rateListener);
        star2.setOnClickListener(rateListener);
        star3.setOnClickListener(rateListener);
        star4.setOnClickListener(rateListener);
        star5.setOnClickListener(rateListener);
        rateBtn.setOnClickListener(rateListener);
        xBtn.setOnClickListener(rateListener);
        // The rate button starts unclickable and only becomes clickable after a star is chosen, so
        // appRate is never 0 when UserRateApp runs. setOnClickListener makes a view clickable, so
        // this comes after it.
        rateBtn.setClickable(false);

    }

    // Listener for all button click
    private View.OnClickListener rateListener = new View.OnClickListener() {
        public void onClick(View view) {
            switch (view.getId()) {

                case R.id.star1:
                    appRate = 1;
                    isRateBtnEnable = true;
                    // Each star case lights stars 1 through n. For example, star3 passes true,
                    // true, true, false, false, which turns stars 4 and 5 off if an earlier tap
                    // lit them.
                    SetDialogView(true, false, false, false, false);
                    break;

                case R.id.star2:
                    appRate = 2;
                    isRateBtnEnable = true;
                    SetDialogView(true, true, false, false, false);
                    break;

                case R.id.star3:
                    appRate = 3;
                    isRateBtnEnable = true;
                    SetDialogView(true, true, true, false, false);
                    break;

                case R.id.star4:
                    appRate = 4;
                    isRateBtnEnable = true;
                    SetDialogView(true, true, true, true, false);
                    break;

                case R.id.star5:
                    appRate = 5;
                    isRateBtnEnable = true;
                    SetDialogView(true, true, true, true, true);
                    break;

                case R.id.close_dialog_btn:
                    // The callback runs before dismiss, so it still fires if dismiss throws.
                    UserDidntRate();
                    try{
                        dismiss();
                    }catch(Exception ex){
                        Log.e("RateDialog", "Error, onClick : case R.id.close_dialog_btn: "+(ex.getMessage()!=null ? ex.getMessage() : ""));
                    }
                    break;

                case R.id.btn_rate_us:
                    // The rating is reported before branching, so the callback sees it whichever
                    // screen follows. With appRate 4 the store opens; with 3 the thank-you layout
                    // is shown.
                    UserRateApp();
                    if (appRate >= MIN_RATE_FOR_STORE){
                        GoToPlayStore(context);
                    } else {
                        ShowThankYouDialog();
                    }
                    break;

                case R.id.rate_us_feedback_btn:
                    GoToContactWebPage();
                    break;

                case R.id.close_thanks_dialog_btn:
                    try{
                        dismiss();
                    }catch(Exception ex){
                        Log.e("RateDialog", "Error, onClick : case R.id.close_thanks_dialog_btn: "+(ex.getMessage()!=null ? ex.getMessage() : ""));
                    }
                    break;
            }
        }
    };

    private void GoToContactWebPage(){
        String url = "http://site.example/contact";
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        // The dialog is dismissed only after startActivity returns; if that call throws, the
        // dialog stays open.
        context.startActivity(i);
        try{
            dismiss();
        }catch(Exception ex){
            Log.e("RateDialog","Error, GoToContactWebPage: "+(ex.getMessage()!=null ? ex.getMessage() : ""));
        }
    }

    private void GoToPlayStore(Context context) {
        // For package com.zenrito.gameopsne this leaves the base address followed by
        // id=com.zenrito.gameopsne.
        storeUrl += "id=" + context.getPackageName();
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(storeUrl));
        context.startActivity(i);
        try{
            dismiss();
        }catch(Exception ex){
            Log.e("RateDialog","Error, GoToPlayStore: "+(ex.getMessage()!=null ? ex.getMessage() : ""));
        }
    }

    private void SetDialogView(boolean isStar1, boolean isStar2, boolean isStar3, boolean isStar4, boolean isStar5) {
        // The star cases set isRateBtnEnable to true before every call, so the first star tap
        // switches the button image and makes the button clickable.
        if (isRateBtnEnable) {
            rateBtn.setImageResource(R.drawable.rate_us_btn_on);
            rateBtn.setClickable(true);
        }

        // Star 1 and star 5 have their own sad and happy images; the middle three share one on/off
        // pair.
        if (isStar1) star1.setImageResource(R.drawable.sad_star_on);
        else star1.setImageResource(R.drawable.sad_star_off);

        if (isStar2) star2.setImageResource(R.drawable.star_on);
        else star2.setImageResource(R.drawable.star_off);

        if (isStar3) star3.setImageResource(R.drawable.star_on);
        else star3.setImageResource(R.drawable.star_off);

        if (isStar4) star4.setImageResource(R.drawable.star_on);
        else star4.setImageResource(R.drawable.star_off);

        if (isStar5) star5.setImageResource(R.drawable.happy_star_on);
        else star5.setImageResource(R.drawable.happy_star_off);

    }

    private void ShowThankYouDialog() {
       // Replacing the content view drops the star views, so the new layout's buttons have to be
       // looked up and given the shared listener here.
       setContentView(R.layout.thanks_dialog);

        // Locate the buttons on the thanks_dialog layout
        feedbackBtn = findViewById(R.id.rate_us_feedback_btn);
        closeFeedbackBtn = findViewById(R.id.close_thanks_dialog_btn);

        //set click listeners
        feedbackBtn.setOnClickListener(rateListener);
        closeFeedbackBtn.setOnClickListener(rateListener);
    }

    private void UserRateApp() {
        this.rateUsCallbacks.onUserRateAppCallBack(appRate);
    }

    @Override
    public void onBackPressed() {
        // make sure the user get the notification about the arrow click even if he click on the dialog hardware back button
        UserDidntRate();
        super.onBackPressed();
    }

    private void UserDidntRate() {
        this.rateUsCallbacks.onUserDidntRateCallback();
    }
}
