/*
 * Runs a four-digit keypad code screen whose behaviour is set by the launching intent's action:
 * set a new code, unlock from settings and then set a new one, or unlock at startup. Each digit
 * tap appends to mInputPassword and redraws four indicator images. When the fourth digit lands, a
 * delayed step passes the code to decideNextFlow, which acts on mMode. Setting moves MODE_NEW to
 * MODE_CONFIRM and keeps the first entry in mNewPassword; the confirm step then either stores the
 * code through Common.setUnlockPassword and finishes with RESULT_OK, or falls back to MODE_NEW.
 * The unlock modes compare the entry with Common.getUnlockPassword, and a wrong code clears the
 * input and keeps the current mode.
 */
package com.dorsavan.relation.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorsavan.relation.R;
import com.dorsavan.relation.content.Constants;
import com.dorsavan.relation.util.Common;
import com.dorsavan.relation.util.Log;

public class PasswordActivity extends AppCompatActivity implements View.OnClickListener
{
    private static final String TAG = "PasswordActivity";

    /**
     * Each step constant equals a count of entered digits, because setStep switches on
     * mInputPassword.length() against these values.
     */
    private static final int STEP_1 = 1;
    private static final int STEP_2 = 2;
    private static final int STEP_3 = 3;
    private static final int STEP_4 = 4;

    /**
     * MODE_NONE is set again only after a confirmed save, just before finish; initData picks one
     * of the other modes from the intent action.
     */
    private static final int MODE_NONE = 0;
    private static final int MODE_NEW = 1;
    private static final int MODE_CONFIRM = 2;
    private static final int MODE_UNLOCK_FROM_SETTING = 3;
    private static final int MODE_UNLOCK_FROM_START = 4;

    private TextView mMessage;
    private TextView mMessageSub;

    private ImageView mStep1;
    private ImageView mStep2;
    private ImageView mStep3;
    private ImageView mStep4;

    /**
     * Never longer than four characters, because performClickNumber refuses digits once four are
     * held.
     */
    private String mInputPassword = "";  //상태가 변경될 때마다 입력된 문자열, 변경확인때에는 다시 Clear
    private String mNewPassword;  //새로운 Password만이 가지고 있는 변수

