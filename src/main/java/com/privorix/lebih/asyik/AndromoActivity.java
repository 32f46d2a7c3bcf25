/*
 * Gives every audio screen one fixed start-up order. onCreate first has the subclass set its
 * layout, then makes the layout's toolbar the action bar, with an Up arrow only when
 * isParentReachable says so. onPostCreate reads the theme's primary colour and the toolbar style's
 * text colour and passes them to onToolbarSwatchReady. It then posts onDelayedAdLoad to run on a
 * later turn of the main thread, once creation has finished. An Up tap goes through
 * onOptionsItemSelected, which opens the first parent class name and finishes this screen.
 */
package com.privorix.lebih.asyik;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the audio screens: sets up the screen's layout and toolbar, the Up navigation to the
 * parent screen, and calls the screen's hooks for the toolbar colours and the delayed ad load.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /** Tells whether an activity uses a theme family. */
    public static class ThemeHelper
    {
        /** "material": the activity's theme is an AppCompat (material design) theme. */
        public boolean usesTheme( Activity activity, String theme )
        {
            // Both must hold: the name must be exactly "material" and the theme must define
            // colorPrimary, since resolveAttribute returns false for an attribute the theme lacks.
            return "material".equals( theme ) && activity.getTheme().resolveAttribute( R.attr.colorPrimary, new TypedValue(), true );
        }
    }

    /** Sets the screen's layout (with setContentView(int)); called from onCreate. */
    protected abstract void setContentView();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** The class names of the screens Up may return to; the first is used. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    /**
     * False here, which hides the Up arrow and makes onOptionsItemSelected ignore the home item; a
     * subclass must return true for Up to do anything.
     */
    protected boolean isParentReachable()
    {
        return false;
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /** Called once the screen is up. */
    public void onDelayedAdLoad()
    {
    }

    /** Called with the toolbar's background and text colours. */
    protected void onToolbarSwatchReady( int bgColor, int textColor )
    {
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // Must come before findViewById below, because the toolbar is looked up in the layout this
        // call sets.
        setContentView();

        Toolbar toolbar = (Toolbar) findViewById( R.id.toolbar );
        // A layout without a toolbar view, or a disabled toolbar, installs no support action bar,
        // so getSupportActionBar can be null and setToolbarTitle then falls back to setTitle.
        if ( toolbar != null && isToolbarEnabled() )
        {
            setSupportActionBar( toolbar );
            getSupportActionBar().setDisplayHomeAsUpEnabled( isParentReachable() );
        }
    }

    @Override
    protected void onPostCreate( Bundle savedInstanceState )
    {
        super.onPostCreate( savedInstanceState );

        // A theme without toolbar_theme resolves to 0; then -1 is passed instead of a text colour,
        // and only the background colour comes from the theme.
        int themeId = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
        onToolbarSwatchReady( ThemeUtils.resolveColor( this, R.attr.colorPrimary ),
                themeId != 0 ? ThemeUtils.getTextColor( ThemeUtils.obtainToolbarStyle( this, themeId ) ) : -1 );

        // Posting to the decor view delays the ad hook until onPostCreate and the rest of the
        // current main-thread work have returned.
        getWindow().getDecorView().post( new Runnable()
        {
            @Override
            public void run()
            {
                onDelayedAdLoad();
            }
        } );
    }

    protected void setToolbarTitle( int resId )
    {
        ActionBar actionBar = getSupportActionBar();
        // Null when no toolbar was installed and the theme gives no action bar, so the window
        // title takes the text instead.
        if ( actionBar != null )
        {
            actionBar.setTitle( resId );
        }
        else
        {
            setTitle( resId );
        }
    }

    /** The screens return through this; the base adds no items of its own, whatever withBaseItems says. */
    public boolean onCreateOptionsMenu( MenuInflater inflater, Menu menu, boolean withBaseItems )
    {
        return super.onCreateOptionsMenu( menu );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        // Only the home item is handled, and only while a parent is reachable; every other item
        // goes to the framework.
        if ( item.getItemId() == android.R.id.home && isParentReachable() )
        {
            String[] parents = getParentClassNamesArray();
            // A null or empty array falls through to the framework's default handling of the home
            // item.
            if ( parents != null && parents.length > 0 )
            {
                // FLAG_ACTIVITY_CLEAR_TOP reuses a parent already in the task and closes the
                // screens above it, and finish() closes this screen as well.
                startActivity( new Intent().setClassName( this, parents[0] ).addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP ) );
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected( item );
    }
}
