/*
 * Dialog where the brush is chosen. The style, color and size controls each change the
 * PreviewView's PaintAction and redraw the preview. When the dialog closes, by OK or by a touch
 * outside, a copy of that preview action goes to the painting canvas, which uses it as the
 * template for the next strokes. Copying lowers the preview's mark alpha to the canvas mark alpha.
 * Instances are made only through createDialog, which also sets the window animation.
 */
package de.obvitix.painting;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.Spinner;

import de.obvitix.media.R;

public class PaintingToolboxDialog extends Dialog implements DialogInterface.OnDismissListener {

    private final PreviewView mPreview;
    private final PaintingCanvas mPaintingCanvas;
    private final ColorSlider mColorSlider;

    private PaintingToolboxDialog(Context context, PaintingCanvas paintingCanvas) {
        super(context);
        setContentView(R.layout.painting_toolbox);
        setCanceledOnTouchOutside(true);
        setTitle(context.getString(R.string.painting_toolbar_title));
        setOnDismissListener(this);
        mPreview = (PreviewView) findViewById(R.id.preview);
        mPaintingCanvas = paintingCanvas;

        Spinner spinnerStyle = (Spinner) findViewById(R.id.spinner_style);
        spinnerStyle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 writes opaque; position 1 marks with the preview alpha, which the
                // copy on the canvas turns into the lighter mark alpha.
                switch (position) {
                case 0:
                    mPreview.getPaintAction().setAlpha(PaintAction.ALPHA_WRITE);
                    break;
                case 1:
                    mPreview.getPaintAction().setAlpha(PaintAction.ALPHA_MARK_PREVIEW);
                    break;
                }
                mPreview.invalidate();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        Spinner spinnerColor = (Spinner) findViewById(R.id.spinner_color);
        spinnerColor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Black and white hide the hue slider; position 2 shows it and takes its current
                // hue at once, so the preview matches the slider before it is touched.
                switch (position) {
                case 0:
                    mPreview.getPaintAction().setColor(Color.BLACK);
                    mColorSlider.setVisibility(View.GONE);
                    break;
                case 1:
                    mPreview.getPaintAction().setColor(Color.WHITE);
                    mColorSlider.setVisibility(View.GONE);
                    break;
                case 2:
                    mColorSlider.setVisibility(View.VISIBLE);
                    // setColor keeps the style's alpha, so switching color does not undo the
                    // chosen style.
                    mPreview.getPaintAction().setColor(mColorSlider.getColor());
                    break;
                }
                mPreview.invalidate();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        final int MIN = 5;
        final int MAX = 60;
        SeekBar seekBarSize = (SeekBar) findViewById(R.id.seek_size);
        SeekBar.OnSeekBarChangeListener sizeListener = new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean byUser) {
                // Maps progress 0..100 linearly onto a width of 5..60; e.g. progress 50 gives 0.5
                // * 55 + 5 = 32.5.
                float size = progress * 1.0f / 100 * (MAX - MIN) + MIN;
                mPreview.getPaintAction().setStrokeWidth(size);
                mPreview.invalidate();
            }
        };
        seekBarSize.setOnSeekBarChangeListener(sizeListener);
        // Runs the listener once by hand so the preview takes the seek bar's starting width before
        // the user moves it.
        sizeListener.onProgressChanged(seekBarSize, seekBarSize.getProgress(), false);

        // The color spinner's listener above reads this field when it runs; the field is set here,
        // before the constructor returns.
        mColorSlider = (ColorSlider) findViewById(R.id.seek_color_custom);
        mColorSlider.setOnColorSliderChangeListener(new ColorSlider.OnColorSliderChangeListener() {
            @Override
            public void onColorSliderChanged(int newColor) {
                mPreview.getPaintAction().setColor(newColor);
                mPreview.invalidate();
            }
        });

        findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // dismiss triggers onDismiss, which applies again; each call gives the canvas a
                // fresh copy of the same brush.
                applyPaintMode();
                dismiss();
            }
        });

        // setColor keeps the initial alpha of 35, so the full write alpha is set after it to match
        // the style spinner's first entry.
        mPreview.getPaintAction().setColor(Color.RED);
        mPreview.getPaintAction().setAlpha(PaintAction.ALPHA_WRITE);
    }

    private void applyPaintMode() {
        Log.d("PaintingToolboxDialog", "dismiss");
        // A copy is passed so later preview edits do not change the canvas's brush.
        mPaintingCanvas.setPaintAction(new PaintAction(mPreview.getPaintAction()));
    }

    public static Dialog createDialog(Context context, PaintingCanvas paintingCanvas) {
        Dialog dialog = new PaintingToolboxDialog(context, paintingCanvas);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Applies on every dismiss, so closing by touching outside also keeps the chosen brush.
        applyPaintMode();
    }

}
