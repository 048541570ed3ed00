/*
 * Steps through a string array passed in the "messages" intent extra, one message at a time, in a
 * TextSwitcher that slides each new message in. messageIndex is the shared cursor. The switcher's
 * factory reads it for the first text, showNextMessage advances it, and updateNextButton compares
 * it with the last index. That comparison sets the button text to "Next" or "Close" and binds the
 * matching listener.
 */
package com.DradaVio.VcMusicPlayer.Activities;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextSwitcher;
import android.widget.ViewSwitcher;

import com.DradaVio.VcMusicPlayer.R;
import com.DradaVio.VcMusicPlayer.Widgets.CustomTextView;

public class TransparentMessageActivity extends Activity
{
    private TextSwitcher messageSwitcher;
    private CustomTextView nextButton;
    private int messageIndex;
    private String[] messages;

    private void showNextMessage()
    {
        messageIndex++;
        // setText animates the old message out and the new one in, using the animations set up in
        // setupSwitcher.
        messageSwitcher.setText(messages[messageIndex]);
        updateNextButton();
    }

    private void setupSwitcher()
    {
        // The switcher builds its text views through this factory, and each starts with
        // messages[messageIndex], so the first message appears without any animation.
        messageSwitcher.setFactory(new ViewSwitcher.ViewFactory()
        {
            @Override
            public View makeView()
            {
                CustomTextView t = new CustomTextView(getApplicationContext());
                t.setFontFromAsset(getApplicationContext(), getResources().getString(R.string.sansation_bold));
                t.setGravity(Gravity.CENTER);
                t.setTextSize(18);
                t.setTextColor(Color.WHITE);
                t.setText(messages[messageIndex]);
                return t;
            }
        });
        Animation in = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_left);
        Animation out = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slid_out_right);

        messageSwitcher.setInAnimation(in);
        messageSwitcher.setOutAnimation(out);
    }

    private void updateNextButton()
    {
        // Example with three messages: indices 0 and 1 show Next and index 2 shows Close; a
        // one-message array starts on Close.
        if (messages.length - 1 == messageIndex)
        {
            nextButton.setOnClickListener(closeClickListener);
            nextButton.setText("Close");
        }
        else
        {
            nextButton.setOnClickListener(nextClickListener);
            nextButton.setText("Next");
        }
    }

    private View.OnClickListener nextClickListener;
    private View.OnClickListener closeClickListener;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transparent_message);

        messageSwitcher = (TextSwitcher) findViewById(R.id.message_text);
        nextButton = (CustomTextView) findViewById(R.id.next_message);

        // Both listeners must be assigned before updateNextButton runs, since it hands one of
        // these fields to the button.
        nextClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showNextMessage();
            }
        };

        closeClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        };

        Bundle bundle = getIntent().getExtras();
        messages = bundle.getStringArray("messages");
        messageIndex = 0;
        updateNextButton();
        setupSwitcher();
    }
}