    /**
     * If the intent action matches none of the three actions, this stays MODE_NONE. decideNextFlow
     * has no case for it, so a full four-digit entry just stays on screen until digits are
     * deleted.
     */
    private int mMode = MODE_NONE;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);

        // initLayout must run first, because initData writes into the message views that
        // initLayout looks up.
        initLayout();
        initData();
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.number_image_1 :
            case R.id.number_image_2:
            case R.id.number_image_3:
            case R.id.number_image_4:
            case R.id.number_image_5:
            case R.id.number_image_6:
            case R.id.number_image_7:
            case R.id.number_image_8:
            case R.id.number_image_9:
            case R.id.number_image_0:
            {
                // The digit comes from the tag that initLayout set on the view, not from the view
                // id, so the id list above only decides that the click counts as a digit.
                performClickNumber( String.valueOf(view.getTag()) );
                break;
            }
            case R.id.layout_delete:
            {
                performClickDelete();
                break;
            }
        }
    }

    private void initLayout()
    {
        mMessage = (TextView) findViewById(R.id.password_message);
        mMessageSub = (TextView) findViewById(R.id.password_message_sub);

        mStep1 = (ImageView) findViewById(R.id.password_step_1);
        mStep2 = (ImageView) findViewById(R.id.password_step_2);
        mStep3 = (ImageView) findViewById(R.id.password_step_3);
        mStep4 = (ImageView) findViewById(R.id.password_step_4);

        ImageView image1 = (ImageView) findViewById(R.id.number_image_1);
        image1.setOnClickListener(this);
        // onClick reads this tag back as the digit string; each key follows the same pattern.
        image1.setTag("1");

        ImageView image2 = (ImageView) findViewById(R.id.number_image_2);
        image2.setOnClickListener(this);
        image2.setTag("2");

        ImageView image3 = (ImageView) findViewById(R.id.number_image_3);
        image3.setOnClickListener(this);
        image3.setTag("3");

        ImageView image4 = (ImageView) findViewById(R.id.number_image_4);
        image4.setOnClickListener(this);
        image4.setTag("4");

        ImageView image5 = (ImageView) findViewById(R.id.number_image_5);
        image5.setOnClickListener(this);
        image5.setTag("5");

        ImageView image6 = (ImageView) findViewById(R.id.number_image_6);
        image6.setOnClickListener(this);
        image6.setTag("6");

        ImageView image7 = (ImageView) findViewById(R.id.number_image_7);
        image7.setOnClickListener(this);
        image7.setTag("7");

        ImageView image8 = (ImageView) findViewById(R.id.number_image_8);
        image8.setOnClickListener(this);
        image8.setTag("8");

        ImageView image9 = (ImageView) findViewById(R.id.number_image_9);
        image9.setOnClickListener(this);
        image9.setTag("9");

        ImageView image0 = (ImageView) findViewById(R.id.number_image_0);
        image0.setOnClickListener(this);
        image0.setTag("0");

        LinearLayout deleteButton = (LinearLayout) findViewById(R.id.layout_delete);
        deleteButton.setOnClickListener(this);
    }

    private void initData()
    {
        // The action decides mMode below and with it the whole flow.
        String action = getIntent().getAction();

        Log.i(TAG, "Init Data - action: " + action);

        if( action.equals(Constants.ACTION_NEW_PASSWORD) )
        {
            mMessage.setText( getString(R.string.password_message_new_password) );
            mMessageSub.setText("");

            mMode = MODE_NEW;
        }
        else if( action.equals(Constants.ACTION_UNLOCK_PASSWORD_FROM_SETTING) )
        {
            mMessage.setText( getString(R.string.password_message_unlock_password) );
            mMessageSub.setText("");

            mMode = MODE_UNLOCK_FROM_SETTING;
        }
        else if( action.equals(Constants.ACTION_UNLOCK_PASSWORD_FROM_START) )
        {
            mMessage.setText( getString(R.string.password_message_unlock_password) );
            mMessageSub.setText("");

            mMode = MODE_UNLOCK_FROM_START;
        }
    }

    private void setStep()
    {
        // Only the indicator at the current length and those after it are redrawn. Earlier ones
        // stay on from previous taps. For example, deleting from 3 digits to 2 turns step 2 on and
        // steps 3 and 4 off. Length 0 falls to default and clears all four.
        switch ( mInputPassword.length() )
        {
            case STEP_1 :
            {
                mStep1.setImageResource( R.drawable.ic_password_check_on );
                mStep2.setImageResource( R.drawable.ic_password_check_off );
                mStep3.setImageResource( R.drawable.ic_password_check_off );
                mStep4.setImageResource( R.drawable.ic_password_check_off );
                break;
            }
            case STEP_2 :
            {
                mStep2.setImageResource( R.drawable.ic_password_check_on );
                mStep3.setImageResource( R.drawable.ic_password_check_off );
                mStep4.setImageResource( R.drawable.ic_password_check_off );
                break;
            }
            case STEP_3 :
            {
                mStep3.setImageResource( R.drawable.ic_password_check_on );
                mStep4.setImageResource( R.drawable.ic_password_check_off );
                break;
            }
            case STEP_4 :
            {
                mStep4.setImageResource( R.drawable.ic_password_check_on );
                break;
            }
            default:
            {
                mStep1.setImageResource( R.drawable.ic_password_check_off );
                mStep2.setImageResource( R.drawable.ic_password_check_off );
                mStep3.setImageResource( R.drawable.ic_password_check_off );
                mStep4.setImageResource( R.drawable.ic_password_check_off );
            }
        } //End of switch
    }

    private void decideNextFlow()
    {
        Log.i(TAG, "Decide Next Flow - Mode: " + mMode);

        switch ( mMode )
        {
            case MODE_NEW:
            {
                //MODE_NEW 상태 --> MODE_CONFIRM 상태
                performModeConfirm();
                break;
            }
            case MODE_CONFIRM:
            {
                //MODE_CONFIRM 상태 --> MODE_NONE 상태
                //but, 새로운 암호와 일치여부에 따라서 --> MODE_NEW 상태
                performSavePassword();
                break;
            }
            case MODE_UNLOCK_FROM_SETTING:
            {
                //MODE_UNLOCK_FROM_SETTING 상태 --> MODE_NEW 상태, 혹은 현 상태
                performUnlockFromSetting();
                break;
            }
            case MODE_UNLOCK_FROM_START:
            {
                //MODE_UNLOCK_FROM_START 상태 --> 종료, 혹은 현 상태
                performUnlockFromStart();
                break;
            }
        }
    }

    private void performClickNumber(String value)
    {
        // Four digits wait for the delayed step below; more are not taken.
        if( mInputPassword.length() == 4 ) return;

        // The digits are kept as a string, so leading zeros survive: taps 0, 4, 2, 1 give "0421".
        mInputPassword = mInputPassword + value;

        Log.i(TAG, "Input password length when click number: " + mInputPassword.length() );

        setStep();

        if( mInputPassword.length() == 4 ) //4자리수 입력시
        {
            // The Handler posts to the thread that created it. The 200 ms delay leaves the fourth
            // indicator lit before the next step clears the input and redraws.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // A fourth digit deleted and typed again posts a second step; the first one
                    // has already taken the input.
                    if( mInputPassword.length() == 4 ) decideNextFlow();
                }
            }, 200);

        }
    }

    private void performClickDelete()
    {
        Log.i(TAG, "Input password length when click delete: " +  mInputPassword.length() );

        // Drops the last character, so "123" becomes "12". A length of 1 or 0 takes the else
        // branch, which also keeps substring from being called with an end of -1 on an empty
        // string.
        if( mInputPassword.length() > 1 )
        {
            mInputPassword = mInputPassword.substring(0, mInputPassword.length()-1);
        }
        else
        {
            mInputPassword = "";
        }

        setStep();
    }

    //MODE_NEW 상태 --> MODE_CONFIRM 상태
    private void performModeConfirm()
    {
        // The mode is switched first, so the next four digits go to performSavePassword instead of
        // starting over.
        mMode = MODE_CONFIRM;

        // The first entry is parked here. Clearing the input and calling setStep with length 0
        // turns all four indicators off for the second entry.
        mNewPassword = mInputPassword;
        mInputPassword = "";

        mMessage.setText( R.string.password_message_confirm_password );
        mMessageSub.setText("");

        setStep();
    }

    //MODE_CONFIRM 상태 --> MODE_NEW 상태, 혹은 MODE_NONE 상태
    private void performSavePassword()
    {
        // The second entry must equal the first character for character. A mismatch discards both
        // and asks for a new code again.
        if( mNewPassword.equals(mInputPassword) ) //새로운 암호와 일치하면
        {
            mMode = MODE_NONE;

            mInputPassword = "";

            //mNewPassword를 가지고 --> 새로운 Password 설정
            Common.setUnlockPassword( this, mNewPassword );

            // The result is set before finish, so the caller sees RESULT_OK only after the code is
            // stored.
            setResult(RESULT_OK);
            finish();
        }
        else //새로운 암호와 일치하지 않으면
        {
            // Back in MODE_NEW, the user must type the new code twice again.
            mMode = MODE_NEW;

            mInputPassword = "";
            mNewPassword = "";

            mMessage.setText( R.string.password_message_do_not_match );
            mMessageSub.setText( R.string.password_message_do_not_match_new_sub );

            setStep();
        }
    }

    //MODE_UNLOCK_FROM_SETTING 상태 --> MODE_NEW 상태, 혹은 현 상태
    private void performUnlockFromSetting()
    {
        //기존 Password를 가지고 온다.
        String unlockPassword = Common.getUnlockPassword(this);

        // A match switches this same screen into new-code entry, which then runs through
        // performModeConfirm and performSavePassword.
        if( mInputPassword.equals(unlockPassword) ) //기존 암호와 일치하면
        {
            mMode = MODE_NEW;

            mInputPassword = "";

            mMessage.setText( R.string.password_message_new_password );
            mMessageSub.setText("");

            setStep();
        }
        else //기존 암호와 일치하지 않으면
        {
            // The mode is left unchanged, so the next four digits are checked against the stored
            // code again.
            mInputPassword = "";

            mMessage.setText( R.string.password_message_do_not_match );
            mMessageSub.setText( R.string.password_message_do_not_match_confirm_sub );

            setStep();
        }
    }

    //MODE_UNLOCK_FROM_START 상태 --> 종료, 혹은 현 상태
    private void performUnlockFromStart()
    {
        //기존 Password를 가지고 온다.
        String unlockPassword = Common.getUnlockPassword(this);

        // From start, only a match finishes the screen, with RESULT_OK. A miss clears the input
        // and leaves the screen open.
        if( mInputPassword.equals(unlockPassword) ) //기존 암호와 일치하면
        {
            setResult(RESULT_OK);
            finish();
        }
        else //기존 암호와 일치하지 않으면
        {
            mInputPassword = "";

            mMessage.setText( R.string.password_message_do_not_match );
            mMessageSub.setText( R.string.password_message_do_not_match_confirm_sub );

            setStep();
        }
    }
}
