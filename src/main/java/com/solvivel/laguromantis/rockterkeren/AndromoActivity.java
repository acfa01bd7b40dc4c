package com.solvivel.laguromantis.rockterkeren;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the screen's layout and title, reports the toolbar colours once the
 * screen is built, and offers the app's other screens in the options menu.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /** Menu group of the entries that open the app's screens; the item id is the class index. */
    private static final int SCREENS_GROUP = 0x7f0a0000;

    /**
     * Answers whether an optional feature is configured; "none" means it is not.
     */
    public static class ActivityHelper
    {
        public ActivityHelper()
        {
        }

        public boolean isEnabled(Context context, String key)
        {
            return !"none".equals(key);
        }
    }

    protected abstract String getActivityTitle();

    protected abstract boolean isActivityEnabled();

    protected abstract void setContentLayout();

    public abstract String[] getActivityClassNames();

    protected abstract String getActivityType();

    /** Called once the screen is built; -1 means the toolbar theme's own colours. */
    protected void onColorsResolved(int backgroundColor, int itemTextColor)
    {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentLayout();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        onColorsResolved(-1, -1);
    }

    protected void setupActivity(int titleRes)
    {
        setTitle(titleRes);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return createOptionsMenu(getMenuInflater(), menu);
    }

    /** Adds an entry for each of the app's other screens; the menu is shown. */
    protected boolean createOptionsMenu(MenuInflater inflater, Menu menu)
    {
        String[] classNames = getActivityClassNames();
        for (int i = 0; i < classNames.length; i++)
        {
            if (getClass().getName().equals(getPackageName() + "." + classNames[i]))
                continue;
            int titleRes = getResources().getIdentifier(classNames[i] + "_activity_title", "string", getPackageName());
            menu.add(SCREENS_GROUP, i, Menu.NONE, titleRes != 0 ? getString(titleRes) : classNames[i]);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getGroupId() == SCREENS_GROUP)
        {
            startActivity(new Intent().setClassName(this, getPackageName() + "." + getActivityClassNames()[item.getItemId()]));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
