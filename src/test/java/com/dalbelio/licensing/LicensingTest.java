/*
 * One Robolectric test: the private checkLicensing, called by reflection on a launched game, must
 * answer the engine exactly once with false.
 */
package com.dalbelio.licensing;

import static org.junit.Assert.assertEquals;

import com.dalbelio.doodleeverything.GameHarness;
import com.dalbelio.doodleeverything.GameService;
import com.dalbelio.engine.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class LicensingTest {

    @Test
    public void checkLicensingIsRefusedAndReportedFalse() throws Exception {
        GameHarness game = GameHarness.launch();
        Method check = GameService.class.getDeclaredMethod("checkLicensing");
        check.setAccessible(true);
        check.invoke(game.service);
        assertEquals(false, Engine.await("checkLicensingCallback").arg(0));
        // await only returns the first answer; counting afterwards confirms that no second one was
        // sent.
        assertEquals(1, Engine.calls("checkLicensingCallback").size());
    }
}
