/*
 * Lets the user agree to three terms before starting: each has its own checkbox, and an "all" box
 * checks or clears the three together. Clicking one of the three runs checkAllStatus, which keeps
 * the "all" box and the start button in step; clicking "all" runs performAgreementAll. The start
 * button returns RESULT_OK and closes, and any other exit leaves the framework's default canceled
 * result.
 */
package com.dorsavan.relation.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dorsavan.relation.R;

public class TermsAgreementActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "TermsAgreementActivity";

    /**
     * Summary box: its state comes from the three boxes below, and it is checked only when all
     * three are.
     */
    private CheckBox mAllCheckBox;
    private CheckBox mTermsServiceCheckBox;
    private CheckBox mPrivacyPolicyCheckBox;
    private CheckBox mLocationCheckBox;

    private Button mStartButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_agreement);

        initLayout();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.checkbox_agreement_all:
                // onClick fires after the box has toggled, so isChecked already gives the new
                // state.
                performAgreementAll(((CheckBox) v).isChecked());
                break;
            case R.id.checkbox_agreement_terms_of_service:
            case R.id.checkbox_agreement_privacy_policy:
            case R.id.checkbox_agreement_location:
                checkAllStatus();
                break;
            case R.id.start_button:
                // The only path in this class that sets a result, and it is reachable only while
                // the button is enabled.
                setResult(RESULT_OK);
                finish();
        }
    }

    private void initLayout() {
        mAllCheckBox = (CheckBox) findViewById(R.id.checkbox_agreement_all);
        mAllCheckBox.setOnClickListener(this);

        mTermsServiceCheckBox = (CheckBox) findViewById(R.id.checkbox_agreement_terms_of_service);
        mTermsServiceCheckBox.setOnClickListener(this);

        TextView termsServiceLink = (TextView) findViewById(R.id.terms_of_service_link);
        // Html.fromHtml turns the string resource into styled text, and LinkMovementMethod makes
        // the links inside it respond to taps.
        termsServiceLink.setText(Html.fromHtml(getString(R.string.terms_agreement_terms_of_service_link)));
        termsServiceLink.setMovementMethod(LinkMovementMethod.getInstance());

        mPrivacyPolicyCheckBox = (CheckBox) findViewById(R.id.checkbox_agreement_privacy_policy);
        mPrivacyPolicyCheckBox.setOnClickListener(this);

        TextView privacyPolicyLink = (TextView) findViewById(R.id.privacy_policy_link);
        privacyPolicyLink.setText(Html.fromHtml(getString(R.string.terms_agreement_privacy_policy_link)));
        privacyPolicyLink.setMovementMethod(LinkMovementMethod.getInstance());

        mLocationCheckBox = (CheckBox) findViewById(R.id.checkbox_agreement_location);
        mLocationCheckBox.setOnClickListener(this);

        TextView locationLink = (TextView) findViewById(R.id.location_link);
        locationLink.setText(Html.fromHtml(getString(R.string.terms_agreement_location_link)));
        locationLink.setMovementMethod(LinkMovementMethod.getInstance());

        mStartButton = (Button) findViewById(R.id.start_button);
        mStartButton.setOnClickListener(this);
    }

    /**
     * For example, with all three checked, unchecking location clears the "all" box and disables
     * the start button with the second selector; checking it again re-enables the button with the
     * first.
     */
    private void checkAllStatus() {
        if (mTermsServiceCheckBox.isChecked() && mPrivacyPolicyCheckBox.isChecked()
                && mLocationCheckBox.isChecked()) {
            // setChecked does not fire the OnClickListener, so updating the "all" box here does
            // not call onClick again.
            mAllCheckBox.setChecked(true);
            mStartButton.setBackgroundResource(R.drawable.button_selector_01);
            mStartButton.setEnabled(true);
        } else {
            mAllCheckBox.setChecked(false);
            mStartButton.setBackgroundResource(R.drawable.button_selector_02);
            mStartButton.setEnabled(false);
        }
    }

    /**
     * Sets the three boxes together and uses the same enabled-style and disabled-style pairing as
     * checkAllStatus, so both paths leave the button looking the same.
     */
    private void performAgreementAll(boolean isChecked) {
        if (isChecked) {
            mTermsServiceCheckBox.setChecked(true);
            mPrivacyPolicyCheckBox.setChecked(true);
            mLocationCheckBox.setChecked(true);
            mStartButton.setBackgroundResource(R.drawable.button_selector_01);
            mStartButton.setEnabled(true);
        } else {
            mTermsServiceCheckBox.setChecked(false);
            mPrivacyPolicyCheckBox.setChecked(false);
            mLocationCheckBox.setChecked(false);
            mStartButton.setBackgroundResource(R.drawable.button_selector_02);
            mStartButton.setEnabled(false);
        }
    }
}
