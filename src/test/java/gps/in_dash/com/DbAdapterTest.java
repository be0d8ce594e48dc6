package gps.in_dash.com;

import android.database.Cursor;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DbAdapterTest {
	private DbAdapter db;

	@Before
	public void setUp() {
		db = new DbAdapter(RuntimeEnvironment.getApplication());
		db.open();
	}

	@After
	public void tearDown() {
		db.close();
	}

	/**
	 * Reads one column of the first row and closes the cursor. It fails the test when there is no
	 * row.
	 */
	private String one(Cursor record, String str_column) {
		assertTrue(record.moveToNext());
		String str_value = record.getString(record.getColumnIndexOrThrow(str_column));
		record.close();
		return str_value;
	}

	@Test
	public void fileInExternalFilesDirAndAutotetheringTakesOnlyYesOrNo() {
		// The database file lives in the app's external files directory.
		assertTrue(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "automatica_app.sqlite").exists());
		db.createRecordAT("dev", "Car kit", "no", 5);
		// "maybe" is accepted as a call and returns true, but the stored activation stays "no".
		// Only "yes" or "no" replace it.
		assertTrue(db.updateRecordAT("dev", "Car kit", "maybe", 0));
		assertEquals("no", one(db.fetchRecordAT("dev"), db.KEY_ACTIVATE_AUTO_TETHERING));
		assertTrue(db.updateRecordAT("dev", "Car kit", "yes", 7));
		assertEquals("yes", one(db.fetchRecordAT("dev"), db.KEY_ACTIVATE_AUTO_TETHERING));
		assertEquals("7", one(db.fetchRecordAT("dev"), db.KEY_TIMESTAMP));
		// Updating an unknown id returns false and inserts nothing.
		assertFalse(db.updateRecordAT("other", "Phone", "yes", 0));
	}

	@Test
	public void wifiStatusRowInsertedOnceThenUpdated() {
		// The first call inserts the status row and the second updates it, so exactly one row
		// remains.
		assertTrue(db.update_status(1));
		assertTrue(db.update_status(0));
		Cursor record = db.fetchRecordStatus("device_wifi_status");
		assertEquals(1, record.getCount());
		assertEquals("0", one(record, db.KEY_WIFI_STATUS));
	}

	@Test
	public void autodnsRecords() {
		long long_now = System.currentTimeMillis();
		// createRecord returns the new row id, which is above 0.
		assertTrue(db.createRecord("router", "127.0.0.2", "WifiRouter", long_now - 10000) > 0);
		assertTrue(db.createRecord("phone", "127.0.0.3", "Phone", 0) > 0);
		assertEquals("127.0.0.2", one(db.fetchRecord("router"), db.KEY_AUTOMATICA_IP));
		// Both rows count as online, including the one with timestamp 0.
		assertEquals(2, db.fetchOnlineRecords().getCount());
		assertEquals("router", one(db.fetchRecordWifiRouter(), db.KEY_AUTOMATICA_ID));

		assertTrue(db.updateRecord("phone", "127.0.0.4", "Phone", long_now));
		assertEquals("127.0.0.4", one(db.fetchRecord("phone"), db.KEY_AUTOMATICA_IP));
		assertFalse(db.updateRecord("nobody", "127.0.0.4", "Phone", long_now));
		// An update with timestamp 0 keeps the stored IP but moves the timestamp to now or later.
		// Repeating it straight after returns false.
		assertTrue(db.updateRecord("router", "127.0.0.5", "WifiRouter", 0));
		assertEquals("127.0.0.2", one(db.fetchRecord("router"), db.KEY_AUTOMATICA_IP));
		assertTrue(Long.parseLong(one(db.fetchRecord("router"), db.KEY_TIMESTAMP)) >= long_now);
		assertFalse(db.updateRecord("router", "127.0.0.6", "WifiRouter", 0));

		db.deleteRecord("phone");
		assertEquals(0, db.fetchRecord("phone").getCount());
		assertEquals(1, db.fetchOnlineRecords().getCount());
	}
}
