/*
 * Keeps a whole number as a string preference and edits it with a SeekBar built in code inside a
 * dialog. onSetInitialValue parses the persisted or default string into mValue. onBindDialogView
 * adds a label and a bar that show mValue, and the listener keeps the label in step while the bar
 * is dragged. onDialogClosed stores the bar's value only when the dialog is confirmed and the
 * change listener accepts it.
 */
package com.melbeno.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melbeno.wallpaper.starfield.R;

/**
 * Picks a whole number from 0 to the maxValue attribute with a seek bar in a dialog, and stores it
 * as a string.
 */
public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
    private final int mMaxValue;
    private int mValue;
    private SeekBar mSeekBar;
    private TextView mValueText;

    public SeekBarPreference( Context context, AttributeSet attrs ) {
        super( context, attrs );
        final TypedArray a = context.obtainStyledAttributes( attrs, R.styleable.com_melbeno_preference_SeekBarPreference );
        // Without the attribute the bar runs from 0 to 100.
        this.mMaxValue = a.getInt( R.styleable.com_melbeno_preference_SeekBarPreference_maxValue, 100 );
        a.recycle();
        setDialogLayoutResource( R.layout.preference_dialog_seekbar );
    }

    @Override
    protected Object onGetDefaultValue( TypedArray a, int index ) {
        // Kept as a string to match how the value is persisted.
        return a.getString( index );
    }

    @Override
    protected void onSetInitialValue( boolean restorePersistedValue, Object defaultValue ) {
        // Integer.parseInt throws on a string that is not a number; a missing persisted value
        // counts as "0".
        final String value = restorePersistedValue ? getPersistedString( "0" ) : (String)defaultValue;
        this.mValue = Integer.parseInt( value );
        // Persisting the default on first use makes later reads find it.
        if( !restorePersistedValue )
            persistString( value );
    }

    @Override
    protected void onBindDialogView( View view ) {
        super.onBindDialogView( view );
        final ViewGroup container = (ViewGroup)view.findViewById( R.id.preference_container );
        // New views on each bind; the label is added first, so the bar is the container's child at
        // index 1.
        this.mValueText = new TextView( getContext() );
        this.mSeekBar = new SeekBar( getContext() );
        this.mSeekBar.setMax( mMaxValue );
        this.mSeekBar.setOnSeekBarChangeListener( this );
        // The max is set first so that the progress is not clamped to the bar's default maximum;
        // the text is set by hand because no change event fires if the progress is already mValue.
        this.mSeekBar.setProgress( mValue );
        this.mValueText.setText( String.valueOf( mValue ) );
        container.addView( mValueText );
        container.addView( mSeekBar );
    }

    @Override
    protected void onDialogClosed( boolean positiveResult ) {
        final String value = String.valueOf( mSeekBar.getProgress() );
        // The change listener can veto the value, leaving mValue and the stored string as they
        // were.
        if( positiveResult && callChangeListener( value ) ) {
            this.mValue = mSeekBar.getProgress();
            persistString( value );
        }
    }

    public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
        this.mValueText.setText( String.valueOf( progress ) );
    }

    public void onStartTrackingTouch( SeekBar seekBar ) {
    }

    public void onStopTrackingTouch( SeekBar seekBar ) {
    }
}
