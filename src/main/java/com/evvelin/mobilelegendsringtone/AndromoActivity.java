package com.evvelin.mobilelegendsringtone;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the subclass's content view and the action bar; Up
 * leads to the first class of getParentClassNamesArray() when isParentReachable().
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Tells whether an activity's parent screen is declared in this app, so that Up can lead
     * there.
     */
    public static class ParentChecker
    {
        public boolean isReachable(Activity activity, String style)
        {
            if (!(activity instanceof AndromoActivity))
                return false;
            String[] parents = ((AndromoActivity)activity).getParentClassNamesArray();
            if ((parents == null) || (parents.length == 0))
                return false;
            try
            {
                activity.getPackageManager().getActivityInfo(new ComponentName(activity, parents[0]), 0);
                return true;
            }
            catch (PackageManager.NameNotFoundException e)
            {
                return false;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            if (isToolbarEnabled())
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            else
                actionBar.hide();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled())
            onToolbarSwatchReady(ThemeUtil.resolveColor(this, R.attr.colorPrimary), -1);
    }

    protected abstract void setContentView();

    protected void setToolbarTitle(int stringRes)
    {
        setTitle(stringRes);
    }

    /**
     * Called by the subclasses after they have filled the menu; true shows it.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateDefaults)
    {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if ((item.getItemId() == android.R.id.home) && isParentReachable())
        {
            Intent intent = new Intent();
            intent.setClassName(this, getParentClassNamesArray()[0]);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Ads are loaded by the subclasses; the ad stand-in never asks for a later load.
     */
    public void onDelayedAdLoad()
    {
    }

    protected String getActivityTypeForAnalytics()
    {
        return "";
    }

    protected String getActivityTitleForAnalytics()
    {
        return String.valueOf(getTitle());
    }

    /**
     * swatchColor colours the subclass's bars; -1 for either argument means no colour.
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    public String[] getParentClassNamesArray()
    {
        return new String[0];
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    protected boolean isParentReachable()
    {
        return false;
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }
}
