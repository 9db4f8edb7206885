/*
 * Toolbar shown in painting mode, built from an inflated layout and hidden until shown. The
 * constructor only lays it out and adds the buttons. setClickListener must then be called with the
 * Gallery to wire the three buttons: one opens the toolbox dialog, one undoes the last stroke on
 * the Gallery's painting canvas, and one leaves painting mode.
 */
package de.obvitix.painting;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import de.obvitix.media.Gallery;
import de.obvitix.media.R;

/**
 * The toolbar that is displayed when painting mode is started.
 */
public class PaintingToolbar extends LinearLayout {

    public PaintingToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Fills the parent's width, takes only its content's height, and right-aligns the inflated
        // buttons on a dark gray background.
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        setGravity(Gravity.RIGHT);
        setBackgroundColor(Color.rgb(75, 75, 75));
        // Attaches the layout's views to this bar, so findViewById in setClickListener can find
        // the buttons.
        LayoutInflater.from(context).inflate(R.layout.painting_toolbar, this, true);
        setVisibility(View.INVISIBLE);
    }

    public void setClickListener(final Gallery gallery) {
        ImageButton paintingButton = (ImageButton) findViewById(R.id.button_open_painting_toolbox);
        paintingButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // dialog id of the painting toolbox
                gallery.showDialog(Gallery.PAINTING_TOOLBOX_DIALOG);

            }
        });

        ImageButton backButton = (ImageButton) findViewById(R.id.button_painting_back);
        backButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Removes only the last finished stroke; the stroke in progress is not in the
                // canvas's list.
                gallery.getPaintingCanvas().revertLastPaintAction();
            }
        });

        ImageButton closeButton = (ImageButton) findViewById(R.id.button_painting_close);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                gallery.stopPainting();
            }
        });

    }

}
