/*
 * Exercises Market268241.runIntent against a shadow package manager that can resolve only the
 * intents registered through answer. The market URI is started while some app handles it. Once
 * that handler is removed, the web details URL is started instead. The file also checks
 * MarketHelper.extractPackageName on a details sublink and on a sublink that has no id.
 */
package com.evvelin.mobilelegendsringtone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MarketTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    private void answer(String uri)
    {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "store.app";
        info.activityInfo.name = "StoreActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }

    @Test
    public void opensTheStoreAppAndFallsBackToTheWebPage()
    {
        // With activity checking on, starting an intent that nothing resolves throws. That makes
        // the registered resolve infos decide which URI can actually be started.
        shadowOf(app).checkActivities(true);
        answer("market://details?id=com.evvelin.mobilelegendsringtone");
        new Market268241().runIntent(app);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=com.evvelin.mobilelegendsringtone", started.getDataString());
        // Not started from an activity, so it needs a task of its own.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        // Removing the market handler leaves only the web URL resolvable, which forces runIntent
        // onto its fallback path.
        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.evvelin.mobilelegendsringtone")), "store.app");
        answer("http://play.google.com/store/apps/details?id=com.evvelin.mobilelegendsringtone");
        new Market268241().runIntent(app);
        assertEquals("http://play.google.com/store/apps/details?id=com.evvelin.mobilelegendsringtone",
                shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void extractsThePackageNameOfASublink()
    {
        assertEquals("com.x.y", MarketHelper.extractPackageName("details?id=com.x.y&hl=en"));
        // A sublink without id= yields the empty string rather than null.
        assertEquals("", MarketHelper.extractPackageName("developer?name=someone"));
    }
}
