/*
 * Shows the About screen: a toolbar with a back button and no action, a contact text whose
 * embedded links react to touch, and two detail texts rendered from HTML string resources, each
 * opening its own URL through an ACTION_VIEW intent when tapped.
 */
package com.lanvino.Controllers.Activities;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Messenger;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.lanvino.Controllers.Activities.base.BaseActivity;
import com.lanvino.R;
import com.lanvino.Views.LinkTextView;

public class AboutActivity extends BaseActivity {

    private TextView contactUsText;
    private TextView detailsText1;
    private TextView detailsText2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate; initViews and setupToolbar work on views from
        // this layout.
        setContentView(R.layout.activity_about);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected Messenger createReplyMessenger() {
        // Returns no messenger, so no reply handler is created for this screen.
        return null;
    }

    @Override
    protected String createClientId() {
        return "AboutActivity";
    }

    @Override
    protected void setupToolbar() {
        setToolbarTitle(getString(R.string.about_title));
        setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The toolbar's action control is hidden; this screen has no action.
        setActionVisibility(View.GONE);
    }

    @Override
    protected void initViews() {
        contactUsText = (TextView) findView(R.id.about_contact_us_2);
        detailsText1 = (TextView) findView(R.id.about_details_1);
        detailsText2 = (TextView) findView(R.id.about_details_2);
        setupLinks();
    }

    private void setupLinks() {
        contactUsText.setMovementMethod(LinkTextView.LinkTouchMovementMethod.getInstance());
        // A transparent highlight hides the colored box drawn behind a pressed link.
        contactUsText.setHighlightColor(Color.TRANSPARENT);
        detailsText1.setText(Html.fromHtml(getString(R.string.about_details_1)));
        // The click covers the whole TextView, not just any link span inside the HTML text.
        detailsText1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = getString(R.string.about_details_1Url);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }
        });

        detailsText2.setText(Html.fromHtml(getString(R.string.about_details_2)));
        detailsText2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = getString(R.string.about_details_2Url);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }
        });
    }
}
