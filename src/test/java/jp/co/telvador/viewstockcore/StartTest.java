/*
 * Checks that the manifest's application is a KaLibApp2 and is already initialized. It then checks
 * that the launcher intent's MainActivity finishes and leads to the top page, keeping the test
 * device id as the first-start id.
 */
package jp.co.telvador.viewstockcore;

import android.app.Activity;

import org.junit.Test;

import jp.co.telvador.viewstock.KaLibApp2;
import jp.co.telvador.viewstockcore.ui.TopPageActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestBase {

	@Test
	public void launcherIntentReachesTheTopPage() throws Exception {
		assertTrue(app instanceof KaLibApp2);
		assertTrue(KaLibApp.initialized.get());
		MainActivity main = launch();
		// MainActivity has finished already; follow builds what it started.
		assertTrue(main.isFinishing());
		Activity top = follow(main);
		assertEquals(TopPageActivity.class, top.getClass());
		// The first start keeps the device id as the first-start id.
		assertEquals("a1b2c3d4e5f60718", prefs.getString("createUUIDFirstTimeOpenApp", ""));
	}
}
