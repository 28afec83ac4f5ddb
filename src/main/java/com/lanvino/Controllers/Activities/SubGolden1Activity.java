/*
 * Shows the subscription status screen. On every resume it reads SubscriptionStore's flag and
 * shows either the subscribed panel or the not-subscribed panel. The not-subscribed panel is
 * filled with promotion text, the recognition limit and the stored price, and its subscribe button
 * starts a purchase only when UserProfileStore reports an avatar. The more button is wired in both
 * states and reports the state captured at bind time. The class also supplies a client id and a
 * reply Messenger built on a static handler.
 */
package com.lanvino.Controllers.Activities;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lanvino.Controllers.Activities.base.BaseActivity;
import com.lanvino.Controllers.Activities.base.ServiceBoundActivity;
import com.lanvino.Controllers.handlers.ActivityHandler;
import com.lanvino.R;
import com.lanvino.Utils.CommonDialogs;
import com.lanvino.Utils.UserProfileStore;
import com.lanvino.Utils.Report.AnalyticsEvents;
import com.lanvino.Utils.Report.ReportTracker;
import com.lanvino.Utils.billing.BillingManager;
import com.lanvino.Utils.billing.SubscriptionStore;
import com.lanvino.Utils.preferences.AppPreferences;

public class SubGolden1Activity extends BaseActivity {
    private View subscribedView, notSubscribedView;
    private TextView promotionDesc, voiceLimitText, priceText;
    private View subscribeButton, moreButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so any view lookups the base class makes during
        // creation find these views.
        setContentView(R.layout.activity_sub_golden_1);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setupToolbar() {
        setToolbarTitle(getString(R.string.settings_golden_title));
        setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Hides the toolbar action, leaving only the title and the back button.
        setActionVisibility(View.GONE);
    }

    @Override
    protected void initViews() {
        subscribedView = findView(R.id.activity_sub_golden_1_subscribed);
        notSubscribedView = findView(R.id.activity_sub_golden_1_not_subscribed);

        promotionDesc = (TextView) findView(R.id.activity_sub_golden_1_promotion_des);
        voiceLimitText = (TextView) findView(R.id.activity_sub_golden_1_voice_typing_limit);
        priceText = (TextView) findView(R.id.activity_sub_golden_1_price);

        subscribeButton = findView(R.id.activity_sub_golden_1_btn_subscribe);
        moreButton = findView(R.id.activity_sub_golden_1_btn_more);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinding on each resume means a status change made while the screen was paused shows up
        // when it returns.
        bindSubscriptionState();
    }

    private void bindSubscriptionState() {
        // Captured as final so the more-button listener reports the state as it was at bind time,
        // not at click time.
        final boolean subscribed = SubscriptionStore.isPendingFlag();

        if (subscribed) {
            notSubscribedView.setVisibility(View.GONE);
            subscribedView.setVisibility(View.VISIBLE);
        } else {
            bindPromotion();

            // Appending "" turns the count into a String before formatting, so a count of 20 is
            // passed as "20".
            voiceLimitText.setText(String.format(
                    getString(R.string.golden_table_generalVoice),
                    AppPreferences.getInstance().getLimitRecognizeCount() + ""
            ));

            priceText.setText(String.format(
                    getString(R.string.golden_table_goldenFee),
                    SubscriptionStore.getStoredPrice()
            ));

            // The listener is replaced on every resume while the user is not subscribed. In the
            // subscribed branch, the listener from an earlier bind stays on the hidden button.
            subscribeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Without an avatar, the bind-account dialog is shown and no purchase is
                    // launched or reported.
                    if (!UserProfileStore.hasUserAvatar()){
                        CommonDialogs.showGoldenBindAccountDialog(SubGolden1Activity.this,  null);
                    }
                    else {

                        // Report
                        ReportTracker.getInstance().sendEvent(
                                AnalyticsEvents.EventCategory.SUBSCRIPTIONS,
                                AnalyticsEvents.EventAction.SUBSCRIPTIONS_BTN_SUBSCRIBE,
                                AnalyticsEvents.EventResult.DONE
                        );

                        // Starts the purchase of the "golden_subscription_1" product, and the
                        // callback decides what follows.
                        BillingManager.launchPurchase(SubGolden1Activity.this, "golden_subscription_1", new BillingManager.PurchaseCallback() {
                            @Override
                            public void onSuccess() {
                                // Report
                                ReportTracker.getInstance().sendEvent(
                                        AnalyticsEvents.EventCategory.SUBSCRIPTIONS,
                                        AnalyticsEvents.EventAction.SUBSCRIPTIONS_COMPLETE_SUBSCRIPTION,
                                        AnalyticsEvents.EventResult.SHOW
                                );

                                // Only a dialog is shown on success. The panels switch at the next
                                // bindSubscriptionState call, which runs in onResume.
                                CommonDialogs.showGoldenSubscribedDialog(SubGolden1Activity.this, null);
                            }

                            @Override
                            public void onFailure() {

                            }
                        });
                    }
                }
            });

            notSubscribedView.setVisibility(View.VISIBLE);
            subscribedView.setVisibility(View.GONE);
        }

        // Wired outside the if/else, so the more button works in both states.
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ReportTracker.getInstance().sendEvent(
                        AnalyticsEvents.EventCategory.SUBSCRIPTIONS,
                        AnalyticsEvents.EventAction.SUBSCRIPTIONS_COMPLETE_SUBSCRIPTION,
                        subscribed ? AnalyticsEvents.EventResult.SUBSCRIBED : AnalyticsEvents.EventResult.NOT_SUBSCRIBED
                );
                CommonDialogs.showGoldenMoreInfoDialog(SubGolden1Activity.this, null);
            }
        });
    }

    private void bindPromotion() {
        // Text comes from getStoredOrderId. A null or empty value hides the promotion view, and
        // any other value is shown as it is.
        String promotion = SubscriptionStore.getStoredOrderId();
        if (!TextUtils.isEmpty(promotion)) {
            promotionDesc.setText(promotion);
            promotionDesc.setVisibility(View.VISIBLE);
        } else {
            promotionDesc.setVisibility(View.GONE);
        }
    }

    /**
     * Static nested class, so it holds no implicit reference to the activity. The activity is
     * passed to ActivityHandler's constructor instead.
     */
    private static class SubscriptionHandler extends ActivityHandler {
        public SubscriptionHandler(ServiceBoundActivity activity) {
            super(activity);
        }

        @Override
        protected void handleActivityMessage(ServiceBoundActivity activity, Message msg) {
            key = toStringOrNull(msg.obj);
            int what = msg.what;
        }
    }

    @Override
    protected String createClientId() {
        // A fixed string is returned rather than the class name, so anything matching on this id
        // must use "SubscriptionActivity".
        return "SubscriptionActivity";
    }

    @Override
    protected Messenger createReplyMessenger() {
        // Each call creates a new handler tied to this activity and wraps it in a Messenger for
        // replies.
        return new Messenger(new SubscriptionHandler(this));
    }
}
