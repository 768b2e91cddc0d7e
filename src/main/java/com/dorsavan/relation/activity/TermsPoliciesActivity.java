/*
 * Static screen that fills three TextViews with link text from HTML string resources and makes
 * those links tappable, under a toolbar whose up button closes it.
 */
package com.dorsavan.relation.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.widget.TextView;

import com.dorsavan.relation.R;

/**
 * Shows the links to the terms of service, the privacy policy and the location terms, the same
 * texts the sign-up agreement shows.
 */
public class TermsPoliciesActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_policies);

        setupToolbar();
        initLayout();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Puts the layout's Toolbar in the action bar slot and shows the back image as the up button,
     * handled in onOptionsItemSelected.
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setHomeAsUpIndicator(R.drawable.img_back);
            actionbar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initLayout() {
        TextView termsServiceLink = (TextView) findViewById(R.id.terms_of_service_link);
        // Html.fromHtml turns the anchor markup in the resource into link spans; setMovementMethod
        // on the next line is what lets taps on those spans open the link.
        termsServiceLink.setText(Html.fromHtml(getString(R.string.terms_agreement_terms_of_service_link)));
        termsServiceLink.setMovementMethod(LinkMovementMethod.getInstance());

        TextView privacyPolicyLink = (TextView) findViewById(R.id.privacy_policy_link);
        privacyPolicyLink.setText(Html.fromHtml(getString(R.string.terms_agreement_privacy_policy_link)));
        privacyPolicyLink.setMovementMethod(LinkMovementMethod.getInstance());

        // Each of the three views goes through the same two steps, differing only in view id and
        // string resource.
        TextView locationLink = (TextView) findViewById(R.id.location_link);
        locationLink.setText(Html.fromHtml(getString(R.string.terms_agreement_location_link)));
        locationLink.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
