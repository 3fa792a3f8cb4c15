/*
 * Shows seek bars for hue, saturation and value, starting from the colour in the incoming intent.
 * Each bar change updates one component of mHsv, rebuilds mColor from all three and repaints the
 * preview. OK returns mColor in the result and Cancel returns no data.
 */
package org.openintents.colorpicker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;

import com.obvetra.miniatlas.R;

/**
 * Lets the user pick a colour by hue, saturation and value. The colour comes in and goes back in
 * the extra EXTRA_COLOR.
 */
public class ColorPickerActivity extends Activity {
    private static final String EXTRA_COLOR = "org.openintents.extra.COLOR";
    // Hue in degrees, saturation and value from 0 to 1.
    private final float[] mHsv = new float[3];
    private int mColor;
    private SeekBar mHue, mSaturation, mValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.colorpicker);

        // Black when the extra is missing, which gives hue, saturation and value all 0.
        mColor = getIntent().getIntExtra(EXTRA_COLOR, Color.BLACK);
        Color.colorToHSV(mColor, mHsv);

        mHue = (SeekBar) findViewById(R.id.colorcircle);
        mSaturation = (SeekBar) findViewById(R.id.saturation);
        mValue = (SeekBar) findViewById(R.id.value);
        // The bars are set before their listener, so the colour passed in stays exact until the
        // user moves one.
        mHue.setProgress(Math.round(mHsv[0]));
        // Hue is rounded to whole degrees, while saturation and value count in hundredths, so 0.5
        // becomes progress 50.
        mSaturation.setProgress(Math.round(mHsv[1] * 100));
        mValue.setProgress(Math.round(mHsv[2] * 100));
        mHue.setOnSeekBarChangeListener(mOnChange);
        mSaturation.setOnSeekBarChangeListener(mOnChange);
        mValue.setOnSeekBarChangeListener(mOnChange);
        showColor();

        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent data = new Intent();
                // Either the colour passed in, unchanged, or the one last built from the bars.
                data.putExtra(EXTRA_COLOR, mColor);
                setResult(RESULT_OK, data);
                finish();
            }
        });
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    /**
     * Shows the current colour in the preview view.
     */
    private void showColor() {
        findViewById(R.id.background).setBackgroundColor(mColor);
    }

    /**
     * An instance field set at construction, so it already exists when onCreate attaches it, even
     * though it is declared later.
     */
    private SeekBar.OnSeekBarChangeListener mOnChange = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // One listener serves all three bars and tells them apart by identity; any other bar
            // is treated as value.
            if (seekBar == mHue) {
                mHsv[0] = progress;
            } else if (seekBar == mSaturation) {
                mHsv[1] = progress / 100f;
            } else {
                mHsv[2] = progress / 100f;
            }
            // Built from all three components, so moving one bar keeps the others; with saturation
            // 0 the hue bar makes no visible change.
            mColor = Color.HSVToColor(mHsv);
            showColor();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };
}
