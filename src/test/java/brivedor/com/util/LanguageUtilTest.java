/*
 * Checks that LanguageUtil.getCurrentLanguage gives "cam" while nothing is stored, then returns
 * the value saved under CURRENT_LANGUAGE in the default shared preferences.
 */
package brivedor.com.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LanguageUtilTest {

    @Test
    public void currentLanguageIsCamUntilOneIsStored() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("cam", LanguageUtil.getCurrentLanguage(context));
        // commit() writes synchronously, so the very next read already sees "en".
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("CURRENT_LANGUAGE", "en").commit();
        assertEquals("en", LanguageUtil.getCurrentLanguage(context));
    }
}
