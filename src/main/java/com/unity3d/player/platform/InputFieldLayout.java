/*
 * Builds a white panel that holds a given EditText, with an OK button on its right and both
 * vertically centred. Click listeners set on the panel are routed to the button. The constructor
 * calls createUI, which adds the button before the field because the field's layout rule refers to
 * the button's id. A 16-pixel padding surrounds both.
 */
package com.unity3d.player.platform;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

public final class InputFieldLayout extends RelativeLayout {
    public final Context context;
    public final EditText inputField;
    // OK button placed next to the input field.
    public Button okButton;
    // Padding used around the input view.
    public final Rect padding;
    public final Rect zeroInsets;

    public InputFieldLayout(Context context, EditText inputField) {
        super(context);
        this.inputField = inputField;
        this.context = context;
        // The padding values are raw pixels, passed unchanged to setPadding.
        this.padding = new Rect(16, 16, 16, 16);
        this.zeroInsets = new Rect(0, 0, 0, 0);
        // createUI reads context and inputField, so both are assigned before this call.
        createUI();
        setBackgroundColor(Color.WHITE);
    }

    @Override
    public final void setOnClickListener(View.OnClickListener l) {
        // A listener set on the panel fires only for the OK button. okButton is never null here,
        // because the constructor has already run createUI.
        okButton.setOnClickListener(l);
    }

    public void createUI() {
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setLayoutParams(params);

        okButton = new Button(context);
        // A generated id is required because the input field's LEFT_OF rule refers to the button
        // by its id.
        okButton.setId(View.generateViewId());
        okButton.setText(android.R.string.ok);

        RelativeLayout.LayoutParams buttonParams =
            new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.addRule(RelativeLayout.CENTER_VERTICAL);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        okButton.setLayoutParams(buttonParams);
        okButton.setBackgroundColor(Color.TRANSPARENT);
        addView(okButton);

        // Place the input field left of the button.
        inputField.setId(View.generateViewId());

        RelativeLayout.LayoutParams inputFieldParams =
            new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        inputFieldParams.addRule(RelativeLayout.CENTER_VERTICAL);
        inputFieldParams.addRule(RelativeLayout.LEFT_OF, okButton.getId());
        inputField.setLayoutParams(inputFieldParams);
        // The given EditText must not already have a parent, or addView throws.
        addView(inputField);

        // Set padding on the root view.
        setPadding(padding.left, padding.top, padding.right, padding.bottom);
    }
} // class InputFieldLayout
