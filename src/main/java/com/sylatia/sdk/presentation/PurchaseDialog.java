/*
 * Shows a full-screen dialog with two screens: a purchase screen with an auto-paging image
 * carousel and state-dependent texts, and a trial-success screen with confetti. onCreate resolves
 * the theme color and loads the purchase layout through initLayout. Every layout switch goes
 * through initLayout, so the shared top bar gets wired and any running carousel loop is cancelled.
 * The action button either starts an in-game trial, which swaps in the success layout, or hands
 * off to the master app, which also dismisses the dialog. Subscription and trial state come from
 * the SDKServiceBroker singleton, and the TrialPeriod is captured once when the dialog is built.
 */
package com.sylatia.sdk.presentation;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.sylatia.commonlib.ParticleView;
import com.sylatia.sdk.MasterAppMonitorService;
import com.sylatia.sdk.R;
import com.sylatia.sdk.Sylatia;
import com.sylatia.sdk.model.SDKServiceBroker;
import com.sylatia.sdk.model.TrialPeriod;

import java.util.Locale;

public class PurchaseDialog extends Dialog implements View.OnClickListener {
    private final Sylatia.ThemeColor themeColor;
    private final String appName;
    private final String packageId;
    private final String sdkKey;
    private RecyclerView gameImageRecyclerView;
    private int themeColorResource;
    /**
     * Taken from the broker at construction; onClick later hands the broker
     * TrialPeriod.getInstance(), but this field keeps the earlier reference.
     */
    private final TrialPeriod trialPeriod = SDKServiceBroker.getInstance().getTrialPeriod();
    /**
     * Next carousel position for the auto-paging runnable; it survives layout switches and is not
     * updated by user drags.
     */
    private int currentVisiblePageIndex = 0;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the dialog, so paging
     * runs there; its pending callbacks are cleared on drag, layout change and stop.
     */
    private final Handler autoPageHandler = new Handler();

