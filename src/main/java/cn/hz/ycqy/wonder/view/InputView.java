/*
 * A text field with a message line under it and optional prefix, tip and right-hand labels, all
 * inflated from one layout. The field's watcher passes every edit to an optional callback and
 * drives the message color: setError shows red error text, and the next edit turns it gray again
 * and restores the last setMsg text. The setters only show and fill the side labels; nothing here
 * hides them again.
 */
package cn.hz.ycqy.wonder.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.hz.ycqy.wonder.R;
import cn.hz.ycqy.wonder.util.Logger;

public class InputView extends RelativeLayout implements TextWatcher, View.OnClickListener, View.OnFocusChangeListener {
    EditText editText;
    TextView msgView;
    TextView preTextView;
    TextView tipTextView;
    TextView rightMsgView;
    private String msg;
    /**
     * 0 means normal and 4 means error; updateState styles only these two values, and any other
     * value leaves the message as it is.
     */
    private int state;
    boolean skipStateUpdate;
    TextChangeCallback textChangeCallback;
    int tipImageRes;

    public InputView(Context context) {
        super(context);
        initView();
    }

    public InputView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initView();
    }

    public InputView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        initView();
    }

    /**
     * Inflating with attach=true puts the layout under this view before the lookups; the listeners
     * go on the field itself, so they fire for programmatic setText as well as typing.
     */
    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_input, this, true);
        editText = (EditText) findViewById(R.id.editText);
        msgView = (TextView) findViewById(R.id.msg);
        preTextView = (TextView) findViewById(R.id.preText);
        tipTextView = (TextView) findViewById(R.id.tipText);
        editText.addTextChangedListener(this);
        editText.setOnFocusChangeListener(this);
        rightMsgView = (TextView) findViewById(R.id.rightMsg);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    public void onClick(View view) {
    }

    public interface TextChangeCallback {
        public boolean onInputChanged(String text);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    /**
     * The callback sees the new text before the error is cleared; any edit after setError, typed
     * or set in code, moves state from 4 to 0.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        Logger.debugMessage("afterTextChanged:" + editable);
        if (textChangeCallback != null) {
            textChangeCallback.onInputChanged(editable.toString());
        }
        // state 4 is the error state; editing clears it back to 0
        if (state == 4) {
            setState(0);
        }
    }

    public void setState(int state) {
        this.state = state;
        updateState();
    }

    /**
     * In state 0 the text falls back to the last setMsg value only when one exists; otherwise the
     * error text stays, now in gray.
     */
    public void updateState() {
        switch (state) {
            case 4:
                msgView.setTextColor(getContext().getResources().getColor(R.color.red));
                break;
            case 0:
                if (msg != null) {
                    msgView.setText(msg);
                }
                msgView.setTextColor(getContext().getResources().getColor(R.color.text_gray));
                break;
        }
    }

    /**
     * Touches neither state nor color, so if called during an error the new text shows in red
     * until the next edit.
     */
    public void setMsg(String msg) {
        msgView.setText(msg);
        this.msg = msg;
    }

    public void setError(String error) {
        msgView.setText(error);
        setState(4);
    }

    /**
     * The cursor is then set to the text length, e.g. 5 for "hello", which places it after the
     * last character.
     */
    public void setInputType(int type) {
        editText.setInputType(type);
        editText.setSelection(editText.length());
    }

    /**
     * Replaces any filters already on the field with this single length cap.
     */
    public void setInputLength(int length) {
        InputFilter[] filters = {new InputFilter.LengthFilter(length)};
        editText.setFilters(filters);
    }

    public String getText() {
        return editText.getText().toString();
    }

    public void setSelection(int position) {
        editText.setSelection(position);
    }

    public void setText(String text) {
        editText.setText(text);
    }

    public EditText getEditText() {
        return editText;
    }

    public void setTextWithOutState(String s) {
        skipStateUpdate = true;
        editText.setText(s);
    }

    /**
     * textRes is used as the tip's background drawable, not as text.
     */
    public void setTip(String tip, int textRes, View.OnClickListener listener) {
        tipTextView.setVisibility(VISIBLE);
        tipTextView.setText(tip);
        tipTextView.setBackgroundResource(textRes);
        tipTextView.setOnClickListener(listener);
    }

    /**
     * Draws the image on the end side of the tip and clears any background from setTip;
     * getTipImageRes returns this id, or 0 if never set.
     */
    public void setTipImage(int tipImageRes , View.OnClickListener listener) {
        this.tipImageRes = tipImageRes;
        tipTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, tipImageRes, 0);
        tipTextView.setOnClickListener(listener);
        tipTextView.setVisibility(VISIBLE);
        tipTextView.setBackground(null);
    }

    public int getTipImageRes() {
        return tipImageRes;
    }

    public void setPreText(String pre) {
        preTextView.setVisibility(VISIBLE);
        preTextView.setText(pre);
    }

    public void setRightMessage(String msg, View.OnClickListener onClickListener) {
        rightMsgView.setVisibility(VISIBLE);
        rightMsgView.setText(msg);
        rightMsgView.setOnClickListener(onClickListener);
    }

    @Override
    public void onFocusChange(View view, boolean b) {

    }

    public void setTextChangeCallBack(TextChangeCallback callback) {
        this.textChangeCallback = callback;
    }
}
