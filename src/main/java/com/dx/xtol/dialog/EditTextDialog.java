/*
 * Builds the game's edit dialog from engine values. The constructor only stores them, and onCreate
 * maps mode, flag and length onto the EditText before filling in the content. OK and any editor
 * action share one path, which hands the text to Cocos2dxHelper.setEditTextDialogResult and
 * dismisses the dialog.
 */
package com.dx.xtol.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dx.xtol.uc.R;

import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * The game's edit box. The edited text goes back to the game on OK or on the keyboard's action.
 */
public class EditTextDialog extends Dialog implements View.OnClickListener, TextView.OnEditorActionListener {

    // The engine's edit-box input modes: any, email, numeric, phone, url, decimal, single line.
    private static final int[] INPUT_MODES = {
            InputType.TYPE_CLASS_TEXT,
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
            InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED,
            InputType.TYPE_CLASS_PHONE,
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI,
            InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED,
            InputType.TYPE_CLASS_TEXT };
    // The engine's edit-box input flags, from 1: sensitive, caps words, caps sentences, caps all.
    // Flag 0, password, hides the text.
    private static final int[] INPUT_FLAGS = {
            0,
            InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
            InputType.TYPE_TEXT_FLAG_CAP_WORDS,
            InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
            InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS };

    String mTitle;
    String mContent;
    int mInputMode;
    int mInputFlag;
    int mMaxLength;
    EditText mInputEditText;

    public EditTextDialog(Context context, String title, String content, int inputMode, int inputFlag,
            int returnType, int maxLength)
    {
        super(context);
        mTitle = title;
        mContent = content;
        mInputMode = inputMode;
        mInputFlag = inputFlag;
        mMaxLength = maxLength;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_edit_text);
        ((TextView) findViewById(R.id.tv_title)).setText(mTitle);
        mInputEditText = (EditText) findViewById(R.id.et_input);
        // Out-of-range modes fall back to plain text; mode 2, for example, gives signed numbers.
        int inputType = mInputMode >= 0 && mInputMode < INPUT_MODES.length ? INPUT_MODES[mInputMode]
                : InputType.TYPE_CLASS_TEXT;
        if (mInputFlag == 0)
        {
            // Password replaces the mode rather than adding to it, so even a numeric mode becomes
            // a text password.
            inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        }
        else if (mInputFlag > 0 && mInputFlag < INPUT_FLAGS.length)
        {
            // Flags 1 to 4 are OR-ed onto the mode, so mode 6 with flag 1 gives text without
            // suggestions. Other flags change nothing.
            inputType |= INPUT_FLAGS[mInputFlag];
        }
        mInputEditText.setInputType(inputType);
        // A max length of zero or less means no limit.
        if (mMaxLength > 0)
        {
            mInputEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(mMaxLength) });
        }
        // Set after the filter, so content longer than the limit is cut too.
        mInputEditText.setText(mContent);
        mInputEditText.setOnEditorActionListener(this);
        findViewById(R.id.btn_ok).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Read when OK is pressed, so the text is whatever the length filter let through.
        Cocos2dxHelper.setEditTextDialogResult(mInputEditText.getText().toString());
        dismiss();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Any action id or key submits, and returning true marks the action handled.
        onClick(v);
        return true;
    }
}