    public PurchaseDialog(Context context, String appName, String packageId, String sdkKey, Sylatia.ThemeColor themeColor) {
        super(context, R.style.PurchaseDialog);
        this.appName = appName;
        this.packageId = packageId;
        this.sdkKey = sdkKey;
        this.themeColor = themeColor;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before initLayout, because initSuccessLayout reads themeColorResource for the
        // confetti color.
        setThemeColor(themeColor);

        if (getWindow() != null) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // requestWindowFeature has to come before setContentView, which initLayout performs; the
        // platform rejects window features requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        initLayout(R.layout.layout_purchase_dialog);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.act_btn) {
            // A trial starts only if none is activated yet, the broker allows in-game trials and
            // there is no active subscription; every other case, including a running or expired
            // trial, opens the master app.
            if (!trialPeriod.isTrialActivated() && SDKServiceBroker.getInstance().inGameTrialAllowed() && !SDKServiceBroker.getInstance().hasActiveSubscription()) {
                SDKServiceBroker.getInstance().setTrialPeriod(TrialPeriod.getInstance());
                SDKServiceBroker.getInstance().registerEvent(SDKServiceBroker.EVENT_TRIAL_FROM_GAME);
                initLayout(R.layout.layout_trial_success);
            } else {
                openMasterApp();
            }
        } else if (v.getId() == R.id.success_master_app_tv) {
            openMasterApp();
        } else if (v.getId() == R.id.success_return_game_btn || v.getId() == R.id.close_btn) {
            this.dismiss();
        } else if (v.getId() == R.id.about_sylatia_tv) {
            // Only records the event; following the link in this text is left to the
            // LinkMovementMethod set in initTrialPurchaseLayout.
            SDKServiceBroker.getInstance().registerEvent(SDKServiceBroker.EVENT_CLICK_WHAT_IS_SHAZING);
        }
    }

    /**
     * A dismissed dialog stops paging its carousel.
     */
    @Override
    protected void onStop() {
        super.onStop();
        autoPageHandler.removeCallbacksAndMessages(null);
    }

    private void initLayout(int resourceId) {
        // The carousel of a replaced layout stops paging.
        autoPageHandler.removeCallbacksAndMessages(null);
        setContentView(resourceId);
        // Both layouts must contain purchase_title_tv, close_btn and logo_iv, because initTopBar
        // looks them up without null checks.
        initTopBar();

        // Any other resource id gets only the top bar.
        if (resourceId == R.layout.layout_purchase_dialog) {
            initTrialPurchaseLayout();
        } else if (resourceId == R.layout.layout_trial_success) {
            initSuccessLayout();
        }
    }

    /**
     * Maps the theme to the primary color used for the confetti, falling back to gold when no case
     * matches, the same mapping as getPrimaryColorResource.
     */
    private void setThemeColor(Sylatia.ThemeColor themeColor) {
        switch (themeColor) {
            case PINK:
                themeColorResource = R.color.pink_primary;
                break;
            case GREEN:
                themeColorResource = R.color.green_primary;
                break;
            case BLUE:
                themeColorResource = R.color.blue_primary;
                break;
            default:
                themeColorResource = R.color.gold_primary;
        }
    }

    private void initTopBar() {

        TextView topBarTitle = findViewById(R.id.purchase_title_tv);
        ImageView exitBtn = findViewById(R.id.close_btn);
        ImageView topBarLogo = findViewById(R.id.logo_iv);

        if (SDKServiceBroker.getInstance().hasActiveSubscription()) {
            topBarTitle.setText(getContext().getString(R.string.top_bar_header_with_subscription));
        } else {
            topBarTitle.setText(getContext().getString(R.string.top_bar_header, appName));
        }

        topBarTitle.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        // The close button and the logo are both tinted with the theme's primary color.
        int primaryColor = getPrimaryColorResource();
        ImageViewCompat.setImageTintList(exitBtn, ColorStateList.valueOf(getContext().getResources().getColor(primaryColor)));
        ImageViewCompat.setImageTintList(topBarLogo, ColorStateList.valueOf(getContext().getResources().getColor(primaryColor)));

        exitBtn.setOnClickListener(this);
    }

    private void initTrialPurchaseLayout() {
        gameImageRecyclerView = findViewById(R.id.game_image_rc);
        // Glide is bound to the application context, so image loads follow the application's
        // lifecycle rather than this dialog's.
        GameImageAdapter gameImageAdapter = new GameImageAdapter(Glide.with(this.getContext().getApplicationContext()), SDKServiceBroker.getInstance().getGameImageList());
        gameImageRecyclerView.setAdapter(gameImageAdapter);
        gameImageRecyclerView.setHasFixedSize(true);

        // PagerSnapHelper makes each fling settle on a single page, and that is the rest state
        // DotIndicatorDecoration waits for before drawing the active dot.
        PagerSnapHelper snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(gameImageRecyclerView);
        gameImageRecyclerView.addItemDecoration(new DotIndicatorDecoration(getContext(),
                getPrimaryColorResource(), getSecondaryColorResource()));
        gameImageRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView,
                                             int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // A user drag cancels auto paging for good; only building the purchase layout
                // again starts a new loop.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    autoPageHandler.removeCallbacksAndMessages(null);
                }
            }
        });

        TextView aboutSylatiaTV = findViewById(R.id.about_sylatia_tv);
        aboutSylatiaTV.setMovementMethod(LinkMovementMethod.getInstance());
        aboutSylatiaTV.setOnClickListener(this);

        TextView actBtn = findViewById(R.id.act_btn);
        actBtn.setOnClickListener(this);

        TextView benefitsTV = findViewById(R.id.benefits_tv);

        TextView additionalBenefitsTV = findViewById(R.id.additional_benefits_tv);

        // Button and texts follow the first matching state: active subscription, trial not
        // allowed, trial not yet activated, then trial activated (expired or still running).
        if (SDKServiceBroker.getInstance().hasActiveSubscription()) {
            actBtn.setText(getContext().getString(R.string.play_more_games));
            benefitsTV.setText(getContext().getString(R.string.has_subscription_text_title));
            additionalBenefitsTV.setText(getContext().getString(R.string.has_subscription_text_description));
        } else if (!SDKServiceBroker.getInstance().inGameTrialAllowed()) {
            actBtn.setText(getContext().getString(R.string.act_btn));

            // Any exception while getting the price switches to the text variant that shows no
            // price.
            try {
                String shazingPrice = SDKServiceBroker.getInstance().getShazingInfo().getPrice();
                benefitsTV.setText(getContext().getString(R.string.no_trial_benefits, shazingPrice));
            } catch (Exception e) {
                benefitsTV.setText(getContext().getString(R.string.failed_no_trial_benefits));
            }

            additionalBenefitsTV.setVisibility(View.GONE);
        } else if (!trialPeriod.isTrialActivated()) {
            // Uppercased with Locale.US so the result does not depend on the device locale's
            // casing rules, such as the Turkish dotted i.
            actBtn.setText(getContext().getString(R.string.try_x_for_free, trialPeriod.getTimeLeftFormatted(getContext(), true)).toUpperCase(Locale.US));
            benefitsTV.setText(getContext().getString(R.string.trial_free_benefits));
            additionalBenefitsTV.setVisibility(View.VISIBLE);
        } else {
            actBtn.setText(getContext().getString(R.string.act_btn));

            additionalBenefitsTV.setVisibility(View.GONE);

            try {
                String shazingPrice = SDKServiceBroker.getInstance().getShazingInfo().getPrice();

                if (trialPeriod.hasExpired()) {
                    benefitsTV.setText(getContext().getString(R.string.expired_trial_benefits, shazingPrice));
                } else {
                    benefitsTV.setText(getContext().getString(R.string.trial_activated_x_left,
                            trialPeriod.getTimeLeftFormatted(getContext(), false), shazingPrice));
                }
            } catch (Exception e) {
                // Same expired-or-running split as above, using the texts without a price.
                if (trialPeriod.hasExpired()) {
                    benefitsTV.setText(getContext().getString(R.string.failed_expired_trial_benefits));
                } else {
                    benefitsTV.setText(getContext().getString(R.string.failed_trial_activated_x_left,
                            trialPeriod.getTimeLeftFormatted(getContext(), false)));
                }
            }
        }

        // Runs in every state, so the carousel also pages for subscribers.
        setupAutoScrolling();
    }

    /**
     * Starts a loop that pages the carousel every 2500 ms until a drag, a new layout or the dialog's
     * stop removes it from the handler.
     */
    private void setupAutoScrolling() {
        Runnable autoScrollRunnable = new Runnable() {
            @Override
            public void run() {
                // Index 3 or more wraps to 0, so positions cycle 0, 1, 2, 0: a run with index 2
                // scrolls to 2 and stores 3, and the next run resets to 0 before scrolling.
                currentVisiblePageIndex = currentVisiblePageIndex >= 3 ? 0 : currentVisiblePageIndex;
                gameImageRecyclerView.smoothScrollToPosition(currentVisiblePageIndex);
                currentVisiblePageIndex++;
                autoPageHandler.postDelayed(this, 2500);
            }
        };

        // post runs the first step without delay, scrolling at once to the stored index; later
        // steps follow every 2500 ms.
        autoPageHandler.post(autoScrollRunnable);
    }

    private void initSuccessLayout() {
        final TextView returnToGameBtn = findViewById(R.id.success_return_game_btn);
        final TextView trialBenefitsTV = findViewById(R.id.success_trial_benefits_tv);
        final TextView masterAppTV = findViewById(R.id.success_master_app_tv);
        final ParticleView confettiLav = findViewById(R.id.success_confetti_lav);
        // Uses themeColorResource, which setThemeColor sets in onCreate.
        confettiLav.setColor(getContext().getResources().getColor(themeColorResource));
        returnToGameBtn.setOnClickListener(this);
        trialBenefitsTV.setText(getContext().getResources().getString(R.string.success_trial_benefits, SDKServiceBroker.getInstance().getTrialDays()));
        masterAppTV.setOnClickListener(this);

        // The button's window position and size stay 0 until it has been laid out, so the confetti
        // origin is computed in the first global layout pass.
        returnToGameBtn.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int[] appBtnLocation = new int[2];
                returnToGameBtn.getLocationInWindow(appBtnLocation);
                // Center in window coordinates: a button at (100, 800) that is 200 wide and 60
                // high gives (200, 830).
                PointF centerPoint = new PointF((appBtnLocation[0] + (returnToGameBtn.getWidth() / 2f)),
                        (appBtnLocation[1] + (returnToGameBtn.getHeight() / 2.0f)));
                confettiLav.playAnimation(centerPoint);
                // Removing the listener makes the confetti play once instead of on every later
                // layout.
                returnToGameBtn.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

    }

    private void openMasterApp() {
        String masterApp = "com.multiscription.app";
        Intent launchIntent = getContext().getPackageManager().getLaunchIntentForPackage(masterApp);

        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        boolean hasSubscription = SDKServiceBroker.getInstance().hasActiveSubscription();
        // The clipboard gets the SDK key, package id and subscription flag joined by commas, for
        // example ending in ",true" for a subscriber; the debug log prints only the package id.
        ClipData clip = ClipData.newPlainText("Sylatia", sdkKey + "," + packageId + "," + hasSubscription);
        Log.d("PurchaseDialog", "Copy to clipboard: value = <sdk key>," + packageId);
        clipboard.setPrimaryClip(clip);

        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher entry; the store page is then opened and MasterAppMonitorService is started
        // with the package id and SDK key.
        if (launchIntent != null) {
            launchIntent.putExtra("MASTER_APP_OPENED_WITHIN_GAME", true);
            launchIntent.putExtra("SOURCE_APPLICATION_PACKAGE_ID", packageId);
            launchIntent.putExtra("SOURCE_APPLICATION_SDK_KEY", sdkKey);
            getContext().startActivity(launchIntent); // launch the requested activity
        } else {
            String marketUri = "https://play.google.com/store/apps/details?id=" + masterApp;
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUri));
            getContext().startActivity(marketIntent); // redirect into Google Play Store
            Intent intent = new Intent(getContext(), MasterAppMonitorService.class);
            intent.putExtra("SOURCE_PACKAGE_ID", packageId);
            intent.putExtra("SOURCE_SDK_KEY", sdkKey);
            getContext().startService(intent);
        }

        // Dismisses in both branches, which also runs onStop and so ends the carousel loop.
        dismiss();
    }

    /**
     * Returns the theme's primary color for the top bar tint and the active dot, with gold for any
     * theme value no case matches.
     */
    private int getPrimaryColorResource() {
        int primaryColor;

        switch (themeColor) {
            case GOLD:
                primaryColor = R.color.gold_primary;
                break;
            case PINK:
                primaryColor = R.color.pink_primary;
                break;
            case BLUE:
                primaryColor = R.color.blue_primary;
                break;
            case GREEN:
                primaryColor = R.color.green_primary;
                break;
            default:
                primaryColor = R.color.gold_primary;
        }
        return primaryColor;
    }

    /**
     * Returns the secondary color for the inactive carousel dots, with gold when no case matches.
     */
    private int getSecondaryColorResource() {
        int secondaryColor;

        switch (themeColor) {
            case GOLD:
                secondaryColor = R.color.gold_secondary;
                break;
            case PINK:
                secondaryColor = R.color.pink_secondary;
                break;
            case BLUE:
                secondaryColor = R.color.blue_secondary;
                break;
            case GREEN:
                secondaryColor = R.color.green_secondary;
                break;
            default:
                secondaryColor = R.color.gold_secondary;
        }
        return secondaryColor;
    }
}
