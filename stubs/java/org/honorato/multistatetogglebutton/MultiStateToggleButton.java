// A small working stand-in for the org.honorato multistatetogglebutton library, which no registry
// serves: a row of buttons, one per element, exactly one selected; a tap on another button
// selects it and tells the listener its index.
package org.honorato.multistatetogglebutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

public class MultiStateToggleButton extends ToggleButton {

    private final List<Button> buttons = new ArrayList<>();
    private int value = 0;

    public MultiStateToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setElements(List<String> elements) {
        removeAllViews();
        buttons.clear();
        for (int i = 0; i < elements.size(); i++) {
            final int position = i;
            Button button = new Button(getContext());
            button.setText(elements.get(i));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (position != value) {
                        setValue(position);
                        if (listener != null) {
                            listener.onValueChanged(position);
                        }
                    }
                }
            });
            buttons.add(button);
            addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        setValue(value);
    }

    /**
     * Selects the button at this index without telling the listener.
     */
    public void setValue(int value) {
        this.value = value;
        for (int i = 0; i < buttons.size(); i++) {
            Button button = buttons.get(i);
            button.setSelected(i == value);
            button.setAlpha(i == value ? 1f : 0.5f);
        }
    }

    public int getValue() {
        return value;
    }
}
